package com.bixolon.android.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class BxlService {
	static final int EM_220 = 2200;
	static final int SPP_R200 = 2000;
	static final int SPP_R300 = 3000;
	static final int SPP_R200II = 2002;
	static final int SPP_R400 = 4000;
	static final int SRP_350  = 3500;
	static final int SRP_352  = 3520;
	static final int SRP_F310  = 3100;
	static final int SRP_F312  = 3120;
	
	
	static final int SPP_R200_MAX_WIDTH = 384;
	static final int SPP_R300_MAX_WIDTH = 576;
	static final int SPP_R400_MAX_WIDTH = 832;
	static final int SRP_350_MAX_WIDTH = 512;
	static final int SRP_352_MAX_WIDTH = 576;
	static final int SRP_F310_MAX_WIDTH = 512;
	static final int SRP_F312_MAX_WIDTH = 576;
	
	
	// Alignment
	public static final int BXL_ALIGNMENT_LEFT = 0;
	public static final int BXL_ALIGNMENT_CENTER = 1;
	public static final int BXL_ALIGNMENT_RIGHT = 2;

	public static final String TAG = "BXLSERVICE";

	public static final int MSR_ERR_CONNECT = 0;
	
	public static final int BXL_INIT_BLUETOOTH_MODE = 1;
	
	private static final int Com_Initial = 0;
	private static final int Com_BlueTooth = 1;
	private static final int Com_WiFi_TCP = 2;
	private static final int Com_USB = 3;
	
	private static final int HTC_Desire = 2;
	private static final int Samsung_GalaxyA = 0;
	private static final int Samsung_GalaxyS = 1;
	
	private static final String SDK_VERSION = "1.4.9";
	private static final int Data_Load = 0;
	private static final int Data_Stor = 1;

	// Serial Port Profile UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static boolean recievedState = true;
	

	private static final byte[] czESC02 = { 0x10, 0x04, 0x02 };
	private static final byte[] czESC04 = { 0x10, 0x04, 0x04 };
	private static final byte[] GetCmdPower = { 0x1D, 0x49, 0x62 };
	private static final byte[] MSR_TRACK123_READERMODE_COMMAND = { 0x1B, 0x4D, 0x42 };
	private static final byte[] MSR_CANCEL_READERMODE_COMMAND = { 0x1B, 0x4D, 0x63 };
	private static final byte[] IC_PowerON = { 0x1F, 0x53, 0x12 };
	private static final byte[] IC_PowerOFF = { 0x1F, 0x53, 0x11 };
	private static final byte[] IC_StatusGet = { 0x1F, 0x53, 0x17 };
	private static final byte[] MSR_SETTING_VALUE_COMMAND = { 0x1B, 0x4D, 0x49 };
	private static final byte[] ESC_CR = { 0x0D };
	private static final byte[] ESC_LF = { 0x0A };
	/**
	 * 0x000C is the same single byte as 0x0C.
	 */
	private static final byte[] ESC_FF = { 0x000C };
	private static final byte[] msr_track_tail = { 0x03, 0x0D, 0x0A };


	private static final byte[] IC_ApduHeader = { 0x1F, 0x53, 0x15 };
	private static final byte[] ESC_AlignNormal = { 0x1B, 0x61, 0x00 };
	private static final byte[] ESC_AlignCenter = { 0x1B, 0x61, 0x01 };
	private static final byte[] ESC_AlignRight = { 0x1B, 0x61, 0x02 };

	// Barcode type
	public static final int BXL_BCS_UPCA = 0x65; // UPC-A
	public static final int BXL_BCS_UPCE = 0x66; // UPC-E
	public static final int BXL_BCS_EAN13 = 0x67; // EAN13(JAN13)
	/**
	 * JAN13 has its own code, separate from EAN13, even though both comments name the same
	 * symbology.
	 */
	public static final int BXL_BCS_JAN13 = 0x68; // EAN13(JAN13)
	public static final int BXL_BCS_EAN8 = 0x69; // EAN8(JAN8)
	/**
	 * JAN8 has its own code, separate from EAN8.
	 */
	public static final int BXL_BCS_JAN8 = 0x6A; // EAN8(JAN8)
	public static final int BXL_BCS_Code39 = 0x6B; // Code39
	public static final int BXL_BCS_ITF = 0x6C; // ITF
	public static final int BXL_BCS_Codabar = 0x6D; // Codabar
	
	
	public static final int BXL_BCS_Code93 = 0x6E; // Code 93
	public static final int BXL_BCS_Code128 = 0x6F; // Code 128
	public static final int BXL_BCS_PDF417 = 0xC8;
	public static final int BXL_BCS_QRCODE_MODEL2 = 0xCA; // QR Code
	public static final int BXL_BCS_QRCODE_MODEL1 = 0xCB; // QR Code
	public static final int BXL_BCS_DATAMATRIX = 0xCC; // DataMatrix
	public static final int BXL_BCS_MAXICODE_MODE2 = 0xCD; // MAXICODE
	public static final int BXL_BCS_MAXICODE_MODE3 = 0xCE; // MAXICODE
	public static final int BXL_BCS_MAXICODE_MODE4 = 0xCF; // MAXICODE

	// MSR track
	public static final int BXL_MSR_TRACK123 = 0;
	public static final int BXL_MSR_TRACK1 = 1;
	public static final int BXL_MSR_TRACK2 = 2;
	public static final int BXL_MSR_TRACK3 = 3;
	public static final int BXL_MSR_TRACK12 = 4;
	public static final int BXL_MSR_TRACK23 = 5;

	// International character set
	public static final int BXL_ICS_USA = 0;
	public static final int BXL_ICS_FRANCE = 1;
	public static final int BXL_ICS_GERMANY = 2;
	public static final int BXL_ICS_UK = 3;
	public static final int BXL_ICS_DENMARK1 = 4;
	public static final int BXL_ICS_SWEDEN = 5;
	public static final int BXL_ICS_ITALY = 6;
	public static final int BXL_ICS_SPAIN1 = 7;
	public static final int BXL_ICS_NORWAY = 9;
	public static final int BXL_ICS_DENMARK2 = 10;
	public static final int BXL_ICS_SPAIN2 = 11;
	public static final int BXL_ICS_LATINAMERICA = 12;
	public static final int BXL_ICS_KOREA = 13;

	// Code page
	public static final int BXL_CS_PC437 = 0;
	public static final int BXL_CS_Katakana = 1;
	public static final int BXL_CS_PC850 = 2;
	public static final int BXL_CS_PC860 = 3;
	public static final int BXL_CS_PC863 = 4;
	public static final int BXL_CS_PC865 = 5;
	public static final int BXL_CS_WPC1252 = 16;
	public static final int BXL_CS_PC866 = 17;
	public static final int BXL_CS_PC852 = 18;
	public static final int BXL_CS_PC858 = 19;
	public static final int BXL_CS_PC862 = 21;
	public static final int BXL_CS_PC864 = 22;
	public static final int BXL_CS_THAI42 = 23;
	public static final int BXL_CS_WPC1253 = 24;
	public static final int BXL_CS_WPC1254 = 25;
	public static final int BXL_CS_WPC1257 = 26;
	public static final int BXL_CS_FARSI = 27;
	public static final int BXL_CS_WPC1251 = 28;
	public static final int BXL_CS_PC737 = 29;
	public static final int BXL_CS_PC775 = 30;
	public static final int BXL_CS_THAI14 = 31;
	public static final int BXL_CS_PC855 = 36;
	public static final int BXL_CS_PC857 = 37;
	public static final int BXL_CS_PC928 = 38;
	public static final int BXL_CS_THAI16 = 39;
	public static final int BXL_CS_WPC1256 = 40;
	public static final int BXL_CS_WPC1258 = 41;
	public static final int BXL_CS_THAI11 = 34;
	public static final int BXL_CS_WPC1255 = 33;
	public static final int BXL_CS_THAI18 = 35;
	
	public static final int BXL_CS_USER = 0xFF;
	

	// Barcode option
	public static final int BXL_WIDTH_NONE = -2;
	public static final int BXL_WIDTH_FULL = -1;

	public static final int BXL_BC_TEXT_NONE = 0;
	public static final int BXL_BC_TEXT_ABOVE = 1;
	public static final int BXL_BC_TEXT_BELOW = 2;

	// Text size
	public static final int BXL_TS_0WIDTH = 0;
	public static final int BXL_TS_1WIDTH = 1 * 16;
	public static final int BXL_TS_2WIDTH = 2 * 16;
	public static final int BXL_TS_3WIDTH = 3 * 16;
	public static final int BXL_TS_4WIDTH = 4 * 16;
	public static final int BXL_TS_5WIDTH = 5 * 16;
	public static final int BXL_TS_6WIDTH = 6 * 16;
	public static final int BXL_TS_7WIDTH = 7 * 16;
	public static final int BXL_TS_0HEIGHT = 0;
	public static final int BXL_TS_1HEIGHT = 1;
	public static final int BXL_TS_2HEIGHT = 2;
	public static final int BXL_TS_3HEIGHT = 3;
	public static final int BXL_TS_4HEIGHT = 4;
	public static final int BXL_TS_5HEIGHT = 5;
	public static final int BXL_TS_6HEIGHT = 6;
	public static final int BXL_TS_7HEIGHT = 7;

	private static final byte[] Label_Mode = {8,0x4C,0x4C};
	private static final byte[] Receipt_Mode = {8,0x4C,0x52};
	private static final byte[] Auto_Calibration = {8, 0x4C, 0x41};
	
	
	public static final int BXL_PWR_HIGH = 700;
	public static final int BXL_PWR_MIDDLE = 701;
	public static final int BXL_PWR_LOW = 702;
	public static final int BXL_PWR_SMALL = 703;
	public static final int BXL_PWR_NOT = 704;

	
	
	public static final int BXL_PD_LEFT_TO_RIGHT   = 0;
	public static final int BXL_PD_BOTTOM_TO_TOP   = 1;
	public static final int BXL_PD_RIGHT_TO_LEFT   = 2;
	public static final int BXL_PD_TOP_TO_BOTTM    = 3;

	// Error codes
	public static final int BXL_SUCCESS = 0;
	public static final int BXL_ERR_INITIALIZE = 101;
	public static final int BXL_ERR_OVERFLOW = 102;
	public static final int BXL_ERR_NOTSUPPORT = 103;
	public static final int BXL_ERR_INVALID_MODE = 104;
	public static final int BXL_ERR_BUFFER_FULL = 107;
	
	public static final int BXL_ERR_ARGUMENT = 201;
	public static final int BXL_ERR_INVALIDDATA = 202;
	public static final int BXL_ERR_BARCODEDATA = 301;
	public static final int BXL_ERR_OPEN = 401;
	public static final int BXL_ERR_WRITE = 402;
	public static final int BXL_ERR_READ = 403;
	public static final int BXL_ERR_IMAGEOPEN = 501;

	// Font attributes
	public static final int BXL_FT_DEFAULT = 0;
	public static final int BXL_FT_FONTB = 1;
	public static final int BXL_FT_BOLD = 2;
	public static final int BXL_FT_UNDERLINE = 4;
	public static final int BXL_FT_REVERSE = 8;
	
	// Sensor Status
	public static final int BXL_STS_NORMAL = 600;
	public static final int BXL_STS_COVEROPEN = 601;
	public static final int BXL_STS_EMPTYPAPER = 602;
	public static final int BXL_STS_POWEROVER = 603;
	public static final int BXL_STS_MSRMODE = 604;
	public static final int BXL_STS_ICMODE = 605;
	public static final int BXL_STS_ERROR = 606;
	public static final int BXL_STS_DRAWER_LOW = 607;
	public static final int BXL_STS_DRAWER_HIGH = 608;
	public static final int BXL_STS_MECHANICAL_ERROR = 609;
	public static final int BXL_STS_AUTO_CUTTER_ERROR = 610;	
	public static final int BXL_STS_PAPER_NEAR_END = 611;
	public static final int BXL_STS_NO_PAPER = 612;	
	
	
	/**
	 * This array is not final and is static, so any change to its bytes is seen by every instance.
	 */
	private static byte[] ESC_FontChar = { 0x1B, 0x21, 0x00 };
	
	private static final byte[] GS_B_Enabled = { 0x1D, 0x42, 0x01 };
	private static final byte[] GS_B_Disabled = { 0x1D, 0x42, 0x00 };
	
	/**
	 * This array is likewise static and not final, and is shared by all instances.
	 */
	private static byte[] GS_FontSize = { 0x1D, 0x21, 0x00 };
	

	private int MsgType;
	private ArrayList<ByteBuffer> NVImageAddressList;

	private int recvBytes;
	
	private BluetoothAdapter mAdapter = null;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	private Socket wSocket = null;
	private boolean connectState = false;
	
	/**
	 * The receive and send buffers are allocated once per instance; their lengths set the packet
	 * sizes used in write.
	 */
	private byte[] recvBuffer = new byte[3074];
	private byte[] recvBuffer2 = new byte[1024];
	private byte[] PackagectsendBuffer = new byte[4096];
	private byte[] PackagectsendBuffer1 = new byte[256];
	
	private String reAddr = new String();
	private int rePort = 0;

	
	/**
	 * The starting value 600 equals BXL_STS_NORMAL.
	 */
	private int m_lState = 600;
	private int m_cCodePage = 0;
	private int m_cInterCharSet = 0;
	private boolean logenable = true;
	private int Com_Mode = Com_Initial;
	
	private int DeviceMoldel = Samsung_GalaxyS;
	private int StatusCheck = 0;
	
	private int mKeyIndex;
	private Activity mActivity;
	private Handler mHandler;

	private String mTrack1Start;
	private String mTrack2Start;
	private String mTrack3Start;
	private String mTrack1End;
	private String mTrack2End;
	private String mTrack3End;

	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];

	private int MsrTrack1_Status = 0; 
	private int MsrTrack2_Status = 0; 
	private int MsrTrack3_Status = 0; 

	private byte[] iImage1 = null;
	private byte[] iImage2 = null;
	private int iImage1Size = 0;
	private int iImage2Size = 0;

	private byte[] globaliOutBuffer_iOutBuffer = null;
	private int globaliOutBuffer_MaxLength = 0;
	private int globaliOutBuffer_Size = 0;
	private ByteBuffer globaliOutBuffer_ByteBuffer = null ;
	
	/**
	 * This value is in milliseconds, the same unit SystemClock.sleep takes.
	 */
	private int nWaitTimeforDisconnect = 3000;
	private boolean bTerminate = false ; 
	private UsbManager mUsbManager;
	private UsbLauncher mUsbLauncher;
	private int mProductId;
	private Handler mUsbHandler;
	private Activity mUsbActivity;
	private int PrinterModelID = 0; 
	
	private final boolean FOR_SMARTRO = false;
	private final boolean FOR_AMERICAN_AIRLINES = false;
	private final boolean FOR_KIS = false;
	
	public static int iMsrReadMode = 1;
	
	public static final int MSR_TRACK123_COMMAND = 1;
	public static final int MSR_TRACK1_AUTO = 2;
	public static final int MSR_TRACK2_AUTO = 3;
	public static final int MSR_TRACK3_AUTO = 4;
	public static final int MSR_TRACK12_AUTO = 5;
	public static final int MSR_TRACK23_AUTO = 6;
	public static final int MSR_TRACK123_AUTO = 7;
	public static final int MSR_NOTUSED = 8;	

	private int mTrack2Length = 0;
	
	private ConfigurationTool mConfigurationTool = new ConfigurationTool();
	private boolean mKeepConnection = false;
	private String mstrEncoding;

	/**
	 * The device model is read once here, so the packet sizing used by write does not change for
	 * the life of the instance.
	 */
	public BxlService() {
		
		TextLog.log.o(TAG, "ON Contructor_BxlService");
		if ("HTC Desire".equals(Build.MODEL)) {
			DeviceMoldel = HTC_Desire;
			TextLog.log.o(TAG, Build.MODEL+" "+"HTC Desire".equals(Build.MODEL));
		} else {
			DeviceMoldel = Samsung_GalaxyS;
			TextLog.log.o(TAG, Build.MODEL+" "+"HTC Desire".equals(Build.MODEL));
		}
		
		// The encoding is fetched once at construction and kept in mstrEncoding.
		mstrEncoding = getEncoding();
	}

	/**
	 * Maps a three-byte status reply to handler messages; several messages can go out for one
	 * reply, since each bit is tested on its own. Returns true if any message was sent, or if a
	 * null reply or handler raised NullPointerException. The reply must hold at least three bytes;
	 * a shorter array throws ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	static boolean transmitLastStatusBack(byte[] sts, Handler msghandler, Activity mActivity) {
		boolean res = false;
		try {

			if ((sts[0] & (byte) 0x04) == (byte) 0x04) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_DRAWER_HIGH, mActivity));
			}
			// This is an exact byte comparison, not a bit test, so drawer low is reported only
			// when 0x10 is the whole first byte.
			if (sts[0] == (byte) 0x10) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_DRAWER_LOW, mActivity));
			}

			if ((sts[0] & (byte) 0x20) == (byte) 0x20) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_COVEROPEN, mActivity));

			}
			
			// Mechanical Error
			if ((sts[1] & (byte) 0x04) == (byte) 0x04) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_MECHANICAL_ERROR, mActivity));

			}
			// Auto Cutter Error
			if ((sts[1] & (byte) 0x08) == (byte) 0x08) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_AUTO_CUTTER_ERROR, mActivity));

			}
			// UnRecoverable Error
			if ((sts[1] & (byte) 0x20) == (byte) 0x20) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_ERROR, mActivity));

			}

			// Paper Low State
			if ((sts[2] & (byte) 0x03) == (byte) 0x03) {
				// Both bits of the mask must be set; a reply with only one of them gives no
				// near-end message.
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_PAPER_NEAR_END, mActivity));

			}

			// No Paper State
			if ((sts[2] & (byte) 0x0c) == (byte) 0x0c) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_NO_PAPER, mActivity));

			}
		} 
		catch (java.lang.NullPointerException  e) {
			res = true;
			TextLog.log.o(TAG, "transmitLastStatusBack: " + e.toString());
		} 
		
		
		return res;
	}


	
	/**
	 * Sends data to the printer; over Bluetooth or Wi-Fi it is split into packets.
	 * Returns 0 on success or an error code.
	 */
	public synchronized int write(byte[] out) {
		
		// USB bypasses packet splitting. Success requires that sendCommand report the whole array
		// as sent; any shorter count disconnects and drops the launcher, so later USB writes need
		// a new USB connection.
		if(Com_Mode==Com_USB)
		{
			if(mUsbLauncher.sendCommand(out) == out.length)
			{
				return BXL_SUCCESS;
			}
			else
			{
				mUsbLauncher.disconnect();
				mUsbLauncher = null;
				return BXL_ERR_WRITE;
			}
		}

		TextLog.log.o(TAG, "write out.length " + out.length);

		int res = -1;
		int i = 0;
		int j = 0;
		// DeviceMoldel is fixed in the constructor from Build.MODEL. It picks the packet size and
		// pause: 256 bytes with 50 to 60 ms pauses on that model, and 4096 bytes with 20 ms pauses
		// otherwise.
		if(DeviceMoldel==HTC_Desire){
			int outSize = out.length;								// write을 하기 위해 Data의 길이를 획득함
			// Worked example: 600 bytes gives PackageCnt 2 and a remainder of 88, so the data is
			// sent as 256, 256 and 88 bytes.
			int PackageCnt = outSize / PackagectsendBuffer1.length; // 정해진 길이로 데이터를 패킷구성함
			int RemainderOfPackage = (outSize % PackagectsendBuffer1.length); // 패킷으로 만들고 남는 길이(0 .... n)
			
			// Data that fits in one packet is sent as is, without copying. An exact multiple of
			// the packet size, such as 512 bytes, takes the loop and leaves a remainder of 0.
			if (outSize <= PackagectsendBuffer1.length) {
				TextLog.log.o(TAG, "write(outSize<=PackagectsendBuffer1Size)");
				res = mConnectedThread.write(out); // 패킷 사이즈 보다 적다
				SystemClock.sleep(50);
				return res;
			} else {
				TextLog.log.o(TAG, "write(outSize>PackagectsendBuffer1Size)");
				res = -1;
				for (i = 0; i < PackageCnt; i++) {
					// The packet buffer is a field reused on every call; the method being
					// synchronized keeps concurrent writes from overwriting it mid-send.
					for (j = 0; j < PackagectsendBuffer1.length; j++)
						PackagectsendBuffer1[j] = out[PackagectsendBuffer1.length * i + j];

					TextLog.log.o(TAG, "write(outSize<=PackagectsendBuffer1Size) :" + i + " " + PackageCnt);
					res = mConnectedThread.write(PackagectsendBuffer1);

					// The first failing packet ends the write and returns its code; packets
					// already sent are not rolled back.
					if (res != 0)
						return res;
					
					// This pause after each packet paces the data to the printer; removing it
					// changes the timing the printer sees.
					SystemClock.sleep(60);
				}
				if (RemainderOfPackage != 0) {
					byte[] message_remind = new byte[RemainderOfPackage];
					TextLog.log.o(TAG, "write(outSize<=PackagectsendBuffer1Size) :" + RemainderOfPackage);

					for (j = 0; j < RemainderOfPackage; j++)
						message_remind[j] = out[PackagectsendBuffer1.length * PackageCnt + j];

					TextLog.log.o(TAG, "remind : " + RemainderOfPackage + " write(RemainderOfPackage1)"
							+ ":" + RemainderOfPackage);

					// When there is a remainder, its result becomes the return value. When there
					// is none, res keeps the last packet's result, which is 0 at that point.
					res = mConnectedThread.write(message_remind); // 패킷 사이즈 보다 적다
					
					SystemClock.sleep(60);
				}
			}
			
		}else{
		
		int outSize = out.length;								// write을 하기 위해 Data의 길이를 획득함
		// Worked example: 10000 bytes gives PackageCnt 2 and a remainder of 1808, so the data is
		// sent as 4096, 4096 and 1808 bytes.
		int PackageCnt = outSize / PackagectsendBuffer.length; // 정해진 길이로 데이터를 패킷구성함
		int RemainderOfPackage = (outSize % PackagectsendBuffer.length); // 패킷으로 만들고 남는 길이(0 .... n)
		
		if (outSize <= PackagectsendBuffer.length) {
			TextLog.log.o(TAG, "write(outSize<=PackagectsendBufferSize):" + outSize);
			res = mConnectedThread.write(out); // 패킷 사이즈 보다 적다
			SystemClock.sleep(20);
			return res;
		} else {
			res = -1;
			for (i = 0; i < PackageCnt; i++) {
				for (j = 0; j < PackagectsendBuffer.length; j++)
					PackagectsendBuffer[j] = out[PackagectsendBuffer.length * i + j];

				res = mConnectedThread.write(PackagectsendBuffer);

				TextLog.log.o(TAG, "write(outSize>PackagectsendBufferSize):" + PackagectsendBuffer.length);
				// As on the other path, a nonzero result from any packet stops the write at once.
				if (res != 0)
					return res;
				
				SystemClock.sleep(20);
			}
			if (RemainderOfPackage != 0) {
				byte[] message_remind = new byte[RemainderOfPackage];

				for (j = 0; j < RemainderOfPackage; j++)
					message_remind[j] = out[PackagectsendBuffer.length * PackageCnt + j];

				res = mConnectedThread.write(message_remind); // 패킷 사이즈 보다 적다
				
				TextLog.log.o(TAG, "remind : " + RemainderOfPackage + " write(RemainderOfPackage):" + RemainderOfPackage);

				SystemClock.sleep(20);
			}
		}
		
		}

		if (logenable)
			TextLog.log.o(TAG, "write out.length  " + out.length + "ended..................");

		// Returns the last result from mConnectedThread.write; -1 is only the starting value
		// before any packet is sent.
		return res;
	}
	
}
