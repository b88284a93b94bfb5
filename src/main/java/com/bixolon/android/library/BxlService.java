/*
 * Drives a printer from Android over Bluetooth RFCOMM, a TCP socket or USB, turning high-level
 * calls into command byte streams. The calls cover text, barcodes, raster and NV images,
 * magnetic-card and IC-card reads, status queries and settings. Public operations generally
 * reconnect through ReConnect when connectState is false, build a command buffer and send it
 * through write. Queries then poll the shared recvBuffer until the ConnectedThread reader sets
 * recievedState, with MsgType telling the reader how many bytes complete a reply. When a write
 * returns 402 or a reply times out, the method closes both threads and clears connectState so the
 * next call reconnects. Many TCP operations also close the socket when they finish unless
 * mKeepConnection is set.
 */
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
import java.util.Arrays;
import java.util.UUID;
import android.util.Log;
import java.util.Locale;
import java.util.Set;
import com.bixolon.android.library.charset.Cp437;
import com.bixolon.android.library.charset.Cp737;
import com.bixolon.android.library.charset.Cp775;
import com.bixolon.android.library.charset.Cp850;
import com.bixolon.android.library.charset.Cp852;
import com.bixolon.android.library.charset.Cp855;
import com.bixolon.android.library.charset.Cp857;
import com.bixolon.android.library.charset.Cp860;
import com.bixolon.android.library.charset.Cp862;
import com.bixolon.android.library.charset.Cp863;
import com.bixolon.android.library.charset.Cp864;
import com.bixolon.android.library.charset.Cp865;
import com.bixolon.android.library.charset.Cp866;
import com.bixolon.android.library.charset.Windows1251;
import com.bixolon.android.library.charset.Windows1252;
import com.bixolon.android.library.charset.Windows1253;
import com.bixolon.android.library.charset.Windows1254;
import com.bixolon.android.library.charset.Windows1255;
import com.bixolon.android.library.charset.Windows1256;
import com.bixolon.android.library.charset.Windows1257;
import com.bixolon.android.library.charset.Windows1258;
import java.io.UnsupportedEncodingException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.util.Random;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BxlService {
	/**
	 * Model IDs that GetPrinterModel stores in PrinterModelID after matching the reply text.
	 * Callers compare against them to pick a command layout, a maximum width, or to refuse a
	 * feature with 103.
	 */
	static final int EM_220 = 2200;
	static final int SPP_R200 = 2000;
	static final int SPP_R300 = 3000;
	static final int SPP_R200II = 2002;
	static final int SPP_R400 = 4000;
	static final int SRP_350  = 3500;
	static final int SRP_352  = 3520;
	static final int SRP_F310  = 3100;
	static final int SRP_F312  = 3120;
	
	
	/**
	 * Maximum raster widths in dots per model. printImage2 clamps the requested width to the
	 * matching value, so a 1000-dot request on an SPP_R400 prints at 832, and DownloadNVImage
	 * repeats the same numbers as literals.
	 */
	static final int SPP_R200_MAX_WIDTH = 384;
	static final int SPP_R300_MAX_WIDTH = 576;
	static final int SPP_R400_MAX_WIDTH = 832;
	static final int SRP_350_MAX_WIDTH = 512;
	static final int SRP_352_MAX_WIDTH = 576;
	static final int SRP_F310_MAX_WIDTH = 512;
	static final int SRP_F312_MAX_WIDTH = 576;
	
	
	// Alignment
	public static final int BXL_ALIGNMENT_LEFT = 0;
	/**
	 * Alignment values 0 to 2 become the n byte of ESC a in prnAlignMode, PrintBarcode and
	 * printImage2; each of them answers any other value with 201.
	 */
	public static final int BXL_ALIGNMENT_CENTER = 1;
	public static final int BXL_ALIGNMENT_RIGHT = 2;

	public static final String TAG = "BXLSERVICE";

	public static final int MSR_ERR_CONNECT = 0;
	
	public static final int BXL_INIT_BLUETOOTH_MODE = 1;
	
	/**
	 * Transport selector kept in Com_Mode. write hands data to UsbLauncher for Com_USB and to
	 * ConnectedThread otherwise, while ReConnect, Disconnect and ConnectThread.cancel branch on it
	 * to decide what to reopen or close.
	 */
	private static final int Com_Initial = 0;
	private static final int Com_BlueTooth = 1;
	private static final int Com_WiFi_TCP = 2;
	private static final int Com_USB = 3;
	
	/**
	 * Values for DeviceMoldel. The constructor sets one of two of them from Build.MODEL, and write
	 * uses 256-byte packets with 50–60 ms pauses for the first, 4096-byte packets with 20 ms
	 * pauses otherwise.
	 */
	private static final int HTC_Desire = 2;
	private static final int Samsung_GalaxyA = 0;
	private static final int Samsung_GalaxyS = 1;
	
	/**
	 * GetSDKVersion returns the same text as a literal rather than reading this constant.
	 */
	private static final String SDK_VERSION = "1.4.9";
	private static final int Data_Load = 0;
	private static final int Data_Stor = 1;

	// Serial Port Profile UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Handshake flag shared between callers and ConnectedThread: a query clears it before waiting,
	 * the reader sets it once enough bytes for the current MsgType have arrived, and the caller
	 * polls it. It is static, so all BxlService instances share one flag.
	 */
	static boolean recievedState = true;
	

	/**
	 * Status requests sent by GetStatus, logged there as DLE EOT 2 and DLE EOT 4; only the first
	 * reply byte is read as a bit field.
	 */
	private static final byte[] czESC02 = { 0x10, 0x04, 0x02 };
	private static final byte[] czESC04 = { 0x10, 0x04, 0x04 };
	/**
	 * Power query sent by GetPowerStatus, which accepts only a 4-byte reply.
	 */
	private static final byte[] GetCmdPower = { 0x1D, 0x49, 0x62 };
	/**
	 * MsrGetData writes the track request and MsrCancel the cancel command; Connect(String) writes
	 * MSR_SETTING_VALUE_COMMAND as a probe right after the Bluetooth socket opens.
	 */
	private static final byte[] MSR_TRACK123_READERMODE_COMMAND = { 0x1B, 0x4D, 0x42 };
	private static final byte[] MSR_CANCEL_READERMODE_COMMAND = { 0x1B, 0x4D, 0x63 };
	/**
	 * IC reader power and status commands, sent only after GetPrinterModel returns SPP_R200.
	 */
	private static final byte[] IC_PowerON = { 0x1F, 0x53, 0x12 };
	private static final byte[] IC_PowerOFF = { 0x1F, 0x53, 0x11 };
	private static final byte[] IC_StatusGet = { 0x1F, 0x53, 0x17 };
	private static final byte[] MSR_SETTING_VALUE_COMMAND = { 0x1B, 0x4D, 0x49 };
	private static final byte[] ESC_CR = { 0x0D };
	private static final byte[] ESC_LF = { 0x0A };
	/**
	 * FormFeed repeats this single byte nline times in one write.
	 */
	private static final byte[] ESC_FF = { 0x000C };
	/**
	 * Expected last three bytes of a magnetic-card frame; both the reader thread and
	 * ptrmsrGetDataReceiveData ignore a frame that does not end with them.
	 */
	private static final byte[] msr_track_tail = { 0x03, 0x0D, 0x0A };


	/**
	 * Prefix of the APDU frame; IcApdu appends one length byte and then the command bytes.
	 */
	private static final byte[] IC_ApduHeader = { 0x1F, 0x53, 0x15 };
	/**
	 * ESC a with n 0, 1 and 2. prnAlignMode copies one of them by index, and ptrPrintEscText emits
	 * them for the lA, cA and rA escape sequences.
	 */
	private static final byte[] ESC_AlignNormal = { 0x1B, 0x61, 0x00 };
	private static final byte[] ESC_AlignCenter = { 0x1B, 0x61, 0x01 };
	private static final byte[] ESC_AlignRight = { 0x1B, 0x61, 0x02 };

	// Barcode type
	public static final int BXL_BCS_UPCA = 0x65; // UPC-A
	public static final int BXL_BCS_UPCE = 0x66; // UPC-E
	public static final int BXL_BCS_EAN13 = 0x67; // EAN13(JAN13)
	public static final int BXL_BCS_JAN13 = 0x68; // EAN13(JAN13)
	public static final int BXL_BCS_EAN8 = 0x69; // EAN8(JAN8)
	public static final int BXL_BCS_JAN8 = 0x6A; // EAN8(JAN8)
	public static final int BXL_BCS_Code39 = 0x6B; // Code39
	public static final int BXL_BCS_ITF = 0x6C; // ITF
	public static final int BXL_BCS_Codabar = 0x6D; // Codabar
	
	
	public static final int BXL_BCS_Code93 = 0x6E; // Code 93
	public static final int BXL_BCS_Code128 = 0x6F; // Code 128
	/**
	 * PrintBarcode sends 200 and 202 to 207 to bcMake2st; every other value, including 201, goes
	 * to bcMake1st, which accepts only 101 to 111.
	 */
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
	/**
	 * SetInterCharacterSet accepts the whole range 0 to 13, so 8, which has no name here, is
	 * accepted too.
	 */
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
	/**
	 * SetCharacterSet accepts 0–5, 16–19, 21–31, 33–41 and 255; prnBaseMode and ptrPrintEscText
	 * send the stored number in an ESC t command and PrintText uses the mapped Java charset.
	 */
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
	
	/**
	 * 255 passes SetCharacterSet's range check but has no Java charset mapping, so mstrEncoding
	 * keeps its previous value.
	 */
	public static final int BXL_CS_USER = 0xFF;
	

	// Barcode option
	public static final int BXL_WIDTH_NONE = -2;
	/**
	 * printImage2 turns -1 into the model's full width and -2 into the image's own width capped at
	 * that model width.
	 */
	public static final int BXL_WIDTH_FULL = -1;

	public static final int BXL_BC_TEXT_NONE = 0;
	public static final int BXL_BC_TEXT_ABOVE = 1;
	public static final int BXL_BC_TEXT_BELOW = 2;

	// Text size
	public static final int BXL_TS_0WIDTH = 0;
	/**
	 * Width steps sit in the high nibble and height steps in the low nibble, so BXL_TS_2WIDTH plus
	 * BXL_TS_1HEIGHT is 33, which prnTextSizeMode accepts and writes unchanged into GS !.
	 */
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

	/**
	 * Fixed three-byte commands sent as they are by ChangeMode and AutoCalibration.
	 */
	private static final byte[] Label_Mode = {8,0x4C,0x4C};
	private static final byte[] Receipt_Mode = {8,0x4C,0x52};
	private static final byte[] Auto_Calibration = {8, 0x4C, 0x41};
	
	
	/**
	 * GetPowerStatus returns these for reply digits '0' to '4'; GetStatus turns BXL_PWR_NOT into
	 * BXL_STS_POWEROVER when no other status was found.
	 */
	public static final int BXL_PWR_HIGH = 700;
	public static final int BXL_PWR_MIDDLE = 701;
	public static final int BXL_PWR_LOW = 702;
	public static final int BXL_PWR_SMALL = 703;
	public static final int BXL_PWR_NOT = 704;

	
	
	/**
	 * SelectPrintDirection sends the value as the argument byte of ESC T without checking it.
	 */
	public static final int BXL_PD_LEFT_TO_RIGHT   = 0;
	public static final int BXL_PD_BOTTOM_TO_TOP   = 1;
	public static final int BXL_PD_RIGHT_TO_LEFT   = 2;
	public static final int BXL_PD_TOP_TO_BOTTM    = 3;

	// Error codes
	public static final int BXL_SUCCESS = 0;
	/**
	 * Error codes. Most methods return the literal numbers (401 open, 402 write, 403 read, 103 not
	 * supported, 201 argument) instead of these names.
	 */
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
	/**
	 * Bits for the font-mode argument of prnBaseMode: font B sets bit 0 of ESC !, bold bit 3,
	 * underline bit 7, and reverse switches GS B on instead of touching ESC !.
	 */
	public static final int BXL_FT_FONTB = 1;
	public static final int BXL_FT_BOLD = 2;
	public static final int BXL_FT_UNDERLINE = 4;
	public static final int BXL_FT_REVERSE = 8;
	
	// Sensor Status
	public static final int BXL_STS_NORMAL = 600;
	/**
	 * GetStatus returns 601, 602, 603 or 606; MSRMODE and ICMODE are stored in m_lState to mark an
	 * active card-reader session.
	 */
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
	 * ESC ! buffer whose third byte prnBaseMode and ptrPrintEscText overwrite. It is static, so
	 * the last style written persists across calls and across instances.
	 */
	private static byte[] ESC_FontChar = { 0x1B, 0x21, 0x00 };
	
	/**
	 * GS B on and off, used for reverse printing by prnBaseMode and ptrPrintEscText.
	 */
	private static final byte[] GS_B_Enabled = { 0x1D, 0x42, 0x01 };
	private static final byte[] GS_B_Disabled = { 0x1D, 0x42, 0x00 };
	
	/**
	 * Static GS ! buffer; prnTextSizeMode and the escape parser both overwrite its size byte, so a
	 * size set by one call stays in it for the next.
	 */
	private static byte[] GS_FontSize = { 0x1D, 0x21, 0x00 };
	

	/**
	 * Tells ConnectedThread when a reply is complete: 0 needs one byte, 1 four, 3 five, 11 eleven
	 * and then falls back to 1, while 2 parses magnetic-card frames instead of flagging a reply.
	 */
	private int MsgType;
	/**
	 * Two-byte NV image key codes, filled by GetNVImageAddressList and read by PrintAllNVImage and
	 * DownloadNVImage; created on first use.
	 */
	private ArrayList<ByteBuffer> NVImageAddressList;

	/**
	 * Written by both threads: the reader stores the size of each read and then the assembled
	 * reply length, and callers reset it to 0 before a query and test it for the expected reply
	 * size.
	 */
	private int recvBytes;
	
	/**
	 * Bluetooth state; mSocket is set by ConnectThread and is how Connect and _Connect learn
	 * whether the connect succeeded.
	 */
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
	 * The reader appends each read from recvBuffer2 here until MsgType says the reply is complete;
	 * the query methods read replies from this array.
	 */
	private byte[] recvBuffer = new byte[3074];
	private byte[] recvBuffer2 = new byte[1024];
	/**
	 * Scratch packets reused by write for every full-size chunk; only the final short chunk gets a
	 * new array.
	 */
	private byte[] PackagectsendBuffer = new byte[4096];
	private byte[] PackagectsendBuffer1 = new byte[256];
	
	/**
	 * Last address used, kept for ReConnect: a Bluetooth MAC, an IP address, or empty after
	 * Connect() picked a bonded device itself. GetConfiguration also passes it to
	 * ConfigurationTool.
	 */
	private String reAddr = new String();
	private int rePort = 0;

	
	/**
	 * Card-reader session state: BXL_STS_MSRMODE between MsrReady and MsrCancel, BXL_STS_ICMODE
	 * after a successful IcOn, BXL_STS_NORMAL otherwise.
	 */
	private int m_lState = BXL_STS_NORMAL;
	/**
	 * Code page sent in ESC t by prnBaseMode and ptrPrintEscText; SetCharacterSet sets it and
	 * resets it to 0 on a bad value.
	 */
	private int m_cCodePage = 0;
	private int m_cInterCharSet = 0;
	/**
	 * When true, write, Connect and the reader log extra detail, including every byte received.
	 */
	private boolean logenable = true;
	/**
	 * Current transport; Disconnect(int) resets it to Com_Initial except for TCP, where it is kept
	 * so ReConnect can reopen the socket.
	 */
	private int Com_Mode = Com_Initial;
	
	private int DeviceMoldel = Samsung_GalaxyS;
	/**
	 * Most operations return this value at once when it is non-zero, before any I/O.
	 */
	private int StatusCheck = 0;
	
	private int mKeyIndex;
	private Activity mActivity;
	private Handler mHandler;

	/**
	 * Sentinels last read by GetStartSentinel and GetEndSentinel per track; set to null when a
	 * read failed.
	 */
	private String mTrack1Start;
	private String mTrack2Start;
	private String mTrack3Start;
	private String mTrack1End;
	private String mTrack2End;
	private String mTrack3End;

	/**
	 * Track buffers filled by ptrmsrGetDataReceiveData on the reader thread. The matching _Status
	 * flag is 1 while data is waiting, and MsrTrack1 to MsrTrack3 clear it after copying.
	 */
	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];

	private int MsrTrack1_Status = 0; 
	private int MsrTrack2_Status = 0; 
	private int MsrTrack3_Status = 0; 

	/**
	 * Image bytes emitted for the 1B and 2B escape sequences in ptrPrintEscText when they are not
	 * null.
	 */
	private byte[] iImage1 = null;
	private byte[] iImage2 = null;
	private int iImage1Size = 0;
	private int iImage2Size = 0;

	/**
	 * Growable output buffer that ptrPrintEscText fills through inputOutBuffer; Size is the used
	 * length and MaxLength the capacity.
	 */
	private byte[] globaliOutBuffer_iOutBuffer = null;
	private int globaliOutBuffer_MaxLength = 0;
	private int globaliOutBuffer_Size = 0;
	private ByteBuffer globaliOutBuffer_ByteBuffer = null ;
	
	/**
	 * Delay in milliseconds that Disconnect() passes to Disconnect(int) before the threads are
	 * closed.
	 */
	private int nWaitTimeforDisconnect = 3000;
	/**
	 * Stop flag for ConnectedThread's read loop; set before a cancel and cleared before a new
	 * reader starts.
	 */
	private boolean bTerminate = false ; 
	/**
	 * USB parameters kept so ReConnect can rebuild UsbLauncher with the same manager, activity,
	 * handler and product ID.
	 */
	private UsbManager mUsbManager;
	private UsbLauncher mUsbLauncher;
	private int mProductId;
	private Handler mUsbHandler;
	private Activity mUsbActivity;
	/**
	 * Cached result of GetPrinterModel; once non-zero it is returned without querying again, and
	 * no connect method resets it.
	 */
	private int PrinterModelID = 0; 
	
	private final boolean FOR_SMARTRO = false;
	private final boolean FOR_AMERICAN_AIRLINES = false;
	private final boolean FOR_KIS = false;
	
	/**
	 * Static MSR read mode: values 1 to 7 allow MsrReady and MsrCancel, and 8 disables them while
	 * letting IC commands run during an MSR session.
	 */
	public static int iMsrReadMode = 1;
	
	/**
	 * Names for the iMsrReadMode values; with MSR_TRACK123_COMMAND MsrGetData needs an active MSR
	 * session.
	 */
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
	/**
	 * When false, TCP operations disconnect as they finish. Connect(ip, port, activity, handler)
	 * and MsrReady set it; Disconnect(int) and MsrCancel clear it; SetConnection sets it directly.
	 */
	private boolean mKeepConnection = false;
	/**
	 * Charset name used by the four-argument PrintText; it starts from the locale through
	 * getEncoding and SetCharacterSet replaces it.
	 */
	private String mstrEncoding;

	/**
	 * Picks write's packet mode from Build.MODEL and the default text charset from the current
	 * locale.
	 */
	public BxlService() {
		
		TextLog.log.write(TAG, "ON Contructor_BxlService");
		if ("HTC Desire".equals(Build.MODEL)) {
			DeviceMoldel = HTC_Desire;
			TextLog.log.write(TAG, Build.MODEL+" "+"HTC Desire".equals(Build.MODEL));
		} else {
			DeviceMoldel = Samsung_GalaxyS;
			TextLog.log.write(TAG, Build.MODEL+" "+"HTC Desire".equals(Build.MODEL));
		}
		
		mstrEncoding = getEncoding();
	}

	/**
	 * Posts one handler message per status bit found in the first three bytes of sts and returns
	 * true if any was posted. For example sts[0] = 0x24 posts both BXL_STS_DRAWER_HIGH and
	 * BXL_STS_COVEROPEN. A null sts or handler is caught and also returns true.
	 */
	static boolean transmitLastStatusBack(byte[] sts, Handler msghandler, Activity mActivity) {
		boolean res = false;
		try {

			if ((sts[0] & (byte) 0x04) == (byte) 0x04) {
				res = true;
				msghandler.sendMessage(Message.obtain(msghandler, BXL_STS_DRAWER_HIGH, mActivity));
			}
			// Unlike the other tests this compares the whole byte, so 0x10 gives DRAWER_LOW while
			// 0x14 gives DRAWER_HIGH only.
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
				// Both bits 0 and 1 must be set; 0x01 alone posts nothing, and the no-paper test
				// below works the same way with bits 2 and 3.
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
			TextLog.log.write(TAG, "transmitLastStatusBack: " + e.toString());
		} 
		
		
		return res;
	}


	
	/**
	 * Sends data to the printer; over Bluetooth or Wi-Fi it is split into packets.
	 * Returns 0 on success or an error code.
	 */
	public synchronized int write(byte[] out) {
		
		// USB skips packetising: the whole buffer goes to UsbLauncher, and a short send count
		// drops the USB link and returns 402.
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

		TextLog.log.write(TAG, "write out.length " + out.length);

		int res = -1;
		int i = 0;
		int j = 0;
		// Bluetooth and TCP data are split into fixed packets with a pause after each; on the
		// 256-byte path 600 bytes go out as 256, 256 and 88 with 60 ms sleeps between them.
		if(DeviceMoldel==HTC_Desire){
			int outSize = out.length;								// write을 하기 위해 Data의 길이를 획득함
			int PackageCnt = outSize / PackagectsendBuffer1.length; // 정해진 길이로 데이터를 패킷구성함
			int RemainderOfPackage = (outSize % PackagectsendBuffer1.length); // 패킷으로 만들고 남는 길이(0 .... n)
			
			// A buffer that fits in one packet is sent as it is, with a single 50 ms pause, and
			// the final log line is skipped.
			if (outSize <= PackagectsendBuffer1.length) {
				TextLog.log.write(TAG, "write(outSize<=PackagectsendBuffer1Size)");
				res = mConnectedThread.write(out); // 패킷 사이즈 보다 적다
				SystemClock.sleep(50);
				return res;
			} else {
				TextLog.log.write(TAG, "write(outSize>PackagectsendBuffer1Size)");
				res = -1;
				for (i = 0; i < PackageCnt; i++) {
					for (j = 0; j < PackagectsendBuffer1.length; j++)
						PackagectsendBuffer1[j] = out[PackagectsendBuffer1.length * i + j];

					TextLog.log.write(TAG, "write(outSize<=PackagectsendBuffer1Size) :" + i + " " + PackageCnt);
					res = mConnectedThread.write(PackagectsendBuffer1);

					// The first packet that fails ends the send; later packets are not attempted
					// and that packet's error code is returned.
					if (res != 0)
						return res;
					
					SystemClock.sleep(60);
				}
				if (RemainderOfPackage != 0) {
					byte[] message_remind = new byte[RemainderOfPackage];
					TextLog.log.write(TAG, "write(outSize<=PackagectsendBuffer1Size) :" + RemainderOfPackage);

					for (j = 0; j < RemainderOfPackage; j++)
						message_remind[j] = out[PackagectsendBuffer1.length * PackageCnt + j];

					TextLog.log.write(TAG, "remind : " + RemainderOfPackage + " write(RemainderOfPackage1)"
							+ ":" + RemainderOfPackage);

					res = mConnectedThread.write(message_remind); // 패킷 사이즈 보다 적다
					
					SystemClock.sleep(60);
				}
			}
			
		}else{
		
		// Same split with the 4096-byte buffer and 20 ms pauses; 10000 bytes go out as 4096, 4096
		// and 1808.
		int outSize = out.length;								// write을 하기 위해 Data의 길이를 획득함
		int PackageCnt = outSize / PackagectsendBuffer.length; // 정해진 길이로 데이터를 패킷구성함
		int RemainderOfPackage = (outSize % PackagectsendBuffer.length); // 패킷으로 만들고 남는 길이(0 .... n)
		
		if (outSize <= PackagectsendBuffer.length) {
			TextLog.log.write(TAG, "write(outSize<=PackagectsendBufferSize):" + outSize);
			res = mConnectedThread.write(out); // 패킷 사이즈 보다 적다
			SystemClock.sleep(20);
			return res;
		} else {
			res = -1;
			for (i = 0; i < PackageCnt; i++) {
				for (j = 0; j < PackagectsendBuffer.length; j++)
					PackagectsendBuffer[j] = out[PackagectsendBuffer.length * i + j];

				// The shared packet buffer is refilled on the next pass, which relies on
				// ConnectedThread.write finishing its write and flush before it returns.
				res = mConnectedThread.write(PackagectsendBuffer);

				TextLog.log.write(TAG, "write(outSize>PackagectsendBufferSize):" + PackagectsendBuffer.length);
				if (res != 0)
					return res;
				
				SystemClock.sleep(20);
			}
			if (RemainderOfPackage != 0) {
				byte[] message_remind = new byte[RemainderOfPackage];

				for (j = 0; j < RemainderOfPackage; j++)
					message_remind[j] = out[PackagectsendBuffer.length * PackageCnt + j];

				res = mConnectedThread.write(message_remind); // 패킷 사이즈 보다 적다
				
				TextLog.log.write(TAG, "remind : " + RemainderOfPackage + " write(RemainderOfPackage):" + RemainderOfPackage);

				SystemClock.sleep(20);
			}
		}
		
		}

		if (logenable)
			TextLog.log.write(TAG, "write out.length  " + out.length + "ended..................");

		// For a split send, res holds the result of the last packet written.
		return res;
	}

	/**
	 * Connects over Bluetooth to the first bonded device whose address starts with one of three
	 * prefixes and returns 0 or 401. Old threads are closed first, then ConnectThread opens the
	 * socket while this method polls every 10 ms for about 5 seconds. It is refused while a TCP
	 * link is marked open.
	 */
	public synchronized int Connect() {
		TextLog.init(null, 4);// Log
		// init
		// should
		// execute
		// first
		// to
		// use
		// Log
		// properly

		TextLog.log.write(TAG, "Bluetooth connect");
		
		int[] msg = {0};
		
		if (Com_Mode == Com_WiFi_TCP) { //WIFI STATE
			TextLog.log.write(TAG, "fail : Opened Connection of the WiFi_TCP ");
			msg[0] = 401;
			return msg[0];
		} else {
			// Any previous connect or reader thread is stopped before a new socket is made, so an
			// old reader does not keep filling recvBuffer.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				// Setting bTerminate stops the reader loop after its current read, and cancel then
				// closes the streams and socket it reads from.
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			mAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mAdapter == null) {
				TextLog.log.write(TAG, "Device does not support Bluetooth");
				Com_Mode = Com_Initial;
				msg[0] = 401;
				return msg[0];
			} else {
				if (!mAdapter.isEnabled()) {
					TextLog.log.write(TAG, "Bluetooth is disable...trun on bluetooth.");
					Com_Mode = Com_Initial;
					msg[0] = 401;
					return msg[0];
				} else {
					Set<BluetoothDevice> pairedDevices = mAdapter
							.getBondedDevices();

					// Only the first bonded device with a matching prefix is tried; every outcome
					// for it returns from inside the loop.
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							String mac_addr = device.getAddress();
							// INPUT PRINTER PAIRED
							if (mac_addr.startsWith("00:06")
									|| mac_addr.startsWith("00:19")
									|| mac_addr.startsWith("74:F0")) {
								TextLog.log.write(TAG, "Bluetooth ConnectThread new ConnectThread(device)...");

								// The ConnectThread constructor creates the socket and stores it
								// in mSocket; run blocks in connect and clears mSocket if connect
								// fails.
								mConnectThread = new ConnectThread(device);
								mConnectThread.setDaemon(true);
								mConnectThread.start();
								int i;
								for (i = 1; i < 500; i++) {
									SystemClock.sleep(10);
									// Success is read from shared state: the thread has ended and
									// mSocket survived. An ended thread with a null mSocket means
									// the connect failed.
									if (mConnectThread.isAlive() == false && mSocket != null) {
										TextLog.log.write(TAG, "Bluetooth connect success");
										recvBytes = 0;
										bTerminate = false;
										mConnectedThread = new ConnectedThread(mSocket); 

										mConnectedThread.setDaemon(true);
										mConnectedThread.start(); 

										connectState = true;
										Com_Mode = Com_BlueTooth;
										// An empty reAddr makes ReConnect call Connect() again
										// rather than _Connect with an address.
										reAddr = "";
										msg[0] = 0;
										return msg[0];
									} else if (mConnectThread.isAlive() == false && mSocket == null) {
										TextLog.log.write(TAG, "Bluetooth connect exception");
										msg[0] = 401;
										return msg[0];
									} else {
										if(logenable)
											TextLog.log.write(TAG, "Bluetooth connect waiting...." + 10*i + "msec");
									}
								}
								// After 499 polls, about 5 s, the pending attempt is cancelled and
								// 401 returned.
								if (i >= 500) {
									TextLog.log.write(TAG, "Bluetooth connect timeout");
									if (mConnectThread != null) {
										mConnectThread.cancel();
										mConnectThread = null;
									}
									msg[0] = 401;
									return msg[0];
								}
							}
						}
					}
				}
			}
		}
		
		// Reached when nothing is bonded or no bonded address matched a prefix.
		TextLog.log.write(TAG, "Bluetooth does not exist");
		msg[0] = 401;
		return msg[0];
	}

	/**
	 * Opens Bluetooth to BtAddr through _Connect, then writes MSR_SETTING_VALUE_COMMAND as a probe
	 * and waits up to about 1.1 s for a 4-byte reply. A reply of the expected shape returns 0
	 * whatever its third byte, any other reply returns 403 but keeps the link, and silence closes
	 * the link and returns 403.
	 */
	public synchronized int Connect(String BtAddr) {
		TextLog.init(null, 4);// Log
		// init
		// should
		// execute
		// first
		// to
		// use
		// Log
		// properly

		int[] msg = { 0 };

		if (Com_Mode == Com_WiFi_TCP) { //WIFI STATE
			TextLog.log.write(TAG, "fail : Opened Connection of the WiFi_TCP ");
			msg[0] = 401;
			return msg[0];
		} else {
			msg[0] = _Connect(BtAddr);
			if (msg[0] != 0)
				return msg[0];
			// GetStatus_Bluetooth without cross check(recievedState)
			MsgType = 1;
			recvBytes = 0;
			msg[0] = write(MSR_SETTING_VALUE_COMMAND);
			if (msg[0] == 402) {

				TextLog.log.write(TAG, "GetStatus_write_ERROR");
				return msg[0];
			}

			int i;
			recievedState = false;

			// Eleven checks 100 ms apart.
			for (i = 0; i <= 10; i++) {
				if (recievedState == true && recvBytes != 0) {
					if (recvBytes == 4 && recvBuffer[0] == 0x37
							&& recvBuffer[1] == (byte) 0x80
							&& recvBuffer[3] == 0x00) {
						// The listed third bytes 0x41 to 0x47 and the default all return 0 the
						// same way.
						switch (recvBuffer[2]) {
						case 0x41:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						case 0x42:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						case 0x43:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						case 0x44:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						case 0x45:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						case 0x46:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						case 0x47:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						default:
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;
							msg[0] = 0;
							return msg[0];
						}
					} else {
						recvBytes = 0;
						Com_Mode = Com_BlueTooth;
						msg[0] = 403;
						return msg[0];
					}

				}

				SystemClock.sleep(100);
			}

			// Unable to read; close the socket and get out
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			msg[0] = 403;
			TextLog.log.write(TAG, "Unable to read; close the socket and get out");
			return msg[0];
		}

	}

	/**
	 * Core Bluetooth open by address. It stops old threads, starts a ConnectThread for the remote
	 * device and checks once a second, five times, whether the thread ended with mSocket set. On
	 * success it starts a ConnectedThread, marks the link open and remembers BtAddr; otherwise it
	 * cancels the attempt and returns 401.
	 */
	public synchronized int _Connect(String BtAddr) {
		int[] msg = { 0 };

		TextLog.log.write(TAG, "Bluetooth connect");

		Log.e("bxldebug",".....01.....mConnectThread   :  "+mConnectThread);
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
			Log.e("bxldebug",".....02.....mConnectThread   :  "+mConnectThread);
		}
		if (mConnectedThread != null) {
			mConnectedThread.interrupt();
			bTerminate = true;
			SystemClock.sleep(100);
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mAdapter == null) {
			TextLog.log.write(TAG, "Device does not support Bluetooth");
			msg[0] = 401;
			return msg[0];
		}

		// getRemoteDevice throws IllegalArgumentException on a malformed address, so only a valid
		// one is looked up.
		mDevice = BluetoothAdapter.checkBluetoothAddress(BtAddr) ? mAdapter.getRemoteDevice(BtAddr) : null;
		if (mDevice == null) {
			TextLog.log.write(TAG, "Device does not support Bluetooth");
			msg[0] = 401;
			return msg[0];
		} else {
			mConnectThread = new ConnectThread(mDevice);
			mConnectThread.setDaemon(true);
			mConnectThread.start();
			Log.e("bxldebug",".....03.....mConnectThread  :   "+mConnectThread);
			// Connet Retry & Request time

			for (int i = 0; i < 0 + 5; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.e("bxldebug","mConnectThread :  "+mConnectThread.isAlive()+"    mSocket : "+mSocket);
				if (mConnectThread.isAlive() == false && mSocket != null) {
					TextLog.log.write(TAG, "Bluetooth connect success");
					recvBytes = 0;
					bTerminate = false;
					mConnectedThread = new ConnectedThread(mSocket);
					mConnectedThread.setDaemon(true);
					mConnectedThread.start();

					connectState = true;
					Com_Mode = Com_BlueTooth;
					// The address is kept so ReConnect can reopen this printer.
					reAddr = BtAddr;
					msg[0] = 0;
					return msg[0];
				} else {
					Log.e("bxldebug","timeout........... fail "+i);
				}
			}

			TextLog.log.write(TAG, "Bluetooth connect timeout");
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			msg[0] = 401;
			return msg[0];
		}
	}

	/**
	 * TCP connect that also stores the handler and activity and turns on mKeepConnection, so later
	 * calls keep the socket open. After a successful connect on the four SRP_ models it writes one
	 * extra 3-byte command and, if that write succeeds, clears recievedState. A null handler or
	 * activity returns 201 before anything else happens.
	 */
	public synchronized int Connect(String ipAddr, int port,
			Activity activity, Handler handler) {
		if (handler == null) {
			return 201;
		}
		mHandler = handler;
		if (activity == null) {
			return 201;
		}
		mActivity = activity;

		// Set before connecting, so a failed connect still leaves the keep-alive flag on.
		mKeepConnection = true;

		int result = Connect(ipAddr, port);
		
		if (result == 0) {
			int printerModel = GetPrinterModel();
			if (printerModel == SRP_F310||
					printerModel == SRP_F312||
					printerModel == SRP_350||
					printerModel == SRP_352) {
				if (write(new byte[] { 0x1D, 0x61, 0x0F }) == 0)
					recievedState = false;
			}
		}
		return result;
	}

	/**
	 * Opens a TCP socket to ipAddr:port and starts a ConnectedThread on it. The ConnectThread
	 * constructor does the blocking Socket connect on the calling thread and leaves wSocket null
	 * on failure; the thread object itself is not started.
	 */
	public synchronized int Connect(String ipAddr, int port) {

		TextLog.init(null, 4);// Log init should execute first to
											// use Log properly
		TextLog.log.write(TAG, "Wifi connect");
		// This runs before the old threads are stopped, so a call while Bluetooth is open leaves
		// the Bluetooth link as it is.
		if (Com_Mode == Com_BlueTooth) {
			TextLog.log.write(TAG, "fail : Opened Connection of the BlueTooth ");
			return 401;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			// Unlike the Bluetooth paths there is no pause between interrupt and cancel.
			mConnectedThread.interrupt();
			bTerminate = true;
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		mConnectThread = new ConnectThread(ipAddr, port);
		mConnectThread.setDaemon(true);

		// wSocket stays null when the Socket constructor threw, for example on an unknown host or
		// a refused connection.
		if (wSocket == null) {
			TextLog.log.write(TAG, "WiFi Connetion Error" + "_Connect(String BtAddr)");
			return 401;
		} else {
			TextLog.log.write(TAG, "WiFi connect success");
			recvBytes = 0;
			bTerminate = false;
			mConnectedThread = new ConnectedThread(wSocket);
			mConnectedThread.setDaemon(true);
			bTerminate = false;
			mConnectedThread.start(); 
			
			try{
				mConnectedThread.setDaemon(true);
			}catch(IllegalThreadStateException e){
				e.printStackTrace();
				TextLog.log.write(TAG, mConnectedThread.getState().toString());
			}

			connectState = true;
			Com_Mode = Com_WiFi_TCP;
			// Address and port are kept for ReConnect.
			reAddr = ipAddr;
			rePort = port;
			
		
		}
		return 0;
	}

	/**
	 * Opens a USB link through UsbLauncher, which is handed recvBuffer, the array the query
	 * methods poll. No reader thread is started here; Com_USB and connectState are set only when
	 * connect() succeeds, and a failure leaves mUsbLauncher null and returns 401.
	 */
	public int Connect(UsbManager UManager, Activity MainActivity,
			Handler MainHandler, int UProductId) {
		TextLog.init(MainActivity, 3);// Log init should execute
													// first to use Log
													// properly

		mUsbManager = UManager;
		mUsbActivity = MainActivity;
		mUsbHandler = MainHandler;
		mProductId = UProductId;
		
		mUsbLauncher = new UsbLauncher(mUsbManager, mUsbActivity, mUsbHandler,
				recvBuffer, mProductId);
		if (mUsbLauncher.connect()) {
			Com_Mode = Com_USB;
			connectState = true;
			return 0;
		} else {
			mUsbLauncher = null;
			return 401;
		}
	}

	/**
	 * Reopens the last link from the stored mode and address. It returns 0 without doing anything
	 * when Com_Mode is Com_Initial, for example after a Bluetooth disconnect.
	 */
	public synchronized int ReConnect() {
		int msg = 0;
		TextLog.log.write(TAG, "ReConnect");
		
		// Reconnect Selected Bluetooth: the given address, or else the first paired printer
		if (Com_Mode == Com_BlueTooth) {
			msg = reAddr.isEmpty() ? Connect() : _Connect(reAddr);
		}
		// Reconnect Selected WIFI
		else if (Com_Mode == Com_WiFi_TCP) {
			msg = Connect(reAddr, rePort);
		}
		
		// Reconnect Selected USB
		else if (Com_Mode == Com_USB) {
			msg = Connect(mUsbManager, mUsbActivity, mUsbHandler, mProductId);
		}
		
		return msg;
	}

	/**
	 * USB closes at once and returns 0. TCP with the link down reconnects first, then sends a
	 * 3-byte command before the shared close path; Bluetooth goes straight to
	 * Disconnect(nWaitTimeforDisconnect).
	 */
	public synchronized int Disconnect() {

		if (Com_Mode == Com_USB) {
			if (mUsbLauncher != null) {
				mUsbLauncher.disconnect();
				mUsbLauncher = null;
			}
			connectState = false;
			return 0;
		}else if (Com_Mode == Com_WiFi_TCP) {
			if (connectState == false) {
				// The reconnect is needed because the command below can only go out over an open
				// socket; if it fails 401 is returned and nothing is closed.
				if (ReConnect() == 0) {

				} else {
					// While an MSR session is active, methods put the reader back into
					// track-parsing mode on the way out by clearing recievedState and setting
					// MsgType 2; the same block recurs throughout this class for that purpose.
					if (m_lState == BXL_STS_MSRMODE) {
						recievedState = false;
						MsgType = 2;
					}
					TextLog.log.write(TAG, "GetStatus_Bluetooth reconnect fail");
					return 401;
				}
			}
			byte[] tempBuffer = { 0x1D, 0x61, 0x00 };
			if (write(tempBuffer) == 0) {
				recievedState = true;
			}
		}

		return Disconnect(nWaitTimeforDisconnect); 
		
	}

	public int getnWaitTimeforDisconnect() {
		return nWaitTimeforDisconnect;
	}

	public void setnWaitTimeforDisconnect(int disWaitTime) {
		this.nWaitTimeforDisconnect = disWaitTime;
	}

	//Default wait time for disconnection is 3000 msec
	public int Disconnect(int WaitTime) {
		// Waits WaitTime ms, then stops the reader and connect threads. USB returns 103 here
		// without closing anything. Com_Mode goes back to Com_Initial except for TCP, where it
		// stays so ReConnect can reopen the socket later.
		int msg = 0;

		TextLog.log.write(TAG, "Bluetooth disconnect");
		// bTerminate is set before the wait, so the reader leaves its loop after its next read
		// even while the sleep runs.
		bTerminate = true;
		mKeepConnection = false;
		if (Com_Mode == Com_USB) {
			msg = 103;
		} else {
			TextLog.log.write(TAG, "Bluetooth disconnect : sleep= " + WaitTime);
			// mywait pauses on the Runtime monitor; these extra 100 ms pauses apply to Bluetooth
			// only.
			if (Com_Mode == Com_BlueTooth)
				mywait(100);

			if (WaitTime > 0) {
				try {
					Thread.sleep(WaitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					TextLog.log.write(TAG, e.getMessage());
				}
			}

			if (mConnectedThread != null) {
				mConnectedThread.interrupt();

				bTerminate = true;

				if (Com_Mode == Com_BlueTooth)
					mywait(100);

				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			if (mConnectThread != null) {
				mConnectThread.interrupt();
				if (Com_Mode == Com_BlueTooth)
					mywait(100);

				mConnectThread.cancel();
				mConnectThread = null;
			}

			if (Com_Mode == Com_BlueTooth)
				mywait(100);

			// TCP keeps its mode so the next operation's ReConnect takes the TCP branch.
			if (Com_Mode != Com_WiFi_TCP)
				Com_Mode = Com_Initial;
			msg = 0;
		}

		return msg;
	}

	/*
	 * Check encoding table
	 */
	public String getEncoding() {
		// Maps the default locale's language to a charset name: Korean, Japanese, Chinese (EUC_CN
		// for country CN, BIG5 for any other country) and Thai get their own, and every other
		// language falls back to Cp437.
		Locale curLocale = Locale.getDefault();

		String lang = curLocale.getLanguage();
		String country = curLocale.getCountry();

		TextLog.log.write(TAG, "Current language :" + lang + ", country :" + country);

		Locale locale_ko = new Locale("ko", "", "");
		Locale locale_ja = new Locale("ja", "", "");
		Locale locale_zh = new Locale("zh", "", "");
		Locale locale_th = new Locale("th", "", "");

		String encoding = "Cp437";

		if (lang.equals(locale_ko.getLanguage()))
			encoding = "EUC_KR";
		else if (lang.equals(locale_ja.getLanguage()))
			encoding = "EUC_JP";
		else if (lang.equals(locale_zh.getLanguage())) {
			if (country.equals("CN"))
				encoding = "EUC_CN";
			else
				encoding = "BIG5";
		} else if (lang.equals(locale_th.getLanguage()))
			encoding = "ISO-8859-11";
		else
			encoding = "Cp437";

		return encoding;
	}

	/**
	 * Wrapper that reconnects if needed and prints with the current mstrEncoding. Its last three
	 * arguments are passed on in order as AlignmentMode, TextFontMode and TextSize. Over TCP
	 * without keep-alive it closes the link afterwards.
	 */
	public int PrintText(String InBuf, int nFontType, int nFontStyle,
			int nSpacing) {

		int result = 0;
		if (connectState == false) {

			// A failed reconnect returns 401 before anything is built.
			if (ReConnect() == 0) {
			} else {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		result = PrintText(InBuf, nFontType, nFontStyle, nSpacing, mstrEncoding);

		if (Com_Mode == Com_WiFi_TCP) {
			if (mKeepConnection == false)
				Disconnect(0);
		}

		return result;
	}

    /**
     * Builds one frame: MakeSecurityCode's prefix, a 14-byte style block from prnBaseMode, ESC a
     * from prnAlignMode, GS ! from prnTextSizeMode, the encoded text and a trailing zero, and
     * writes it in one call. An invalid alignment, style or size returns 201 before anything is
     * sent, and a 402 write closes the link.
     */
    public int PrintText(String szData, int AlignmentMode, int TextFontMode, int TextSize, String encoding_code) {
        TextLog.log.write(TAG,"PrintText");
        // This overload does not reconnect, so the link must already be open, through the
        // four-argument wrapper or an earlier connect.
        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG,"PrintText_Printer status fail : ");
            return this.StatusCheck;
        }

        // 128 bytes covers MakeSecurityCode's output, which is at most 25 bytes.
        byte[] tmpBuffer = new byte[128];
        int tmpAlignBuf_Size = 3;
        byte[] tmpAlignBuf = new byte[tmpAlignBuf_Size];
        // prnBaseMode fills exactly 14 bytes: two zero bytes, ESC !, GS B, ESC t and ESC R.
        int tmpBaseModeBuf_Size = 14;
        byte[] tmpBaseModeBuf = new byte[tmpBaseModeBuf_Size];
        int tmpTextSize_Size = 3;
        byte[] tmpTextSize = new byte[tmpTextSize_Size];
        int r = 0;
        int[] res = new int[]{r};
        int nSecurity;
        if (this.m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            this.MsgType = 2;
        }

        // Returns the number of prefix bytes written, 0 in page mode.
        nSecurity = this.MakeSecurityCode(tmpBuffer);
        res[0] = this.prnAlignMode(AlignmentMode, tmpAlignBuf);
        if (res[0] == 201) {
            if (this.m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                this.MsgType = 2;
            }
            return 201;
        }

        res[0] = this.prnBaseMode(TextFontMode, tmpBaseModeBuf);
        if (res[0] == 201) {
            if (this.m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                this.MsgType = 2;
            }
            return 201;
        }

        res[0] = this.prnTextSizeMode(TextSize, tmpTextSize);
        if (res[0] == 201) {
            if (this.m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                this.MsgType = 2;
            }
            return 201;
        }

        byte[] baEncodingData;
        try {
            String encodedString;
            // The bundled code page and windows charsets are chosen by exact name; any other name
            // goes to the platform charset lookup, and an unknown one lands in the
            // UnsupportedEncodingException handler.
            if (encoding_code.equals("Cp437")) {
                baEncodingData = szData.getBytes(new Cp437());
                encodedString = new String(baEncodingData, new Cp437());
            } else if (encoding_code.equals("Cp737")) {
                baEncodingData = szData.getBytes(new Cp737());
                encodedString = new String(baEncodingData, new Cp737());
            } else if (encoding_code.equals("Cp775")) {
                baEncodingData = szData.getBytes(new Cp775());
                encodedString = new String(baEncodingData, new Cp775());
            } else if (encoding_code.equals("Cp850")) {
                baEncodingData = szData.getBytes(new Cp850());
                encodedString = new String(baEncodingData, new Cp850());
            } else if (encoding_code.equals("Cp852")) {
                baEncodingData = szData.getBytes(new Cp852());
                encodedString = new String(baEncodingData, new Cp852());
            } else if (encoding_code.equals("Cp855")) {
                baEncodingData = szData.getBytes(new Cp855());
                encodedString = new String(baEncodingData, new Cp855());
            } else if (encoding_code.equals("Cp857")) {
                baEncodingData = szData.getBytes(new Cp857());
                encodedString = new String(baEncodingData, new Cp857());
            } else if (encoding_code.equals("Cp860")) {
                baEncodingData = szData.getBytes(new Cp860());
                encodedString = new String(baEncodingData, new Cp860());
            } else if (encoding_code.equals("Cp862")) {
                baEncodingData = szData.getBytes(new Cp862());
                encodedString = new String(baEncodingData, new Cp862());
            } else if (encoding_code.equals("Cp863")) {
                baEncodingData = szData.getBytes(new Cp863());
                encodedString = new String(baEncodingData, new Cp863());
            } else if (encoding_code.equals("Cp864")) {
                baEncodingData = szData.getBytes(new Cp864());
                encodedString = new String(baEncodingData, new Cp864());
            } else if (encoding_code.equals("Cp865")) {
                baEncodingData = szData.getBytes(new Cp865());
                encodedString = new String(baEncodingData, new Cp865());
            } else if (encoding_code.equals("Cp866")) {
                baEncodingData = szData.getBytes(new Cp866());
                encodedString = new String(baEncodingData, new Cp866());
            } else if (encoding_code.equals("windows-1251")) {
                baEncodingData = szData.getBytes(new Windows1251());
                encodedString = new String(baEncodingData, new Windows1251());
            } else if (encoding_code.equals("windows-1252")) {
                baEncodingData = szData.getBytes(new Windows1252());
                encodedString = new String(baEncodingData, new Windows1252());
            } else if (encoding_code.equals("windows-1253")) {
                baEncodingData = szData.getBytes(new Windows1253());
                encodedString = new String(baEncodingData, new Windows1253());
            } else if (encoding_code.equals("windows-1254")) {
                baEncodingData = szData.getBytes(new Windows1254());
                encodedString = new String(baEncodingData, new Windows1254());
            } else if (encoding_code.equals("windows-1255")) {
                baEncodingData = szData.getBytes(new Windows1255());
                encodedString = new String(baEncodingData, new Windows1255());
            } else if (encoding_code.equals("windows-1256")) {
                baEncodingData = szData.getBytes(new Windows1256());
                encodedString = new String(baEncodingData, new Windows1256());
            } else if (encoding_code.equals("windows-1257")) {
                baEncodingData = szData.getBytes(new Windows1257());
                encodedString = new String(baEncodingData, new Windows1257());
            } else if (encoding_code.equals("windows-1258")) {
                baEncodingData = szData.getBytes(new Windows1258());
                encodedString = new String(baEncodingData, new Windows1258());
            } else {
                baEncodingData = szData.getBytes(encoding_code);
                encodedString = new String(baEncodingData, encoding_code);
            }

            TextLog.log.write(TAG,"encodedString: " + encodedString);
        } catch (NullPointerException e) {
            // A null encoding_code lands here, and the text is then encoded with the platform
            // default charset.
            e.printStackTrace();
            baEncodingData = szData.getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unknown charset name also falls back to the platform default charset.
            baEncodingData = szData.getBytes();
        }

        // Size is the sum of the five parts plus one zero byte; a 19-byte prefix, 14, 3, 3 and 5
        // text bytes give 45.
        ByteBuffer buffer = ByteBuffer.allocate(nSecurity + tmpBaseModeBuf_Size + tmpAlignBuf_Size +
                tmpTextSize_Size + baEncodingData.length + 1);
        byte[] baWritebuf = buffer.array();

        int lIndex;
        for (lIndex = 0; lIndex < baWritebuf.length; ++lIndex) {
            baWritebuf[lIndex] = 0;
        }

        lIndex = 0;

        byte[] tmpBbBuf;
        for (tmpBbBuf = baWritebuf; lIndex < nSecurity; ++lIndex) {
            tmpBbBuf[lIndex] = tmpBuffer[lIndex];
        }

        for (lIndex = 0; lIndex < tmpBaseModeBuf_Size; ++lIndex) {
            tmpBbBuf[nSecurity + lIndex] = tmpBaseModeBuf[lIndex];
        }

        for (lIndex = 0; lIndex < tmpAlignBuf_Size; ++lIndex) {
            tmpBbBuf[nSecurity + tmpBaseModeBuf_Size + lIndex] = tmpAlignBuf[lIndex];
        }

        for (lIndex = 0; lIndex < tmpTextSize_Size; ++lIndex) {
            tmpBbBuf[nSecurity + tmpBaseModeBuf_Size + tmpAlignBuf_Size + lIndex] = tmpTextSize[lIndex];
        }

        for (lIndex = 0; lIndex < baEncodingData.length; ++lIndex) {
            tmpBbBuf[nSecurity + tmpBaseModeBuf_Size + tmpAlignBuf_Size + tmpTextSize_Size + lIndex] = baEncodingData[lIndex];
        }

        baWritebuf = tmpBbBuf;
        baWritebuf[baWritebuf.length - 1] = 0;

        // recvBytes is cleared before the write so a later query does not count bytes that arrived
        // before it.
        recievedState = true;
        this.recvBytes = 0;
        res[0] = this.write(buffer.array());
        buffer.clear();
        // Only 402 closes the link; another non-zero result is returned without teardown.
        if (res[0] == 402) {
            TextLog.log.write(TAG,"PrintText_write_ERROR");
            this.connectState = false;
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }

            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100L);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }

            TextLog.log.write(TAG, "PrintText_Unable to write; closed the socket and get out");
        }

        if (this.m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            this.MsgType = 2;
        }

        return res[0];
    }

    /**
     * Returns the first status code found, or an error code. The codes are 401 when reconnect
     * fails, 402 when a write fails and 403 when a reply times out. It runs two queries in
     * sequence, and adds a power query when Com_Mode is 1. After any failure the link is torn
     * down.
     */
    public int GetStatus() {
        TextLog.log.write(TAG,"GetStatus");
        // A failed reconnect returns 401 without querying; after a successful one a 50 ms pause
        // comes before the first query.
        if (!this.connectState) {
            int error_code = this.ReConnect();
            if (error_code != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    this.MsgType = 2;
                }
                TextLog.log.write(TAG,"GetStatus_Bluetooth reconnect fail");
                return 401;
            }

            SystemClock.sleep(50L);
        }

        // MsgType 0 makes the reader flag the first byte it receives as the whole reply.
        this.MsgType = 0;
        this.recvBytes = 0;
        int StatusCode = 0;
        int res2 = 0;
        recievedState = false;
        int nRepeat;
        int ret;
        if (this.logenable) {
            TextLog.log.write(TAG,"GetStatus_receivedState to false......: current vlaue" + recievedState);
        }

        try {
            TextLog.log.write(TAG,"GetStatus_write_DLE_02");
            // A 402 from write closes the link and is returned through the local throw; other
            // write results fall through to the wait.
            res2 = this.write(czESC02);
            if (res2 == 402) {
                TextLog.log.write(TAG,"GetStatus_write_ERROR");
                recievedState = true;
                if (this.m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                this.connectState = false;
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }

                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100L);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }

                TextLog.log.write(TAG,"GetStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }
        } catch (Exception e) {
            TextLog.log.write(TAG, e.toString());
            return res2;
        }

        try {
            nRepeat = 0;

            // Polls 31 times 100 ms apart, about 3 s, for the first reply.
            while (true) {
                if (nRepeat > 30) {
                    res2 = 403;
                    break;
                }

                if (this.logenable) {
                    TextLog.log.write(TAG,"GetStatus :  recvBuffer[0]:" + this.recvBuffer[0] + "length :" + this.recvBytes + "receivedStatus " + recievedState);
                }

                if (!recievedState) {
                    TextLog.log.write(TAG,"GetStatus_readBuffer check repeat :" + nRepeat);
                    SystemClock.sleep(100L);
                    ++nRepeat;
                    continue;
                }

                res2 = 0;
                // Bit 2 of the reply gives 601; otherwise bit 6 gives 606. For example 0x44 yields
                // 601 only.
                ret = this.recvBuffer[0] & 4;
                if (ret == 4) {
                    StatusCode = StatusCode | 601;
                } else {
                    ret = this.recvBuffer[0] & 64;
                    if (ret == 64) {
                        StatusCode |= 606;
                    } else {
                        TextLog.log.write(TAG,"GetStatus_paper sensor ok");
                    }
                }
                break;
            }

            try {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                // res2 is non-zero here only after the timeout; the link is closed and 403
                // returned.
                if (res2 != 0) {
                    TextLog.log.write(TAG,"GetStatus_Unable to read; close the socket and get out");
                    this.connectState = false;
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }

                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100L);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }

                    TextLog.log.write(TAG,"GetStatus_Unable to read; closed the socket and get out");
                    throw new Exception();
                }

                // Second query, again with MsgType 0 so the first byte back completes it.
                this.MsgType = 0;
                this.recvBytes = 0;
                recievedState = false;
                TextLog.log.write(TAG,"GetStatus_write_DLE_04");
                res2 = this.write(czESC04);
            } catch (Exception e) {
                TextLog.log.write(TAG, e.toString());
                return res2;
            }

            // Any non-zero write result for the second query, not just 402, closes the link.
            if (res2 != 0) {
                try {
                    TextLog.log.write(TAG,"GetStatus_write_ERROR");
                    recievedState = true;
                    if (this.m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    this.connectState = false;
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }

                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100L);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }

                    TextLog.log.write(TAG,"GetStatus_Unable to write; closed the socket and get out");
                    throw new Exception();
                } catch (Exception e) {
                    TextLog.log.write(TAG, e.toString());
                    return res2;
                }
            }

            nRepeat = 0;

            while (true) {
                if (nRepeat > 30) {
                    res2 = 403;
                    break;
                }

                if (!recievedState) {
                    SystemClock.sleep(100L);
                    TextLog.log.write(TAG,"GetStatus_readBuffer check repeat :" + nRepeat);
                    ++nRepeat;
                    continue;
                }

                // offline bits of the DLE EOT 4 reply
                int bOfflineState = this.recvBuffer[0] & 96;
                // Only both bits 5 and 6 (0x60) count, and a 601 or 606 found by the first query
                // takes precedence over 602.
                if (bOfflineState == 96) {
                    if (this.m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    StatusCode = StatusCode != 0 ? StatusCode : 602;
                }
                res2 = 0;
                break;
            }

            if (res2 != 0) {
                try {
                    TextLog.log.write(TAG,"GetStatus_Unable to read; close the socket and get out");
                    this.connectState = false;
                    if (this.m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }

                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100L);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }

                    TextLog.log.write(TAG,"GetStatus_Unable to read; closed the socket and get out");
                    throw new Exception();
                } catch (Exception e) {
                    TextLog.log.write(TAG, e.toString());
                    return res2;
                }
            }

            // The power query only runs over Bluetooth, so over TCP or USB 603 is never produced.
            if (this.Com_Mode == Com_BlueTooth) {
                try {
                    res2 = this.GetPowerStatus();
                } catch (Exception e) {
                    TextLog.log.write(TAG, e.toString());
                    return res2;
                }

                // Only 704 from the power query gives 603, when no other status was found. Other
                // results, including errors, leave StatusCode unchanged.
                if (res2 == 704 && StatusCode == 0) {
                    if (this.m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    StatusCode = 603;
                }
            }
        } catch (Exception e) {
            TextLog.log.write(TAG, e.toString());
            return 403;
        }

        // Status calls over TCP close the socket unless keep-alive is set.
        if (this.Com_Mode == Com_WiFi_TCP) {
            if (!this.mKeepConnection) {
                this.Disconnect(0);
            }
        }

        return StatusCode;
    }

    /**
     * Returns 700–704 for the power level reply, 606 for an unknown level, 103 for models other
     * than the four SPP_ IDs, 401 or 402 on link failure, and 403 for a bad or missing reply. The
     * reply must be exactly 4 bytes: 0x37, 0x45, a digit and 0x00, so digit '2' gives 702.
     */
    public int GetPowerStatus() {
        TextLog.log.write(TAG,"GetPowerStatus");
        if (!this.connectState) {
            int error_code = this.ReConnect();
            if (error_code != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                TextLog.log.write(TAG,"GetPowerStatus_Bluetooth reconnect fail");
                return 401;
            }

            SystemClock.sleep(50L);
        }

        // GetPrinterModel may send its own query on first use, so it runs before MsgType is set
        // for the power query.
        int result = this.GetPrinterModel();
        if (result != SPP_R200 && result != SPP_R300 && result != SPP_R200II && result != SPP_R400) {
            if (this.Com_Mode == Com_WiFi_TCP) {
                if (!this.mKeepConnection) {
                    this.Disconnect(0);
                }
            }
            return 103;
        }

        int res = 0;
        try {
            this.MsgType = 1;
            this.recvBytes = 0;
            // Cleared before the write, so a quick reply is not missed.
            recievedState = false;
            res = this.write(GetCmdPower);
            if (res == 402) {
                TextLog.log.write(TAG,"GetPowerStatus_write_ERROR");
                recievedState = true;
                if (this.m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                this.connectState = false;
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }

                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100L);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }

                TextLog.log.write(TAG,"GetPowerStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }

            int nRepeat = 0;

            // Waits up to 101 polls of 100 ms, about 10 s. If the loop ends without a valid reply,
            // res is 403.
            while (nRepeat <= 100) {
                if (!recievedState || this.recvBytes != 4) {
                    SystemClock.sleep(100L);
                    ++nRepeat;
                    continue;
                }

                // A 4-byte reply with any other header gives 403, which closes the link below.
                if (this.recvBuffer[0] == 55 && this.recvBuffer[1] == 69 && this.recvBuffer[3] == 0) {
                    switch(this.recvBuffer[2]) {
                        case '0':
                            res = 700;
                            break;
                        case '1':
                            res = 701;
                            break;
                        case '2':
                            res = 702;
                            break;
                        case '3':
                            res = 703;
                            break;
                        case '4':
                            res = 704;
                            break;
                        default:
                            res = 606;
                    }
                } else {
                    res = 403;
                }
                break;
            }
            if (nRepeat > 100)
                res = 403;

            // recvBytes is reset so the next query starts counting from zero.
            this.recvBytes = 0;
            if (this.m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                this.MsgType = 2;
            }

            // A malformed reply or a timeout tears down the link.
            if (res == 403) {
                this.connectState = false;
                recievedState = true;
                TextLog.log.write(TAG,"GetPowerStatusUnable to read; close the socket and get out");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }

                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100L);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }

                TextLog.log.write(TAG,"GetPowerStatusUnable to read; closed the socket and get out");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG,e.toString());
        }

        if (this.Com_Mode == Com_WiFi_TCP) {
            if (!this.mKeepConnection) {
                this.Disconnect(0);
            }
        }

        return res;
    }

	/**
	 * Stores cCodePage for the ESC t command and maps it to a Java charset for PrintText. Accepted
	 * values with no mapping (1, 19, 23, 27, 31, 34, 35, 38, 39 and 255) keep the previous
	 * mstrEncoding. An out-of-range value resets the stored page to 0, leaves mstrEncoding as it
	 * was and returns 201.
	 */
	public int SetCharacterSet(int cCodePage)
	{

		TextLog.log.write(TAG,"SetCharacterSet");
		if(((cCodePage >= 0) && (cCodePage <= 5)) 
				|| ((cCodePage >= 16) && (cCodePage <= 19)) 
				|| ((cCodePage >= 21) && (cCodePage <= 31)) 
				|| ((cCodePage >= 33) && (cCodePage <= 41)) 
				|| (cCodePage == 255))
		{
	        // Set Code Page
			m_cCodePage = cCodePage;
	        // Page 0 maps to Cp437, the same as getEncoding's fallback.
	        if( cCodePage != 0 )
	        {
	        	switch( cCodePage ){
	        	case 2:
		        	mstrEncoding = "Cp850";
	        		break;
	        	case 3:
		        	mstrEncoding = "Cp860";
	        		break;
	        	case 4:
		        	mstrEncoding = "Cp863";
	        		break;	        	
	        	case 5:
		        	mstrEncoding = "Cp865";
	        		break;
	        	case 16:
		        	mstrEncoding = "windows-1252";
	        		break;		        		
	        	case 17:
		        	mstrEncoding = "Cp866";
	        		break;
	        	case 18:
		        	mstrEncoding = "Cp852";
	        		break;		        		
	        	case 24:
		        	mstrEncoding = "windows-1253";
	        		break;		        	
	        	case 25:
		        	mstrEncoding = "windows-1254";
	        		break;	
	        	case 26:
		        	mstrEncoding = "windows-1257";
	        		break;		        		
	        	case 28:
		        	mstrEncoding = "windows-1251";
	        		break;		        		
	        	case 29:
		        	mstrEncoding = "Cp737";
	        		break;
	        	case 30:
		        	mstrEncoding = "Cp775";
	        		break;	 
	        	case 33:
		        	mstrEncoding = "windows-1255";
	        		break;
	        	case 21:
		        	mstrEncoding = "Cp862";
	        		break;	 
	        	case 22:
		        	mstrEncoding = "Cp864";
	        		break;	 		        		
	        	case 36:
		        	mstrEncoding = "Cp855";
	        		break;	 
	        	case 37:
		        	mstrEncoding = "Cp857";
	        		break;	 		        		
	        	case 40:
		        	mstrEncoding = "windows-1256";
	        		break;	 
	        	case 41:
		        	mstrEncoding = "windows-1258";
	        		break;	 		        		
	        	default:
	        		break;
	        	}
	        }
	        else
	        {
	        	mstrEncoding = "Cp437";
	        }

	        return 0;
		}
		else
		{
			m_cCodePage = 0x00;	        
	        return 201;
		}
	}

	public int CheckSetCharacterSet()
	{

		TextLog.log.write(TAG,"CheckSetCharacterSet");
		return m_cCodePage;
	}	
	
	/**
	 * Stores the value sent in the ESC R command that prnBaseMode adds to each PrintText frame;
	 * out-of-range input resets it to 0 and returns 201.
	 */
	public int SetInterCharacterSet(int cInterCharSet)
	{

		TextLog.log.write(TAG,"SetInterCharacterSet");
		if((cInterCharSet >= 0) && (cInterCharSet <= 13))
		{
	        // Set International Character Set.
			m_cInterCharSet = cInterCharSet;
	        return 0;
		}
		else
		{
			m_cInterCharSet = 0x00;
	        return 201;
		}
	}
	
	public int CheckSetInterCharacterSet()
	{

		TextLog.log.write(TAG,"CheckSetCharacterSet");
		return m_cInterCharSet;
	}	
	
	
	/**
	 * Prints text containing ESC | escape sequences: ptrPrintEscText expands it into
	 * globaliOutBuffer, and the used part is copied and written in one call. A fresh 999-byte
	 * buffer is allocated on each call and grows as needed.
	 */
	public int PrintEscText(byte[] printData) 
	{
		int[] nReturn = new int[1];
		nReturn[0] =0;
		
	
		TextLog.log.write(TAG,"PrintEscText");
		if(StatusCheck!=0)
		{
			TextLog.log.write(TAG,"PrintEscText_Printer status fail : " );
			return StatusCheck;	
		}
		if( !connectState )
		{
			if(ReConnect()!=0)
			{
				if( m_lState==BXL_STS_MSRMODE)
				{
		        	recievedState=false;
		        	MsgType=2;
				}
				return 401;
			}
		}
		if( m_lState==BXL_STS_MSRMODE)
	  	{
	   		recievedState=false;
	   		MsgType=2;
	  	}
		nReturn[0]=0;
		TextLog.log.write(TAG,"PrintEscText_Step0 : ");
		if(0 == nReturn[0])
		{
			// Any buffer left from an earlier call is dropped before a new one is made.
			if(null != globaliOutBuffer_ByteBuffer)
			{
				globaliOutBuffer_ByteBuffer.clear();
				globaliOutBuffer_ByteBuffer = null;
			}
			if(null != globaliOutBuffer_iOutBuffer)
			{
				globaliOutBuffer_iOutBuffer = null;
				globaliOutBuffer_MaxLength = 0;
				globaliOutBuffer_Size = 0;
			}

			globaliOutBuffer_ByteBuffer = ByteBuffer.allocate( 999 );
			globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
			globaliOutBuffer_MaxLength = 999;
			globaliOutBuffer_Size = 0;
			
			for(int i=0; i < globaliOutBuffer_iOutBuffer.length; i++)
			{
				globaliOutBuffer_iOutBuffer[i] = 0;
			}
			
			TextLog.log.write(TAG,"PrintEscText_Step1 : ");
			// ptrPrintEscText does not use the length; it stops at the first zero byte, including
			// the one it appends after printData.
			nReturn[0] = ptrPrintEscText(printData, printData.length);
			TextLog.log.write(TAG,"PrintEscText_Step2 : ");
			try{
				if(0 != nReturn[0])
		    	{
					if( m_lState==BXL_STS_MSRMODE)
				  	{
				   		recievedState=false;
				   		MsgType=2;
				  	}
					throw new Exception();
		    	}
	
				// Only the used globaliOutBuffer_Size bytes are sent, not the whole grown array.
				byte[] strData = ByteBuffer.allocate(globaliOutBuffer_Size).array();
				for(int i=0; i < strData.length; i++)
				{
					strData[i] = globaliOutBuffer_iOutBuffer[i];
				}
	
				nReturn[0] = 0;
				
				recievedState=true;
				recvBytes=0;
	    	      	  // Send data to Printer
				nReturn[0] = write(strData);
				// 'write()' method will return (402 : unable to connect).
		        if(nReturn[0] == 402) {
		            // write() has detected a disconnection
		            connectState = false;
		            TextLog.log.write(TAG,"PrintEscText_write_ERROR");
		            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

		            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
		            TextLog.log.write(TAG,"GetStatus_Unable to write; closed the socket and get out");

		        }
				recievedState=true;
				if( m_lState==BXL_STS_MSRMODE)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
			} catch (Exception e) {
				e.printStackTrace();
				TextLog.log.write(TAG,e.toString());
			}
		}		
		
		if (Com_Mode==Com_WiFi_TCP && !mKeepConnection)
		{
			Disconnect(0);
		}
		

		
		return nReturn[0];
	}    
	
	/**
	 * Builds an ESC a alignment command plus a symbology command from bcMake1st for linear codes
	 * or bcMake2st for 2D codes, after MakeSecurityCode's prefix, and writes it. Validation
	 * failures return the builder's code and an alignment outside 0–2 returns 201. Any non-zero
	 * write result closes the link.
	 */
	public int PrintBarcode(byte[] barcode, int barcodeLength, int symbology, int width, int height, 
    		int alignment, int HRIFontType) 
   {
	   	int nReturn=0;	
   		byte[] sCode = new byte[128];
		byte[] bResult = new byte[1024];
		byte[] strLength = new byte[3];
		strLength[0]=0x1B;
		strLength[1]=0x61;
		int ncLen=0;
		int[] pnResultBytes = new int[1];
		pnResultBytes[0]=0;
		TextLog.log.write(TAG,"PrintBarcode");
		if(StatusCheck!=0)
		{
			TextLog.log.write(TAG,"PrintBarcode_Printer status fail : " );
			return StatusCheck;	
		}
		if( !connectState )
		{
			if(ReConnect()!=0)
			{
				if( m_lState==BXL_STS_MSRMODE)
				{
		        	recievedState=false;
		        	MsgType=2;
				}
				return 401;
			}
		}
		if( m_lState==BXL_STS_MSRMODE)
	  	{
	   		recievedState=false;
	   		MsgType=2;
	  	}		
		for(int i=0; i < sCode.length; i++)
		{
			sCode[i] = 0;
		}	
		for(int i=0; i < bResult.length; i++)
		{
			bResult[i] = 0;
		}	
			// The prefix comes first in the frame, so its length ncLen is the offset for what
			// follows.
			ncLen=MakeSecurityCode(sCode);			
			switch(symbology){
			case 200:
			case 202:
			case 203:
			case 204:
			case 205:
			case 206:
			case 207:
				 // Arguments are positional: width and height arrive in bcMake2st as uiLeft and
				 // uiScale, and alignment as uiHri.
				 nReturn = bcMake2st(barcode , barcodeLength, symbology, width, height, alignment, HRIFontType, bResult, pnResultBytes);
				 break;
			default:
				// In bcMake1st width lands in uiHeight, checked as 1–255, and height in uiLeft,
				// checked as 1–6.
				nReturn = bcMake1st(barcode , barcodeLength, symbology, width, height, alignment, HRIFontType, bResult, pnResultBytes);
				break;
			}
		
		try{
			if(0 != nReturn)
	    	{
				if( m_lState==BXL_STS_MSRMODE)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
				throw new Exception();
	    	}
			// This alignment command goes in front of the builder output, which for bcMake1st
			// already carries its own ESC a.
			switch(alignment)
			{
			case 0:
				strLength[2]=0x00;
				break;
			case 1:
				strLength[2]=0x01;
				break;
			case 2:
				strLength[2]=0x02;
				break;
			default:
				if( m_lState==BXL_STS_MSRMODE)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
				nReturn = 201;
				throw new Exception();
			}
			// Frame size is prefix plus 3 alignment bytes plus builder output; a 12-digit code 101
			// with a 20-byte prefix gives 20 + 3 + 33 = 56.
			int sizeOfBuff = pnResultBytes[0] + ncLen+strLength.length;

			byte[] strData = ByteBuffer.allocate(sizeOfBuff).array();
			for(int i=0; i < ncLen; i++)
			{
				strData[i] = sCode[i];
			}
			for(int j=0; j < strLength.length; j++)
			{
				strData[j+ncLen] = strLength[j];
			}
			
			for(int k=0; k < pnResultBytes[0]; k++)
			{
				strData[k+ncLen+strLength.length] = bResult[k];
			}
				recievedState=true;
				recvBytes=0;
				nReturn = write(strData);
				// any non-zero result from 'write()' is treated as a lost connection
		        if(nReturn != 0) {
		            connectState = false;
		            TextLog.log.write(TAG,"PrintBarcode_write_ERROR");
		            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

		            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
		            TextLog.log.write(TAG,"PrintBarcode_Unable to write; closed the socket and get out");

		        }
		        if( m_lState==BXL_STS_MSRMODE)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
		}catch(Exception e)
		{
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
		}
		if (Com_Mode==Com_WiFi_TCP && !mKeepConnection)
		{
			Disconnect(0);
		}
		return nReturn;

    }  	
   


	/**
	 * Downloads url with HttpURLConnection into a file named after the last path segment of url
	 * under tempPath, replacing any existing file, then prints it through PrintImage. Any error
	 * during the download returns 501 and nothing is printed.
	 */
	public int PrintDownloadedImage(String url, String tempPath, int width, int alignment, int level)
	{
		int pos = url.lastIndexOf('/');
		String saveName = url.substring(pos+1);
		
		if( tempPath.lastIndexOf('/') != tempPath.length() )
		{
			tempPath = tempPath + "/" + saveName;
		}else
			tempPath = tempPath + saveName;

		// Copy Data To Local File
		// if exist, Delete file
		File localFile = new File(tempPath);
		if(localFile.exists()){
			localFile.delete();
		}
		       
	      try {
				localFile.createNewFile();
		        URL srcUrl = new URL(url);       
		        HttpURLConnection httpConnection = (HttpURLConnection)srcUrl.openConnection();
		        
		        byte[] readBuffer = new byte[8192];

		        BufferedInputStream bis = new BufferedInputStream(httpConnection.getInputStream(), readBuffer.length);
		        FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
		         
		        int bufferLength = 0;
		        // Copies in 8 KB reads until read returns 0 or -1.
		        while(( bufferLength = bis.read(readBuffer)) > 0){
		              fileOutputStream.write(readBuffer, 0, bufferLength);
		        }

		        bis.close();
		        fileOutputStream.close();
		        httpConnection.disconnect();
	      } catch (Exception e) {
	    	  e.printStackTrace();		  
	    	  TextLog.log.write("TAG", "Create Image file fail");
	    	  return 501;
	      }
		  
	      // print file
	      return PrintImage(tempPath, width, alignment, level); 	
	}
	
	
	/**
	 * Public entry that passes its arguments unchanged to printImage2.
	 */
	public int PrintImage(String pszImgPath, int width, int alignment, int level)
	{
		int nReturn = 0;
		nReturn = printImage2(pszImgPath, width, alignment, level);
		
		return nReturn;
		
	}
	/**
	 * Decodes an image file as RGB_565, converts it to printer bits at the target width through
	 * BxlBitmap and sends it. The four SRP_ models get a run-length encoded stream from
	 * ImageProcessor; other models get alignment, a GS v 0 raster header and the raw bits in three
	 * writes. A bad width or alignment or an undecodable file returns 201.
	 */
	public int printImage2(String pszImgPath, int width, int nAlignment,
			int nLevel) {

		byte[] alignmentCMD = new byte[3];
		alignmentCMD[0] = 0x1B;
		alignmentCMD[1] = 0x61;
		byte[] imagePrintCMD = new byte[8];
		byte[] bitImageData = null;
		int nReturn = 0;

		if( !connectState )
		{
			if(ReConnect()!=0)
			{
				if( m_lState==BXL_STS_MSRMODE)
				{
		        	recievedState=false;
		        	MsgType=2;
				}
				return 401;
			}
		}
		
		TextLog.log.write(TAG,"* printImage: " + pszImgPath + ", width = " + width + ", alignment = " + nAlignment + ", level = " + nLevel);
		TextLog.log.write(TAG,"PrintImage_ExternalStorageDirectory "+String.valueOf( Environment.getExternalStorageDirectory().getAbsolutePath()));
		TextLog.log.write(TAG,"PrintImage_ExternalStorageState "+String.valueOf( Environment.getExternalStorageState()));
		try{
			// Accepted widths are -1, -2 or any positive value, and alignment must be 0 to 2;
			// nLevel is passed on without a range check.
			if( !(width == -1 || width == -2 ) && !(1 <= width) || nAlignment < 0 || nAlignment > 2 )
			{
				TextLog.log.write(TAG,"PrintImage_Width(or Alignment or Level)\' value Error");
				nReturn = 201;
				throw new Exception();
			}
			// RGB_565 at full size, without subsampling.
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options(); 
			bmpFactoryOptions.inJustDecodeBounds = false;
			bmpFactoryOptions.inSampleSize = 1;
			bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Bitmap currentImage = null;
			currentImage = BitmapFactory.decodeFile(pszImgPath, bmpFactoryOptions);
			
			int WidthLimit=0;
			if (null != currentImage) {

				TextLog.log.write(TAG, "currentImage "+currentImage.getConfig());
				int printerModel = GetPrinterModel();
				// maximum printable width in dots for each printer model
				switch( printerModel )
				{
					case SPP_R300:
					case SRP_F312:
					case SRP_352:
						WidthLimit =  SPP_R300_MAX_WIDTH;
						break;
					case SRP_F310:
					case SRP_350:
						WidthLimit =  SRP_F310_MAX_WIDTH;
						break;
					case SPP_R400:
						WidthLimit =  SPP_R400_MAX_WIDTH;
						break;
					default:
						WidthLimit =  SPP_R200_MAX_WIDTH;
						break;
				}

				// -1, or anything wider than the model allows, becomes the model width; 1000 on a
				// 576-dot model prints at 576.
				if( (width == -1) || ( width > WidthLimit) )
					width = WidthLimit;

				int imageWidth = currentImage.getWidth();
				TextLog.log.write(TAG, "IMAGE: " + imageWidth + " " + currentImage.getHeight());
				TextLog.log.write(TAG, "LEVEL: " + nLevel);
				
				// -2 keeps the image's own width capped at the model width; when they are equal
				// both tests hold and give the same value.
				if( (width == -2) && (imageWidth >= WidthLimit) ){
					width = WidthLimit;
				}
				if( (width == -2) && (imageWidth <= WidthLimit) ){
					width = imageWidth;
				}

								bitImageData = BxlBitmap.bitmap2printerData(currentImage, width, nLevel);

				// Height is taken for the width actually used, so it matches the rows in
				// bitImageData.
				int imageHeight = BxlBitmap.getBitmapHeight(currentImage, width);

				currentImage.recycle();
			
				if( printerModel == SRP_F310 || printerModel == SRP_F312 || printerModel == SRP_350 || printerModel == SRP_352 ){

					byte[] bitImageDataRLE = new byte[ImageProcessor.runLengthBufferSize(bitImageData.length, imageHeight)];
					int nSize =0;
					
					int rleWidth;
					// Bytes per row rounded up; a 500-dot width gives 63.
					if ((width % 8) == 0) {
						rleWidth = (width / 8);
					} else {
						rleWidth = (width / 8) + 1;
					}
				nSize=ImageProcessor.runLengthEncoding( bitImageData, rleWidth,
						imageHeight, bitImageDataRLE );
				nReturn = nSize;
				
				byte[] bitImageDataRLECopy = new byte[nSize];
				for(int j=0; j<nSize; j++){
					bitImageDataRLECopy[j] = bitImageDataRLE[j];
				}

				// Nothing is sent when encoding produced no bytes; nReturn then keeps nSize.
				if( nSize > 0) {
					alignmentCMD[2] = (byte) nAlignment;							
					nReturn = write(alignmentCMD);
					  nReturn = write(bitImageDataRLECopy);
				        if(nReturn == 402) {
				            // write() has detected a disconnection
				            connectState = false;
				            TextLog.log.write("BXLBITMAP","PrintImage_write_ERROR");
				            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

				            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
				        }
				}
				// the RLE path finishes through the exception handler, without the busy-state update
				throw new Exception();
			
			} else {
				int alignLength = BxlBitmap.bytesOfWidth(width);

				imagePrintCMD[0] = 0x1D;
				imagePrintCMD[1] = 0x76;
				imagePrintCMD[2] = 0x30;

				// Width in bytes and height in rows go low byte first; 72 bytes and 300 rows give
				// 72, 0, 44, 1.
				imagePrintCMD[4] = (byte) (alignLength % 256);
				imagePrintCMD[5] = (byte) (alignLength / 256);

				imagePrintCMD[6] = (byte) (imageHeight % 256);
				imagePrintCMD[7] = (byte) (imageHeight / 256);

				alignmentCMD[2] = (byte) nAlignment;
				
				// send alignment, raster header and image data in turn
                	for(int i=0; i<3; i++)
                	{
                	  // The loop stops at the first 402 so later parts are not sent over a closed
                	  // link.
                	  if (i == 0)
  			            nReturn = write(alignmentCMD);
                	  else if (i == 1)
  			            nReturn = write(imagePrintCMD);
                	  else
  			            nReturn = write(bitImageData);
        			        if(nReturn == 402) {
        			            // write() has detected a disconnection
        			            connectState = false;
        			            TextLog.log.write("BXLBITMAP","PrintImage_write_ERROR");
        			            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

        			            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
        			            TextLog.log.write("BXLBITMAP","PrintImage_Unable to write; closed the socket and get out");
        			            break;
        			        }
                	}
			
			}
			} else {
				TextLog.log.write(TAG, "error: can not decode " + pszImgPath);
				nReturn = 201;
				throw new Exception();
			}
			// The raster path ends here; the RLE path leaves through the exception handler
			// instead.
			if( m_lState==BXL_STS_MSRMODE)
		  	{
		   		recievedState=false;
		   		MsgType=2;
		  	}			
		} catch (Exception e) {
			e.printStackTrace();	
			TextLog.log.write(TAG, e.toString());				
		}
		if (Com_Mode==Com_WiFi_TCP && !mKeepConnection)
		{
			Disconnect(0);
		}
		return nReturn;
	}


    /**
     * Sends the fixed Auto_Calibration command, only on the four SPP_ models; any other model
     * returns 103, closing a TCP link without keep-alive first.
     */
    public int AutoCalibration() {
        int error = 0;
        byte[] auto_Cut =Auto_Calibration;
        int model=103;

        TextLog.log.write(TAG, "AutoCalibration");

        if (StatusCheck != 0) {
            TextLog.log.write(TAG, "AutoCalibration_Printer status fail : " );
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        // Unsupported models are refused before the MSR re-arm below.
        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {
        } else {
            error = 103;
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        //set and send written stream
        error = 0;
        // The command is copied into a fresh buffer before the write.
        ByteBuffer bb = ByteBuffer.allocate((auto_Cut.length));
        byte[] byteArray = bb.array();
        for(int i=0; i<byteArray.length; i++){
            byteArray[i] = auto_Cut[i];
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.write(TAG, "AutoCalibration_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.write(TAG, "AutoCalibration_Unable to write; closed the socket and get out");
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Sends Receipt_Mode when receipt is true, otherwise Label_Mode; both are 3 bytes, so the
     * buffer sized from Receipt_Mode fits either. Only the four SPP_ models are accepted.
     */
    public int ChangeMode(boolean receipt) {
        int error = 0;
        byte[] auto_Cut = Receipt_Mode;
        int model=103;

        TextLog.log.write(TAG, "AutoCalibration");

        if (StatusCheck != 0) {
            TextLog.log.write(TAG, "ChangeMode_Printer status fail : " );
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {
        } else {
            error = 103;
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        //set and send written stream
        error = 0;
        ByteBuffer bb = ByteBuffer.allocate((auto_Cut.length));
        byte[] byteArray = bb.array();

        if (receipt) {
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = auto_Cut[i];
            }
        }
        else {
            auto_Cut = Label_Mode;
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = auto_Cut[i];
            }
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.write(TAG, "ChangeMode_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.write(TAG, "ChangeMode_Unable to write; closed the socket and get out");
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Sends nline LF bytes in one write. nline 0 sends an empty buffer, and a negative value makes
     * ByteBuffer.allocate throw IllegalArgumentException, which is not caught here.
     */
    public int LineFeed(int nline) {
        int error = 0;
        byte[] auto_Cut = ESC_LF;

        TextLog.log.write(TAG, "LineFeed");

        if (StatusCheck != 0) {
            TextLog.log.write(TAG, "LineFeed_Printer status fail : " );
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        //set and send written stream
        error = 0;
        // One LF byte per line, so 5 lines send five 0x0A bytes.
        ByteBuffer bb = ByteBuffer.allocate(auto_Cut.length * nline );
        byte[] byteArray = bb.array();
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte)0;
        }

        for(int i=0; i<byteArray.length; i++){
            byteArray[i] = auto_Cut[0];
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.write(TAG, "LineFeed_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.write(TAG, "LineFeed_Unable to write; closed the socket and get out");
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Same feed, but on the four SRP_ models pause adds the two-byte command that CutPartially
     * also sends. Here the status check runs after the reconnect, and its failure is returned
     * through the catch.
     */
    public int LineFeed(int nline, boolean pause) {
        int error = 0;
        byte[] auto_Cut = ESC_LF;
        int model;

        TextLog.log.write(TAG, "LineFeed");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                return 401;
            }
        }

        try {

            if (StatusCheck != 0) {
                TextLog.log.write(TAG, "LineFeed_Printer status fail : " );
                error = StatusCheck;
                throw new Exception();
            }

            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType=2;
            }

            //set and send written stream
            ByteBuffer bb = ByteBuffer.allocate(auto_Cut.length * nline );
            // Fills the buffer with LF through put, so nline 3 sends three bytes.
            for(int c=0;c<bb.capacity();c++){
                bb.put(auto_Cut[0]);
            }

            recievedState = true;
            recvBytes = 0;
            error=write(bb.array());
            bb.clear();

            // Link teardown on error is limited to these four models; for others a failed feed
            // only returns its code.
            model = GetPrinterModel();
            if (model == SRP_F310 || model == SRP_F312 || model == SRP_350 || model == SRP_352) {
                if (error == 0) {
                    if (pause) {
                        byte[] cmd = {0x1B, 0x69};
                        recvBytes = 0;
                        error = write(cmd);
                    }
                }

                if(error != 0) {
                    connectState = false;

                    TextLog.log.write(TAG, "LineFeed_write_ERROR");

                    if(mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if(mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }

                    TextLog.log.write(TAG, "LineFeed_Unable to write; closed the socket and get out");
                }
            }

            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType=2;
            }
        }  catch (Exception e) {
            // overall method exception
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Sends nline form-feed bytes in one write, for the four SPP_ models only.
     */
    public int FormFeed(int nline) {
        int error = 0;
        byte[] auto_Cut = ESC_FF;
        int model;

        TextLog.log.write(TAG, "LineFeed");

        if (StatusCheck != 0) {
            TextLog.log.write(TAG, "FormFeed_Printer status fail : " + error);
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        // Model check comes after the MSR re-arm, unlike AutoCalibration.
        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {
        } else {
            error = 103;
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        //set and send written stream
        error = 0;
        ByteBuffer bb = ByteBuffer.allocate(auto_Cut.length * nline );
        byte[] byteArray = bb.array();
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte)0;
        }

        for(int i=0; i<byteArray.length; i++){
            byteArray[i] = auto_Cut[0];
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.write(TAG, "FormFeed_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.write(TAG, "FormFeed_Unable to write; closed the socket and get out");
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Starts a magnetic-card session: keeps the TCP link, checks the model and read mode, then
     * sets m_lState to MSRMODE and MsgType 2 so ConnectedThread parses swipes into the track
     * buffers. After a 1 s pause it zeroes every receive and track buffer. Nothing is written to
     * the printer, and it returns 103 while an IC session is active.
     */
    public int MsrReady() {
        int error;
        int model = 103;

        TextLog.log.write(TAG, "MsrReady");

        // Keep-alive is turned on first, so TCP stays open for the swipes that follow.
        mKeepConnection = true;
        if ( !connectState  ) {
            if (ReConnect() != 0) {
                TextLog.log.write(TAG, "MsrGetData_Bluetooth reconnect fail");
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                return 401;
            }
            SystemClock.sleep(50);
        }
        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {
        } else {
            error = 103;
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        if(iMsrReadMode == 8)
            return 103;

        if(m_lState == BXL_STS_ICMODE)
            return 103;

        // Any read mode other than 1 to 7 is refused.
        if((iMsrReadMode == 1) || (iMsrReadMode == 2) || (iMsrReadMode == 3) ||
                (iMsrReadMode == 4) || (iMsrReadMode == 5) || (iMsrReadMode == 6)||(iMsrReadMode == 7))
        {
        }
        else
        {
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType=2;
            }
            return 103;
        }

        // From here on the reader passes complete frames to ptrmsrGetDataReceiveData instead of
        // flagging a reply.
        m_lState = BXL_STS_MSRMODE;
        MsgType=2;
        recievedState = false;
        recvBytes = 0;

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            TextLog.log.write(TAG, e.toString());
        }

        //Receive buffer clear
        for (int i = 0; i < recvBuffer.length; i++) {
            // The buffers are zeroed only after the pause, so stale track data from before the
            // session is gone when the first swipe is parsed.
            recvBuffer[i] = (byte)0;
        }
        for (int i = 0; i < recvBuffer2.length; i++) {
            recvBuffer2[i] = (byte)0;
        }

        for (int i = 0; i < MsrTrack1.length; i++) {
            MsrTrack1[i] = (byte)0;
        }
        for (int i = 0; i < MsrTrack2.length; i++) {
            MsrTrack2[i] = (byte)0;
        }
        for (int i = 0; i < MsrTrack3.length; i++) {
            MsrTrack3[i] = (byte)0;
        }


        // Clearing the flags means MsrTrack1 to MsrTrack3 return null until a new swipe is parsed.
        MsrTrack1_Status = 0;
        MsrTrack2_Status = 0;
        MsrTrack3_Status = 0;


        return 0;
    }

    /**
     * Asks the printer for all three tracks with MSR_TRACK123_READERMODE_COMMAND. The data arrive
     * asynchronously and are parsed by the reader; callers fetch them later through MsrTrack1 to
     * MsrTrack3.
     */
    public int MsrGetData() {
        int error = 0;
        int model = 103;

        TextLog.log.write(TAG, "msrGetData");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                TextLog.log.write(TAG, "MsrGetData_Bluetooth reconnect fail");
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }
                return 401;
            }
            SystemClock.sleep(50);
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {

        } else {
            error = 103;
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }

            return error;
        }

        try{
            TextLog.log.write(TAG, "msrGetData");

            // In read mode 1 an active MSR session is required; this early return also skips the
            // TCP disconnect at the end.
            if((iMsrReadMode == 1) && (m_lState != BXL_STS_MSRMODE))
                return 103;

            error=0;
            // MsgType and recievedState are left as set above, so a reply is parsed as a track
            // frame while a session is active.
            error=write(MSR_TRACK123_READERMODE_COMMAND);
            if(error == 402) {
                connectState = false;
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }

                TextLog.log.write(TAG, "MsrReady_write_ERROR");

                if(mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }

                if(mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }

                TextLog.log.write(TAG, "MsrReady_Unable to write; closed the socket and get out");
            }
        }  catch (Exception e) {
            // overall method exception
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Ends the MSR session by writing MSR_CANCEL_READERMODE_COMMAND and setting m_lState back to
     * normal, even when the write failed. It clears mKeepConnection first, so a TCP link closes at
     * the end. With no active session it returns 0 without writing.
     */
    public int MsrCancel() {
        int error = 0;
        int model = 103;

        TextLog.log.write(TAG, "MsrCancel");

        mKeepConnection = false;
        if(iMsrReadMode == 8)
            return 103;

        if(m_lState == BXL_STS_ICMODE)
            return 103;

        // MsgType 1 takes the reader out of track parsing before anything is sent.
        MsgType=1;
        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if ((error != 604)&&(error != 603)) {
                    TextLog.log.write(TAG, "MsrCancel_Bluetooth reconnect fail");
                    error = 401;
                    return error;
                }
            }
            SystemClock.sleep(50);
        }

        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {
        } else {
            error = 103;
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        try{
            if((iMsrReadMode == 1) || (iMsrReadMode == 2) || (iMsrReadMode == 3) ||
                    (iMsrReadMode == 4) || (iMsrReadMode == 5) || (iMsrReadMode == 6)||(iMsrReadMode == 7))
            {
                if (m_lState != BXL_STS_MSRMODE) {
                    error = 0;
                    throw new Exception();
                }

                error = 0;
                recievedState = true;
                recvBytes = 0;
                error=write(MSR_CANCEL_READERMODE_COMMAND);
                if(error == 402) {
                    connectState = false;

                    TextLog.log.write(TAG, "MsrReady_write_ERROR");

                    if(mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if(mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }

                    TextLog.log.write(TAG, "MsrReady_Unable to write; closed the socket and get out");
                }

                // The session ends here whatever the write returned.
                m_lState = BXL_STS_NORMAL;
            }
            else
            {
                error = 103;
            }


        }
        catch (Exception e) {
            // overall method exception
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Returns a 200-byte copy of track 1 if a swipe was parsed since the last call, else null, and
     * clears the ready flag so each swipe is returned once. The copy keeps the zero padding after
     * the data.
     */
    public byte[] MsrTrack1() {
        int model = 103;
        byte[] recieveStream = null;

        TextLog.log.write(TAG, "Msrtrack1");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }

                TextLog.log.write(TAG, "MsrTrack1_Bluetooth reconnect fail");
                return recieveStream;
            }
        }

        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {

        } else {
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    Disconnect(0);
                }
            }

            return recieveStream;
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        if (MsrTrack1_Status != 0) {
            recieveStream = new byte[MsrTrack1.length];
            for (int i = 0; i < MsrTrack1.length; i++) {
                recieveStream[i] = MsrTrack1[i];

            }
            MsrTrack1_Status = 0;
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return recieveStream;
    }

    /**
     * Same as MsrTrack1 for track 2.
     */
    public byte[] MsrTrack2() {
        int model = 103;
        byte[] recieveStream = null;

        TextLog.log.write(TAG, "Msrtrack2");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType=2;
                }

                TextLog.log.write(TAG, "MsrTrack2_Bluetooth reconnect fail");
                return recieveStream;
            }
        }

        model=GetPrinterModel();
        if ((model == SPP_R200) || (model == SPP_R300) || (model == SPP_R200II) || (model == SPP_R400)) {

        } else {
            if (Com_Mode == Com_WiFi_TCP) {
                if (mKeepConnection == false) {
                    Disconnect(0);
                }
            }

            return recieveStream;
        }

        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType=2;
        }

        if (MsrTrack2_Status != 0) {
            recieveStream = new byte[MsrTrack2.length];
            for (int i = 0; i < MsrTrack2.length; i++) {
                recieveStream[i] = MsrTrack2[i];
            }
            MsrTrack2_Status = 0;
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return recieveStream;
    }

	/**
	 * Same as MsrTrack2 for track 3, with the model check wrapping the copy instead of returning
	 * early.
	 */
	public byte[] MsrTrack3() {

		byte[] bRetMsr = null;
		TextLog.log.write(TAG, "Msrtrack3");

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.write(TAG, "MsrTrack3_Bluetooth reconnect fail");
				return null;
			}
		}

		int printertype = GetPrinterModel();

		if (printertype == SPP_R200 || printertype == SPP_R300 || printertype == SPP_R200II
				|| printertype == SPP_R400) {

			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}

			if (MsrTrack3_Status != 0) {
				bRetMsr = new byte[MsrTrack3.length];
				for (int i = 0; i < MsrTrack3.length; i++)
					bRetMsr[i] = MsrTrack3[i];
				MsrTrack3_Status = 0;
			}
		}

		if (Com_Mode == Com_WiFi_TCP && mKeepConnection == false)
			Disconnect(0);

		return bRetMsr;
	}

	/**
	 * Powers the IC card reader and copies the card's answer into pRecvBuf. It runs only when
	 * GetStatus returns 0, 603, 604 or 605 and the model is SPP_R200. The reply is 0x02, 0x80, a
	 * length byte, a status byte, then length-1 data bytes; status 0 sets m_lState to ICMODE.
	 */
	public int IcOn(byte[] pRecvBuf, int[] pRecvDataLen) {

		int iRet = 0;

		TextLog.log.write(TAG, "icOn");

		// During an MSR session IC commands are refused unless the MSR reader is marked unused.
		if (iMsrReadMode != 8 && m_lState == BXL_STS_MSRMODE) {
			return iRet = 103;
		}

		// GetStatus also reconnects when needed, so no separate reconnect step is done here.
		iRet = GetStatus();
		if (iRet == 0 || iRet == 604
				|| iRet == 605
				|| iRet == 603) {
		} else {
			TextLog.log.write(TAG, "IcOn_Printer status fail : " + iRet);
			return iRet;
		}

		if (GetPrinterModel() != SPP_R200) {
			return iRet = 103;
		}

		iRet = write(IC_PowerON);

		if (iRet == 402) {
			connectState = false;
			TextLog.log.write(TAG, "IcOn_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.write(TAG,
					"IcOn_Unable to write; closed the socket and get out");
			return iRet;
		}

		// The wait is armed after the write; MsgType 1 completes a reply at four bytes.
		MsgType = 1;
		recievedState = false;
		recvBytes = 0;

		// On timeout 403 is returned
		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				return iRet = 403;
			}

			if (recievedState == true) {
				// A reply with any other first two bytes closes the link and returns 403.
				if (recvBuffer[0] == (byte) 0x02
						&& (recvBuffer[1] & 0xFF) == 0x80) {

					int nRet = 0;

					nRet = recvBuffer[3];

					if (nRet == 0)
						m_lState = BXL_STS_ICMODE;
					recvBytes = 0;
					// A non-zero card status is returned as an unsigned value, and the data copy
					// below still runs.
					iRet = (nRet & 0xff);
					break readloop;
				} else {
					connectState = false;
					recievedState = true;
					recvBytes = 0;
					TextLog.log.write(TAG,
							"IcOn_Unable to read; close the socket and get out");

					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
					if (mConnectedThread != null) {
						mConnectedThread.interrupt();
						bTerminate = true;
						SystemClock.sleep(100);
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log.write(TAG,
							"IcOn_Unable to read; closed the socket and get out");
					return iRet = 403;
				}

			} else {
				SystemClock.sleep(100);
			}
		}
		try {
			// pRecvBuf must hold recvBuffer[2] - 1 bytes, or the copy fails with 102.
			pRecvDataLen[0] = recvBuffer[2] - 1;
			// For a length byte of 11, the 10 bytes at indexes 4 to 13 are copied.
			for (int i = 0; i < pRecvDataLen[0]; i++) {
				pRecvBuf[i] = recvBuffer[i + 4];
			}
		} catch (Exception e) {

			TextLog.log.write(TAG, e.toString());
			return iRet = 102;
		}

		return iRet;
	}

	/**
	 * Powers the IC reader off; a status 0 in a reply starting 0x02 0x80 returns m_lState to
	 * NORMAL. A short or mismatched reply returns 403 without closing the link, while a timeout
	 * after about 10 s closes it.
	 */
	public int IcOff() {

		int[] iRet = new int[1];
		iRet[0] = 0;

		TextLog.log.write(TAG, "icOff");

		if (iMsrReadMode != 8 && m_lState == BXL_STS_MSRMODE) {
			return iRet[0] = 103;
		}

		iRet[0] = GetStatus();
		if (iRet[0] == 0 || iRet[0] == 604
				|| iRet[0] == 605
				|| iRet[0] == 603) {
		} else {
			TextLog.log.write(TAG, "IcOff_Printer status fail : " + iRet[0]);
			return iRet[0];
		}

		if (GetPrinterModel() != SPP_R200) {
			return iRet[0] = 103;
		}

		iRet[0] = 0;

		iRet[0] = write(IC_PowerOFF);

		if (iRet[0] == 402) {
			connectState = false;
			TextLog.log.write(TAG, "IcOff_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.write(TAG,
					"IcOff_Unable to write; closed the socket and get out");
			return iRet[0];
		}

		iRet[0] = 0;
		MsgType = 1;
		recievedState = false;
		recvBytes = 0;

		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.write(TAG,
						"IcOff_Unable to read; close the socket and get out");

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log.write(TAG,
						"IcOff_Unable to read; close the socket and get out");
				return iRet[0] = 403;
			}
			if (recievedState == true && recvBytes != 0) {

				// At least four bytes are needed to reach the status byte at index 3.
				if (recvBytes < 4
						|| !(recvBuffer[0] == (byte) 0x02 && recvBuffer[1] == (byte) 0x80)) {
					recvBytes = 0;
					return iRet[0] = 403;
				}

				int nRet = 0;
				nRet = recvBuffer[3];

				if (nRet == 0)
					m_lState = BXL_STS_NORMAL;
				recvBytes = 0;
				iRet[0] = nRet;
				break readloop;
			} else {
				SystemClock.sleep(100);
			}
		}

		return iRet[0];
	}

	/**
	 * Reads the IC reader status. Unlike IcOn it reconnects directly instead of calling GetStatus.
	 * The reply must carry length byte 7, its 6 data bytes go into pRecvBuf, and the status byte
	 * is returned unsigned; a short pRecvBuf gives 102 and a mismatched reply 403.
	 */
	public int IcGetStatus(byte[] pRecvBuf) {

		int iRet = 0;

		TextLog.log.write(TAG, "IcGetStatus");

		if (iMsrReadMode != 8 && m_lState == BXL_STS_MSRMODE) {
			return iRet = 103;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.write(TAG, "MsrTrack3_Bluetooth reconnect fail");
				return 401;
			}
		}

		if (GetPrinterModel() != SPP_R200) {
			return iRet = 103;
		}

		iRet = write(IC_StatusGet);

		if (iRet == 402) {
			connectState = false;
			TextLog.log.write(TAG, "IcGetStatus_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log
					.write(TAG,
							"IcGetStatus_Unable to write; closed the socket and get out");
			return iRet;
		}

		MsgType = 1;
		recievedState = false;
		recvBytes = 0;

		// On timeout the link is closed and 403 is returned
		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				break readloop;
			}

			if (recievedState == true) {

				// The length byte must be exactly 7, so the copy below always moves 6 bytes.
				if (recvBuffer[0] != (byte) 0x02
						|| (recvBuffer[1] & 0xFF) != 0x80
						|| recvBuffer[2] != 7) {
					recvBytes = 0;
					iRet = 403;
					break readloop;
				}

				recvBytes = 0;
				try {
					for (int i = 0; i < recvBuffer[2] - 1; i++) {
						pRecvBuf[i] = recvBuffer[i + 4];
					}
				} catch (Exception e) {

					TextLog.log.write(TAG, e.toString());
					return iRet = 102;
				}

				return iRet = (recvBuffer[3] & 0xff);

			} else {
				SystemClock.sleep(100);
			}
		}

		// This is reached only by timeout. It closes the link and returns 403.
		connectState = false;
		recievedState = true;
		recvBytes = 0;
		TextLog.log
				.write(TAG,
						"IcGetStatus_Unable to read; close the socket and get out");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.interrupt();
			bTerminate = true;
			SystemClock.sleep(100);
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		TextLog.log
				.write(TAG,
						"IcGetStatus_Unable to read; close the socket and get out");
		return iRet = 403;
	}

	/**
	 * Sends the first nWriteLen bytes of bWriteBuf and copies the first reply, of any length, into
	 * bReadBuf with its size in nReadLen[0]. nReadLen[0] is the capacity on entry, and a longer
	 * reply returns 102. It is refused over USB and during card sessions.
	 */
	public int Directio(byte[] bWriteBuf, int nWriteLen, byte[] bReadBuf, int[] nReadLen) {
		if (Com_Mode == Com_USB)
			return 103;
		int[] iRet = new int[1];
		iRet[0] = 0;

		TextLog.log.write(TAG, "Directio");

		if (m_lState == BXL_STS_ICMODE || m_lState == BXL_STS_MSRMODE) {
			return 103;
		}

		// nReadLen[0] of 0 means no room for a reply and is refused with 201.
		if (bWriteBuf == null || nWriteLen == 0 || bReadBuf == null || nReadLen[0] == 0) {
			return iRet[0] = 201;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.write(TAG, "GetPrinterName_Bluetooth reconnect fail");
				return 401;
			}
		}

		iRet[0] = 0;
		// MsgType 0 completes the reply on the first byte received, so a reply split over several
		// reads is cut short.
		MsgType = 0;
		recvBytes = 0;
		recievedState = false;

		// Arrays.copyOf sends exactly nWriteLen bytes, padding with zeros if nWriteLen exceeds the
		// array.
		iRet[0] = write(Arrays.copyOf(bWriteBuf, nWriteLen));

		try {
			if (iRet[0] == 402) {
				connectState = false;
				TextLog.log.write(TAG, "DirectioSendData_write_ERROR");
				recievedState = true;
				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log
						.write(TAG,
								"DirectioSendData_Unable to write; closed the socket and get out");
				throw new Exception();
			}

			for (int waiting = 0; true; waiting++) {

				if (waiting > 100) {
					connectState = false;
					recievedState = true;
					recvBytes = 0;
					TextLog.log
							.write(TAG,
									"Directio_Unable to read; close the socket and get out");

					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
					if (mConnectedThread != null) {
						mConnectedThread.interrupt();
						bTerminate = true;
						SystemClock.sleep(100);
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log
							.write(TAG,
									"Directio_Unable to read; closed the socket and get out");
					iRet[0] = 403;
					break;
				}
				if (recievedState == true) {
					if (recvBytes > nReadLen[0]) {
						recvBytes = 0;
						recievedState = true;
						iRet[0] = 102;
						throw new Exception();
					}
					for (int i = 0; i < recvBytes; i++) {
						bReadBuf[i] = recvBuffer[i];
					}
					// The throw that follows only leaves the polling loop; iRet already holds the
					// result.
					nReadLen[0] = recvBytes; 
					iRet[0] = 0;
					throw new Exception();
				} else {
					SystemClock.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.write(TAG, e.toString());
		}

		if (Com_Mode == Com_WiFi_TCP && mKeepConnection == false)
			Disconnect(0);

		return iRet[0];
	}

	/**
	 * Sends an APDU to the card and returns the card's status byte; the response body goes into
	 * pRespBuf and its length into RespBufLen[0]. RespBufLen[0] is the capacity on entry and is
	 * set to 0 on the argument, status, write, size and header errors.
	 */
	public int IcApdu(byte[] pCmdBuf, int CmdBufLen, byte[] pRespBuf, int[] RespBufLen) {

		int[] iRet = new int[1];
		iRet[0] = 0;

		TextLog.log.write(TAG, "IcApdu");

		if (iMsrReadMode != 8 && m_lState == BXL_STS_MSRMODE) {
			RespBufLen[0] = 0;
			return iRet[0] = 103;
		}

		if (pCmdBuf == null || CmdBufLen == 0 || pRespBuf == null || RespBufLen[0] == 0) {
			RespBufLen[0] = 0;
			return iRet[0] = 201;
		}

		// GetStatus reconnects if needed; any status other than 0, 603, 604 or 605 is returned as
		// the error.
		iRet[0] = GetStatus();
		if (iRet[0] == 0 || iRet[0] == 604
				|| iRet[0] == 605
				|| iRet[0] == 603) {
		} else {
			TextLog.log.write(TAG, "IcApdu_Printer status fail : " + iRet[0]);
			RespBufLen[0] = 0;
			return iRet[0];
		}

		if (GetPrinterModel() != SPP_R200) {
			return iRet[0] = 103;
		}

		// Frame layout: the 3-byte header, one length byte, then the command. For example,
		// CmdBufLen 5 gives a 9-byte frame.
		ByteBuffer bb = ByteBuffer.allocate(IC_ApduHeader.length + CmdBufLen + 1);

		for (int i = 0; i < IC_ApduHeader.length; i++) {
			bb.array()[i] = IC_ApduHeader[i];
		}

		// The length is one byte, so a command longer than 255 bytes wraps in this field.
		bb.array()[IC_ApduHeader.length] = (byte) CmdBufLen;

		for (int i = 0; i < CmdBufLen; i++) {
			bb.array()[IC_ApduHeader.length + 1 + i] = pCmdBuf[i];
		}

		// MsgType, recievedState and recvBytes are set before write(), so a quick reply is kept.
		MsgType = 3;
		iRet[0] = 0;
		recievedState = false;
		recvBytes = 0;

		iRet[0] = write(bb.array());
		((Buffer) bb).clear();

		if (iRet[0] == 402) {
			connectState = false;
			TextLog.log.write(TAG, "IcApduSendData_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log
					.write(TAG,
							"IcApduSendData_Unable to write; closed the socket and get out");
			RespBufLen[0] = 0;
			return iRet[0];
		}

		iRet[0] = 0;

		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.write(TAG, "IcApdu_Unable to read; close the socket and get out");

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log.write(TAG,
						"IcApdu_Unable to read; close the socket and get out");
				return iRet[0] = 403;
			}
			if (recievedState == true && recvBytes != 0) {
				// recvBytes counts the whole reply, header included, and is compared against the
				// caller's capacity.
				if (recvBytes > RespBufLen[0]) {
					recvBytes = 0;
					recievedState = true;
					RespBufLen[0] = 0;
					return iRet[0] = 102;
				}
				if (!(recvBuffer[0] == (byte) 0x02 && recvBuffer[1] == (byte) 0x80)) {
					RespBufLen[0] = 0;
					return iRet[0] = 403;
				}
				// The body sits between the 4-byte header and one trailing byte; a 15-byte reply
				// gives 10 body bytes.
				for (int i = 0; i < recvBytes - 5; i++) {
					pRespBuf[i] = recvBuffer[i + 4];
				}

				RespBufLen[0] = recvBytes - 5;
				iRet[0] = recvBuffer[3];
				break readloop;

			} else {
				SystemClock.sleep(100);
			}
		}

		return iRet[0];
	}

	/**
	 * Bluetooth only: queries the printer's Bluetooth name and returns the text between the 3-byte
	 * header 0x37 0x42 0x64 and the final zero, or null. A missing or unmatched reply within about
	 * 10 s closes the link.
	 */
	public String GetPrinterName() {

		String iRet = null;
		int[] Ret = new int[1];

		TextLog.log.write(TAG, "GetBluetoothPrinterName");

		if (Com_Mode != Com_BlueTooth)
			return null;

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.write(TAG, "GetPrinterName_Bluetooth reconnect fail");
				return null;
			}
		}

		MsgType = 1;
		recvBytes = 0;
		recievedState = false;

		Ret[0] = 0;
		// Four-byte name query with MsgType 1, so the reader reports once four bytes have arrived.
		byte[] GetBluetoothName = new byte[4];
		GetBluetoothName[0] = 0x1F;
		GetBluetoothName[1] = 0x1F;
		GetBluetoothName[2] = 0x69;
		GetBluetoothName[3] = 0x64;
		Ret[0] = write(GetBluetoothName);

		if (Ret[0] == 402) {
			connectState = false;
			TextLog.log.write(TAG, "GetBluetoothPrinterName_write_ERROR");
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log
					.write(TAG,
							"GetBluetoothPrinterName_Unable to write; closed the socket and get out");
		}

		for (int waiting = 0; true; waiting++) {

			if (waiting >= 100) {
				iRet = null;
				Ret[0] = 403;
				break;
			}

			if (recievedState == true && recvBytes != 0) {
				// The header must match and the last received byte must be zero; otherwise polling
				// continues until the limit.
				if (recvBuffer[0] == 0x37 && recvBuffer[1] == 0x42
						&& recvBuffer[2] == 0x64
						&& recvBuffer[recvBytes - 1] == (byte) 0x00) {
					Ret[0] = 0;
					try {
						// Bytes from index 3 up to the one before the zero hold the name; a
						// 10-byte reply gives 6 characters, decoded with the platform charset.
						iRet = new String(recvBuffer, 3, recvBytes - 4);
					} catch (Exception e) {
						iRet = null;
						e.printStackTrace();
						Ret[0] = 403;
						TextLog.log.write(TAG, e.toString());
					}
					break;
				}
			}

			TextLog.log.write(TAG, "GetBluetoothPrinterName_readBuffer check repeat :"
					+ waiting);
			SystemClock.sleep(100);
		}

		if (Ret[0] == 403) {
			TextLog.log.write(TAG,
					"GetBluetoothPrinterName_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;

			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}
		return iRet;
	}

    /**
     * @ 기능 : Printer Model ID
     * @ 인자 : NULL
     * @ 리턴 : int 타입
     *          SUCCESS   : 1이상 (PrinterID 디폴트 값 0)
     */
    private int GetPrinterModel() {
        // Queries GS I C once and caches the model ID; later calls return the cache without any
        // I/O. The reply text must contain one of two model prefixes within 100 polls, then the
        // first matching model substring decides the ID. A write error or missing reply returns
        // its code after closing the link; unrecognised text returns 103 uncached.
        TextLog.log.write(TAG, "GetPrinterModel");
        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "GetPrinterModel fail : ");
            return this.StatusCheck;
        }

        // The cache makes later calls cheap, so many methods call this before each command.
        if (this.PrinterModelID != 0) {
            return this.PrinterModelID;
        }

        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        byte[] PrinterCMDCode = { 0x1d, 0x49, 0x43 }; // <GS> 'I' 'C'

        this.MsgType = 1;
        this.recvBytes = 0;
        this.recievedState = false;

        if (this.Com_Mode == Com_USB) {
            // On USB a 100 ms response wait applies to this query only and is reset to 0
            // afterwards.
            mUsbLauncher.setResponseWaitTime(100); // 100ms
        }

        int iResult = write(PrinterCMDCode);
        if (iResult != 0) {
            this.connectState = false;
            TextLog.log.write(TAG, "GetPrinterModel_write_ERROR");
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }
            TextLog.log.write(TAG, "GetPrinterModel_Unable to write; closed the socket and get out");
            return iResult;
        }

        String strRecvBuffer = null;
        int i = 0;
        while (i < 100) {
            TextLog.log.write("jdoe : ", "recievedState : " + this.recievedState + "   msgtype : " + this.MsgType + "  recvbyte : " + this.recvBytes);
            if (this.recievedState) {
                try {
                    // The whole recvBuffer is decoded with the platform charset and searched as
                    // text.
                    strRecvBuffer = new String(this.recvBuffer);
                    TextLog.log.write(TAG, "recvBuffer: " + strRecvBuffer);
                    if (strRecvBuffer.indexOf("SPP-") >= 0 || strRecvBuffer.indexOf("SRP-") >= 0) {
                        TextLog.log.write(TAG, "GetPrinterModel: " + strRecvBuffer);
                        iResult = 0;
                        break;
                    }
                } catch (NullPointerException e) {
                    TextLog.log.write(TAG, e.toString());
                    iResult = 403;
                }
            }
            TextLog.log.write(TAG, "GetPrinterModel_readBuffer check repeat :" + i);
            SystemClock.sleep(100);
            i++;
        }
        if (i >= 100)
            iResult = 403;
        if (this.Com_Mode == Com_USB) {
            mUsbLauncher.setResponseWaitTime(0); // 0ms
        }

        // If no reply matched, iResult is 403 and the link is torn down.
        if (iResult != 0) {
            TextLog.log.write(TAG, "GetPrinterModel_Unable to read; close the socket and get out");
            this.connectState = false;
            this.recievedState = true;
            this.recvBytes = 0;
            if (this.m_lState == BXL_STS_MSRMODE) {
                this.recievedState = false;
                this.MsgType = 2;
            }
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }
            return iResult;
        }

        try {
            // Order matters: the longer name is tested before its prefix, otherwise an SPP_R200II
            // reply would also match SPP_R200.
            if (strRecvBuffer.indexOf("SPP-R200II") >= 0) {
                this.PrinterModelID = SPP_R200II;
            } else if (strRecvBuffer.indexOf("SPP-R200") >= 0 ||
                       strRecvBuffer.indexOf("EM 220") >= 0     ) {
                this.PrinterModelID = SPP_R200;
            } else if (strRecvBuffer.indexOf("SPP-R300") >= 0) {
                this.PrinterModelID = SPP_R300;
            } else if (strRecvBuffer.indexOf("SRP-F310") >= 0) {
                this.PrinterModelID = SRP_F310;
            } else if (strRecvBuffer.indexOf("SRP-F312") >= 0) {
                this.PrinterModelID = SRP_F312;
            } else if (strRecvBuffer.indexOf("SRP-350") >= 0 ||
                       strRecvBuffer.indexOf("T-3") >= 0      ) {
                // Two substrings map to SRP_350 here, as two map to SPP_R200 above.
                this.PrinterModelID = SRP_350;
            } else if (strRecvBuffer.indexOf("SRP-352") >= 0) {
                this.PrinterModelID = SRP_352;
            } else if (strRecvBuffer.indexOf("SPP-R400") >= 0) {
                this.PrinterModelID = SPP_R400;
            } else {
                // This return leaves PrinterModelID at 0, so the next call queries the printer
                // again.
                return 103;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
            this.PrinterModelID = 0;
        }

        return this.PrinterModelID;
    }

    /**
     * @ 기능 : Set Bluetooth Interface
     * @ 인자 : bluetoothOff, baudRate(1, 2, 3), baudSet, printerName
     * @ 리턴 : int 타입
     *          기타 : BXL 실패 에러코드 참조
     */
    public int SetBluetoothInterface(boolean bluetoothOff, int baudRate, byte[] baudSet, String printerName) {
        // Builds US US 'p', an on/off digit, a baud digit '1' to '3', baudSet, CR, the name's low
        // bytes and CR, and writes it. The buffer is exactly baudSet.length + name length + 7
        // bytes. A baud value outside 1 to 3 returns 201 without writing.
        byte[] Interface = { 0x1F, 0x1F, 0x70 }; // <US> <US> 'p'
        TextLog.log.write(TAG, "SetBluetoothInterface");
        if (Com_Mode != Com_BlueTooth) {
            return 103;
        }
        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "SetBluetoothInterface fail : ");
            return this.StatusCheck;
        }

        int iResult = 0;

        if (!this.connectState) {
            iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }

        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        // Size counts 3 header bytes, 2 digits, 2 CRs and the two variable parts.
        ByteBuffer Buf = ByteBuffer.allocate(baudSet.length + 6 + printerName.length() + 1);
        try {

            Buf.put(Interface);

            if (bluetoothOff == true) {
                Buf.put((byte) 0x31);
            } else {
                Buf.put((byte) 0x30);
            }

            if (baudRate == 1) {
                Buf.put((byte) 0x31);
            } else if (baudRate == 2) {
                Buf.put((byte) 0x32);
            } else if (baudRate == 3) {
                Buf.put((byte) 0x33);
            } else {
                TextLog.log.write(TAG, "SetBluetoothInterface_argument_ERROR");
                iResult = 201;
                throw new Exception();
            }

            Buf.put(baudSet);
            Buf.put((byte) 0x0d);

            // Each char is cut to its low 8 bits, so only names in that range survive intact.
            for (int n = 0; n < printerName.length(); n++) {
                Buf.put((byte) printerName.charAt(n));
            }

            Buf.put((byte) 0x0d);

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;

            iResult = write(Buf.array());

            if (iResult == 402) {
                this.connectState = false;
                TextLog.log.write(TAG, "SetBluetoothInterface_write_ERROR");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                TextLog.log.write(TAG, "SetBluetoothInterface_Unable to write; closed the socket and get out");
            }
            return iResult;
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        return iResult;
    }

    /**
     * @ 기능 : Print NV image
     * @ 인자 : index
     * @ 리턴 : int 타입
     *          0 : 성공
     *          기타 : BXL 실패 에러코드 참조
     */
    public int PrintNVImage(int index) {
        // Prints the NV image at index. SPP_R200 uses a 9-byte command with the index as a raw
        // byte; the other supported models use GS ( L with the index as two ASCII digits, so 7
        // becomes '0' '7' and 42 becomes '4' '2'. Unsupported models return 103.
        TextLog.log.write(TAG, "PrintNVImage");
        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "PrintNVImage fail : ");
            return this.StatusCheck;
        }
        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }
        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        int iResult = 0;
        try {
            int PrinterModel = GetPrinterModel();

            byte[] PrinterCMDCode = null;
            if (PrinterModel == SPP_R200) {
                PrinterCMDCode = new byte[] { 0x08, 0x5E, 0x4C, 0x04, 0x00, 0x45, (byte) index, 0x01, 0x01 };
            } else if (PrinterModel == SPP_R300 ||
                       PrinterModel == SRP_F310 ||
                       PrinterModel == SRP_F312 ||
                       PrinterModel == SPP_R200II ||
                       PrinterModel == SRP_350 ||
                       PrinterModel == SRP_352 ||
                       PrinterModel == SPP_R400 ) {
                PrinterCMDCode = new byte[] { 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, (byte) ((index / 10) + 48), (byte) ((index % 10) + 48), 0x01, 0x01 };
            } else {
                iResult = 103;
                throw new Exception();
            }

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;

            if ((iResult = write(PrinterCMDCode)) == 402) {
                this.connectState = false;
                TextLog.log.write(TAG, "PrintNVImage_write_ERROR");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                TextLog.log.write(TAG, "PrintNVImage_Unable to write; closed the socket and get out");
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return iResult;
    }

    /**
     * @ 기능 : Print All NV image
     * @ 인자 : NULL
     * @ 리턴 : int 타입
     *          0 : 성공
     *          기타 : BXL 실패 에러코드 참조
     */
    public int PrintAllNVImage() {
        // Prints every stored NV image in turn. SPP_R200 walks indexes 0 to 77; other models first
        // fetch the key list with GetNVImageAddressList and send one print command per key,
        // stopping at the first 402.
        TextLog.log.write(TAG, "PrintAllNVImage");
        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "PrintAllNVImage fail : ");
            return this.StatusCheck;
        }
        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }
        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        int iResult = 0;
        try {
            int PrinterModel = GetPrinterModel();

            byte[] PrinterCMDCode;
            int length = 0;
            if (PrinterModel == SPP_R200) {
                PrinterCMDCode = new byte[] { 0x08, 0x5E, 0x4C, 0x04, 0x00, 0x45, 0x00, 0x01, 0x01 };
                length = 0x4E; // 78
            } else if (PrinterModel == SPP_R300 ||
                       PrinterModel == SRP_F310 ||
                       PrinterModel == SRP_F312 ||
                       PrinterModel == SPP_R200II ||
                       PrinterModel == SRP_350 ||
                       PrinterModel == SRP_352 ||
                       PrinterModel == SPP_R400 ) {
                PrinterCMDCode = new byte[] { 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, 0x00, 0x00, 0x01, 0x01 };
                // A failed list fetch has already closed the link; its code is returned.
                iResult = GetNVImageAddressList();
                if (iResult == 0) {
                    length = NVImageAddressList.size();
                } else {
                    throw new Exception();
                }
            } else {
                iResult = 103;
                throw new Exception();
            }

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;
            // MsgType and flags are set once before the loop, since no replies are read between
            // commands.
            for (int i = 0; i < length; i++) {
                if (PrinterModel == SPP_R200) {
                    PrinterCMDCode[6] = (byte) i;
                } else if (PrinterModel == SPP_R300 ||
                           PrinterModel == SRP_F310 ||
                           PrinterModel == SRP_F312 ||
                           PrinterModel == SPP_R200II ||
                           PrinterModel == SRP_350 ||
                           PrinterModel == SRP_352 ||
                           PrinterModel == SPP_R400 ) {
                    // Each entry holds the two key bytes in order, as read from the printer's
                    // list.
                    PrinterCMDCode[7] = NVImageAddressList.get(i).get(0);
                    PrinterCMDCode[8] = NVImageAddressList.get(i).get(1);
                }
                // A 402 write error tears the link down and ends the loop.
                iResult = write(PrinterCMDCode);
                if (iResult == 402) {
                    this.connectState = false;
                    TextLog.log.write(TAG, "PrintAllNVImage_write_ERROR");
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }
                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }
                    TextLog.log.write(
                            TAG, "PrintAllNVImage_Unable to write; closed the socket and get out");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return iResult;
    }

    /**
     * @ 기능 : Remove NV bit image Free
     * @ 인자 : Index
     * @ 리턴 : int 타입
     *          SUCCESS : 시작화면등록 이미지가 삭제 성공
     *          기타 : BXL 실패 에러코드 참조
     */
    public int RemoveNVImage(int index) {

        // Deletes one NV image by its two-digit key with GS ( L; refused with 103 on SPP_R200.
        // Byte 4 stays 0, so the length field reads 4.
        TextLog.log.write(TAG, "RemoveNVImage");

        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "RemoveNVImage fail : ");
            return this.StatusCheck;
        }

        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }

        }
        int iResult = 0;
        try {
            int PrinterModel = GetPrinterModel();

            if (PrinterModel == SPP_R200) {
                iResult = 103;
                throw new Exception();
            } else {

                this.MsgType = 1;
                this.recvBytes = 0;
                this.recievedState = false;

                // Any non-zero write result, not only 402, closes the link.
                byte[] PrinterCMDCode = new byte[9];
                PrinterCMDCode[0] = 0x1d;
                PrinterCMDCode[1] = 0x28;
                PrinterCMDCode[2] = 0x4c;
                PrinterCMDCode[3] = 0x04;
                PrinterCMDCode[5] = 0x30;
                PrinterCMDCode[6] = 0x42;
                PrinterCMDCode[7] = (byte) ((index / 10) + 48);
                PrinterCMDCode[8] = (byte) ((index % 10) + 48);

                iResult = write(PrinterCMDCode);
                if (iResult != 0) {
                    this.connectState = false;
                    TextLog.log.write(TAG, "RemoveNVImage_write_ERROR");
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }
                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }
                    TextLog.log.write(TAG, "RemoveNVImage_Unable to write; closed the socket and get out");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return iResult;
    }

    /**
     * @ 기능 : Remove All NV image Free
     * @ 인자 : NULL
     * @ 리턴 : int 타입
     *          항상 0
     */
    public int RemoveAllNVImage() {
        // Sends the delete-all command for the model and returns 0 whatever the write or model
        // check produced.
        TextLog.log.write(TAG, "RemoveAllNVImage");
        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "RemoveAllNVImage fail : ");
            return this.StatusCheck;
        }

        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == BXL_STS_MSRMODE) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }
        byte[] PrinterCMDCode = null;
        try {
            int PrinterModel = GetPrinterModel();

            if (PrinterModel == SPP_R200) {
                PrinterCMDCode = new byte[] { 0x08, 0x5E, 0x4C, 0x01, 0x00, 0x41 };
            } else if (PrinterModel == SPP_R300 ||
                       PrinterModel == SRP_F310 ||
                       PrinterModel == SRP_F312 ||
                       PrinterModel == SPP_R200II ||
                       PrinterModel == SRP_350 ||
                       PrinterModel == SRP_352 ||
                       PrinterModel == SPP_R400 ) {
                PrinterCMDCode = new byte[] { 0x1d, 0x28, 0x4c, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4c, 0x52 };
            } else {
                throw new Exception();
            }

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;
            if (write(PrinterCMDCode) == 402) {
                this.connectState = false;
                TextLog.log.write(TAG, "RemoveAllNVImage_write_ERROR");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                TextLog.log.write(TAG, "RemoveAllNVImage_Unable to write; closed the socket and get out");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return 0;
    }

    /**
     * @ 기능 : 프린터의 잔여 NV bit image 용량을 반환
     * @ 인자 : NULL
     * @ 리턴 : String 타입
     *          SUCCESS : 잔여 용량 문자열
     *          fail : null 또는 응답이 없으면 빈 문자열
     */
    private String GetUnusedNVImageCapacity() {

        // Asks for the free NV image space and returns it as a string of decimal digits; null on
        // model, status or write failure, and an empty string on timeout. The reply is read from
        // recvBuffer2, the reader's per-read buffer, so the whole reply must arrive in one read.
        TextLog.log.write(TAG, "GetUnusedNVImageCapacity");

        int PrinterModel = GetPrinterModel();
        if (PrinterModel != SPP_R300 &&
                PrinterModel != SPP_R200II &&
                PrinterModel != SPP_R400 ) {
            return null;
        }

        if (this.StatusCheck != 0) {
            TextLog.log.write(TAG, "GetUnusedNVImageCapacity fail : ");
            return null;
        }

        if (this.m_lState == BXL_STS_MSRMODE) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        this.MsgType = 1;
        this.recvBytes = 0;
        this.recievedState = false;
        // Byte 4 stays 0, so the length field is 2.
        byte[] PrinterCMDCode = new byte[7];
        PrinterCMDCode[0] = 0x1d;
        PrinterCMDCode[1] = 0x28;
        PrinterCMDCode[2] = 0x4c;
        PrinterCMDCode[3] = 0x02;
        PrinterCMDCode[5] = 0x30;
        PrinterCMDCode[6] = 0x33;
        if (write(PrinterCMDCode) != 0) {
            this.connectState = false;
            TextLog.log.write(TAG, "GetUnusedNVImageCapacity_write_ERROR");
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }
            TextLog.log.write(TAG, "GetUnusedNVImageCapacity_Unable to write; closed the socket and get out");
            return null;
        }

        boolean is_exit = false;
        int i = 0;
        StringBuffer Capacity = new StringBuffer();

        while (is_exit != true) {
            if (this.recievedState &&
                this.recvBytes != 0 &&
                this.recvBuffer2[0] == 0x37 &&
                this.recvBuffer2[1] == 0x31 &&
                this.recvBuffer2[this.recvBytes - 1] == 0x00) {
                is_exit = true;
                for (int j = 0; j < (this.recvBytes - 3); j++) {
                    // Each byte minus '0' is appended as a number; a 6-byte reply with '1', '2',
                    // '8' between header and zero gives "128".
                    Capacity.append(this.recvBuffer2[j + 2] - 48);
                }
                break;
            }
            TextLog.log.write(TAG, "GetUnusedNVImageCapacity_readBuffer check repeat :" + i);
            SystemClock.sleep(100);
            i++;
            // After 100 polls, about 10 s, the link is closed and the empty buffer is returned.
            if (i >= 100) {
                is_exit = true;
                TextLog.log.write(TAG, "GetUnusedNVImageCapacity_Unable to read; close the socket and get out");
                this.connectState = false;
                this.recievedState = true;
                this.recvBytes = 0;
                if (this.m_lState == BXL_STS_MSRMODE) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                break;
            }
        }
        return Capacity.toString();
    }

	/**
	 * Set by SelectPageMode and cleared by SelectStandardMode after a successful write;
	 * SetPrintArea and SelectPrintDirection require it, and MakeSecurityCode emits nothing while
	 * it is set.
	 */
	private boolean mIsPageMode;

	// Asks the printer for the key codes of its stored NV images and fills NVImageAddressList.
	 private int GetNVImageAddressList(){
		// Sends the key-list request, waits for a reply starting 0x37 0x72 0x40, reads two-byte
		// keys until a zero byte, then acknowledges with 0x06. Any failure closes the link and
		// returns a non-zero code.
		TextLog.log.write(TAG,"GetNVImageAddressList");
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.write(TAG,"GetNVImageAddressList fail : ");
			return StatusCheck;
		}
		if(m_lState == BXL_STS_MSRMODE){
			recievedState = false;
			MsgType = 2;
		}
		MsgType = 1;
		recvBytes = 0;
		recievedState = false;
		byte[] sendBuffer = new byte[4+5];
		sendBuffer[0] = (byte)0x1D; sendBuffer[1] = (byte)0x28;
		sendBuffer[2] = (byte)0x4C; sendBuffer[3] = (byte)0x04;
		sendBuffer[4] = (byte)0x00; sendBuffer[5] = (byte)0x30;
		sendBuffer[6] = (byte)0x40; sendBuffer[7] = (byte)0x4B;
		sendBuffer[8] = (byte)0x43;
		ret = write(sendBuffer);
		if(ret != 0){
			connectState = false;
			
			TextLog.log.write(TAG,"GetNVImageAddressList_write_ERROR");

			if(mConnectThread != null){
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if(mConnectedThread != null){
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.write(TAG,"GetNVImageAddressList_Unable to write; closed the socket and get out");
			return ret;
		}

		try{
			if(NVImageAddressList==null){
				NVImageAddressList = new ArrayList<ByteBuffer>();
			}
			// Polls up to 100 times at 100 ms, about 10 seconds. If no matching reply arrives, the
			// method returns 403.
			ret = 403;
			for(int i = 0; i < 100; i++){
		        if(recievedState){
			        // A reply that does not start with this header is ignored and polling goes on.
			        if(recvBuffer[0] == 0x37 && recvBuffer[1] == 0x72 && recvBuffer[2] == 0x40){
			        	int beginIndex = 3;
			        	NVImageAddressList.clear();
			        	while(true){
			        		// Keys are read in pairs until a zero falls at a pair boundary; 0x37
			        		// 0x72 0x40 '0' '1' '0' '2' 0x00 yields keys "01" and "02".
			        		if(recvBuffer[beginIndex] == 0x00){
			        			break;
			        		}
			        		byte[] code = new byte[2];
			        		code[0] = recvBuffer[beginIndex++]; code[1] = recvBuffer[beginIndex++];
			        		ByteBuffer addressByteBuffer = ByteBuffer.wrap(code);
			        		NVImageAddressList.add(addressByteBuffer);
			        	}
			        	// The acknowledge byte is sent only after the list was read; its write
			        	// result becomes the return value.
			        	byte[] sendBuffer2 = new byte[1]; sendBuffer2[0] = (byte)0x06;
						if((ret = write(sendBuffer2)) != 0){
							connectState = false;
							
							TextLog.log.write(TAG,"GetNVImageAddressList_write_ERROR");

							if(mConnectThread != null){
								mConnectThread.cancel();
								mConnectThread = null;
							}
							if(mConnectedThread != null){
								mConnectedThread.interrupt();
								bTerminate = true;
								SystemClock.sleep(100);
								
								mConnectedThread.cancel();
								mConnectedThread = null;
							}
							TextLog.log.write(TAG,"GetNVImageAddressList_Unable to write; closed the socket and get out");
			    		}
						break;
			        }
		        }
				TextLog.log.write(TAG,"GetNVImageAddressList_readBuffer check repeat :"+i);
				SystemClock.sleep(100);
			}
		}catch(Exception e){
			ret = 403;
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
		}
		
		if(ret != 0){
			TextLog.log.write(TAG,"GetNVImageAddressList_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if(m_lState == BXL_STS_MSRMODE){
				recievedState = false;
				MsgType = 2;
			}
			if(mConnectThread != null){
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if(mConnectedThread != null){
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}
		return ret;
	} 
	
	/**
	 * Stores images in the printer's NV memory. After status, connection and model checks it
	 * converts each file to printer raster data, frames it for the model and sends the frames in 4
	 * KB chunks (16 KB on USB) with 3 s between images. On other models than SPP_R200 a page code
	 * already in the printer's list aborts with 501. Errors are mapped by exception type: 201,
	 * 402, 102, and 501 for the rest.
	 */
	public int DownloadNVImage(String[] filepaths, byte[] pageCodes){
		for(int i = 0; i < filepaths.length; i++)  TextLog.log.write(TAG,"DownloadNVImage "+filepaths[i]);
		TextLog.log.write(TAG,"DownloadNVImage_ExternalStorageDirectory "+Environment.getExternalStorageDirectory().getAbsolutePath());
		TextLog.log.write(TAG,"DownloadNVImage_ExternalStorageState "+Environment.getExternalStorageState());

		int lRet = 0;
		int loadImagelen = 0;
		int lPrinterModel;
		ByteBuffer[] loadImage = null;

		try{
			// Any status except 0, 603, 604 or 605 aborts with 501.
			lRet = GetStatus();
			if(lRet != 0 && lRet != 604 && lRet != 605 && lRet != 603){
				TextLog.log.write(TAG,"DownloadNVImage_Printer status fail : "+lRet);
				if(m_lState == BXL_STS_MSRMODE){
					recievedState = false;
					MsgType = 2;
				}
				throw new Exception();
			}
			if(StatusCheck != 0){
				TextLog.log.write(TAG,"Printer status fail : ");
				return StatusCheck;
			}
			if(m_lState == BXL_STS_MSRMODE){
				recievedState = false;
				MsgType = 2;
			}
			if(!connectState){
				int ret = ReConnect();
				if(ret != 0){
					if(m_lState == BXL_STS_MSRMODE){
						recievedState = false;
						MsgType = 2;
					}
					TextLog.log.write(TAG,"GetPrinterName_Bluetooth reconnect fail");
					throw new Exception();
				}	
			}
			lPrinterModel = GetPrinterModel();
			if(lPrinterModel == SPP_R200){
				// SPP_R200 uses positional slots, one per file; other models store one image per
				// page code, so filepaths needs at least as many entries as pageCodes.
				loadImagelen = filepaths.length;
			}else if(lPrinterModel == SPP_R300 || lPrinterModel == SRP_F310 ||
					lPrinterModel == SRP_F312 || lPrinterModel == SPP_R200II ||
					lPrinterModel == SRP_350 || lPrinterModel == SRP_352 || 
					lPrinterModel == SPP_R400){
				loadImagelen = pageCodes.length;
				lRet = (int)GetNVImageAddressList();
				if(lRet != 0){
					throw new Exception();
				}
				// Uses the same two-digit form as the store command below to compare each code
				// with every listed key.
				if(NVImageAddressList.size() > 0){
					for(int i = 0; i < pageCodes.length; i++){
						for(ByteBuffer tempBuffer : NVImageAddressList){
						byte[] temp = tempBuffer.array();
						// Uses the same two-digit form to compare each requested code with every
						// entry of the printer's list; a match aborts the download.
						if(temp[0] == pageCodes[i]/10+0x30 && temp[1] == pageCodes[i]%10+0x30){
							throw new Exception();
						}
						}
					}
				}
			}else{
				throw new Exception();
			}
			loadImage = new ByteBuffer[loadImagelen];
			int imageBufferCapacity = 0;
			for(int imageNum = 0; imageNum < loadImagelen; imageNum++){
	        	BitmapFactory.Options opts = new BitmapFactory.Options();
	        	opts.inJustDecodeBounds = false;
	        	opts.inSampleSize = 1;
	        	opts.inPreferredConfig = Bitmap.Config.RGB_565;
	        	Bitmap bitmap = BitmapFactory.decodeFile(filepaths[imageNum], opts);
				if(bitmap==null){
					TextLog.log.write(TAG,filepaths[imageNum]+" does not exist_DownloadNVImage");
					throw new Exception();
				}
        		int bmpWidth = bitmap.getWidth(); 
        		// Same widths as the *_MAX_WIDTH constants; a wider image is converted at this
        		// width.
        		int bodyPaperWidth = 384;
        		if(lPrinterModel == SPP_R300){
        			bodyPaperWidth = 576;
        		}else if(lPrinterModel == SRP_F310){
        			bodyPaperWidth = 512;
        		}else if(lPrinterModel == SRP_F312){
        			bodyPaperWidth = 576;
        		}else if(lPrinterModel == SRP_350){
        			bodyPaperWidth = 512;
        		}else if(lPrinterModel == SRP_352){
        			bodyPaperWidth = 576;
        		}else if(lPrinterModel == SPP_R400){
        			bodyPaperWidth = 832;
        		}
        		if(bmpWidth > bodyPaperWidth){
        			bmpWidth = bodyPaperWidth;
        		}
        		// The level is fixed at 50 for stored images.
        		byte[] data = BxlBitmap.bitmap2printerData(bitmap,bmpWidth,50);
        		int dataWidthBytes_Height = BxlBitmap.getBitmapHeight(bitmap,bmpWidth);
        		bitmap.recycle();
				int dataLength = data.length;

				imageBufferCapacity += dataLength;
				// The running total of raster bytes may not pass 262144; the next image over it
				// aborts with 501.
				if(imageBufferCapacity > 262144){
					throw new Exception();
				}
				byte[] bmpProtocol = null;
				int dataPoint = 0;
				if(lPrinterModel == SPP_R200){
	        		// SPP_R200 frame: a 6-byte header with width and height low byte first and a
	        		// fixed format byte, then the raster data.
	        		bmpProtocol = new byte[dataLength + 6];
					loadImage[imageNum] = ByteBuffer.allocate(bmpProtocol.length);
					bmpProtocol = loadImage[imageNum].array();
					int index = 0;
					bmpProtocol[index++] = 0x01; 
					bmpProtocol[index++] = (byte) (bmpWidth % 256); 
					bmpProtocol[index++] = (byte) (bmpWidth / 256); 
					bmpProtocol[index++] = (byte) (dataWidthBytes_Height % 256);
					bmpProtocol[index++] = (byte) (dataWidthBytes_Height / 256);
					bmpProtocol[index++] = 0x31;	
					dataPoint = index;
				}else if(lPrinterModel == SPP_R300 || lPrinterModel == SRP_F310 ||
				lPrinterModel == SRP_F312 || lPrinterModel == SPP_R200II ||
				lPrinterModel == SRP_350 || lPrinterModel == SRP_352 || 
				lPrinterModel == SPP_R400){
					int storeCapacity = 0;
					if(lPrinterModel == SPP_R300 || lPrinterModel == SPP_R200II || lPrinterModel == SPP_R400){
						// Models that report free space must have room for the image; a null or
						// non-numeric answer makes parseInt throw NumberFormatException, which the
						// IllegalArgumentException handler turns into 201.
						String storeCapacityStr = GetUnusedNVImageCapacity();

						storeCapacity = Integer.parseInt(storeCapacityStr);
						
						if(dataLength > storeCapacity){
							throw new Exception();
						}
					}
					int replaceXwidth = bmpWidth/8;
					int remainderReplaceXwidth = bmpWidth%8;

					int beginIndex = 0;
	        		// 16 bytes are allocated: 5 for GS ( L and length, 5 for the store parameters
	        		// with the two-digit code, and 6 for the image header.
	        		bmpProtocol = new byte[dataLength + 16];
					loadImage[imageNum] = ByteBuffer.allocate(bmpProtocol.length);
					bmpProtocol = loadImage[imageNum].array();
					
					int i = 0;
					bmpProtocol[beginIndex++] = 0x1D;
					bmpProtocol[beginIndex++] = 0x28;
					bmpProtocol[beginIndex++] = 0x4C;

					// The length field counts the 11 parameter bytes and the data, low byte first;
					// 1000 data bytes give 1011, sent as 243 then 3.
					i = dataLength + 11;
					bmpProtocol[beginIndex++] = (byte)(i % 256);
					bmpProtocol[beginIndex++] = (byte)(i / 256);
					bmpProtocol[beginIndex++] = 0x30; 			bmpProtocol[beginIndex++] = 0x43; 			
					bmpProtocol[beginIndex++] = 0x30;
					// Page code 12 becomes '1' '2', matching the key form GetNVImageAddressList
					// reads back.
					bmpProtocol[beginIndex++] = (byte)(pageCodes[imageNum]/10+0x30);
					bmpProtocol[beginIndex++] = (byte)(pageCodes[imageNum]%10+0x30);

					bmpProtocol[beginIndex++] = 0x01;
					bmpProtocol[beginIndex++] = (byte) (bmpWidth % 256); 
					bmpProtocol[beginIndex++] = (byte) (bmpWidth / 256); 
					bmpProtocol[beginIndex++] = (byte) (dataWidthBytes_Height % 256);
					bmpProtocol[beginIndex++] = (byte) (dataWidthBytes_Height / 256);
					bmpProtocol[beginIndex++] = 0x31;	
	
					dataPoint = beginIndex;
				}else{
					throw new Exception();
				}
				// Raster data follow the header at dataPoint for either layout.
				for (int j = 0; j < dataLength; j++) {
					bmpProtocol[dataPoint+j] = data[j];
				}
			}
			byte[] bmpProtocol = null;
			// SPP_R200 needs a 9-byte announce command first, carrying the total size plus 2 over
			// four bytes and the image count.
			if(lPrinterModel == SPP_R200){
				bmpProtocol = new byte[9];
				bmpProtocol[0] = 0x08;
				bmpProtocol[1] = 0x5E;
				bmpProtocol[2] = 0x37;
				bmpProtocol[7] = 0x43;
				bmpProtocol[8] = (byte)loadImagelen;
				int index = 0;
				// 70000 data bytes give 70002, sent as 114, 17, 1, 0 from low byte to high.
				index = imageBufferCapacity + 2;
				bmpProtocol[5] = (byte) ((index%(256*256*256))/(256*256)); 
				bmpProtocol[6] = (byte) (index/(256*256*256)); 
				index %= 256*256;
				bmpProtocol[3] = (byte) (index%256); 
				bmpProtocol[4] = (byte) (index/256);
				lRet = write(bmpProtocol);		
				if(lRet != 0){
			        recievedState = true;
					if(m_lState == BXL_STS_MSRMODE){
						recievedState = false;
						MsgType = 2;
					}
					connectState = false;
					
					if(mConnectThread != null){
						mConnectThread.cancel();
						mConnectThread = null;
					}
					if(mConnectedThread != null){
						mConnectedThread.interrupt();
						bTerminate = true;
						SystemClock.sleep(100);
						
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log.write(TAG,"DownloadNVImage_Unable to write; closed the socket and get out");
					throw new Exception();
				}
			}
        	int StoredDataLen = 0;
			for(int imageNum = 0; imageNum < loadImagelen; imageNum++){
				StoredDataLen = 0;
				int chunkSizeTmp;
				// USB takes larger chunks than Bluetooth and TCP.
				if(Com_Mode == Com_USB)
					chunkSizeTmp = 1024*16;
				else 
					chunkSizeTmp = 1024*4;

				int lengthToSend = loadImage[imageNum].capacity();
					
				// A non-zero lRet stops the chunk loop; the outer loop still advances and sleeps 3
				// s for each remaining image.
				while(lRet == 0 && StoredDataLen < lengthToSend){
			
					byte[] storeImage;
					if((lengthToSend-StoredDataLen) > chunkSizeTmp){
						storeImage = new byte[chunkSizeTmp];
					}else{
						storeImage = new byte[lengthToSend-StoredDataLen];
					}
					
					// ByteBuffer.get advances the buffer's position, so each chunk continues where
					// the last one ended.
					loadImage[imageNum].get(storeImage, 0, storeImage.length);
					StoredDataLen += storeImage.length;
					lRet = write(storeImage);
					if(lRet == 402){
 						connectState = false;
						
						TextLog.log.write(TAG,"DownloadNVImage_write_ERROR");

 						if(mConnectThread != null){
							mConnectThread.cancel();
							mConnectThread = null;
						}
						if(mConnectedThread != null){
							mConnectedThread.interrupt();
							bTerminate = true;
							SystemClock.sleep(100);
							
							mConnectedThread.cancel();
							mConnectedThread = null;
						}
						TextLog.log.write(TAG,"DownloadNVImage_Unable to write; closed the socket and get out");
			    	}
				}
				SystemClock.sleep(3000);
			}
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
			// Invalid arguments, including a number format error from the capacity reply, end up
			// as 201.
			lRet = 201;
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
			lRet = 402;
		}catch(BufferUnderflowException e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
			lRet = 402;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
			lRet = 102;
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
			lRet = 501;
		}
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			this.Disconnect(0);
		}
		return lRet;
	}
	
	/**
	 * Sends ESC L and records page mode on success; a failed write closes the link and leaves
	 * mIsPageMode as it was. Only the four SPP_ models are accepted.
	 */
	public int SelectPageMode(){
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.write(TAG,"SelectPageMode status fail : ");
			return StatusCheck;
		}
		if(!connectState){
			int ret2 = ReConnect();
			if(ret2 != 0){
				if(m_lState == BXL_STS_MSRMODE){
					recievedState = false;
					MsgType = 2;
				}
				ret = 401;
				return ret;
			}
		}
		if(m_lState == BXL_STS_MSRMODE){
			recievedState = false;
			MsgType = 2;
		}
		try{
			int lRet = GetPrinterModel();
			if(lRet == SPP_R200 
			|| lRet == SPP_R300
			|| lRet == SPP_R200II
			|| lRet == SPP_R400){
			}else{
				if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
					this.Disconnect(0);
				}
				ret = 103;
				throw new Exception("This command is not supported for the model");
			}
			ret = write(new byte[] {0x1B, 0x4C});
			if(ret == 0){
				mIsPageMode = true;
			}else{
				connectState = false;
				if(mConnectThread != null){
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if(mConnectedThread != null){
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}
			if(m_lState == BXL_STS_MSRMODE){
				recievedState = false;
				MsgType = 2;
			}
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
		}
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			this.Disconnect(0);
		}
		return ret;
	}

	/**
	 * Sends ESC S and leaves page mode on success; a failed write closes the link.
	 */
	public int SelectStandardMode(){
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.write(TAG,"SelectStandardMode status fail : ");
			return StatusCheck;
		}
		if(!connectState){
			int ret2 = ReConnect();
			if(ret2 != 0){
				if(m_lState == BXL_STS_MSRMODE){
					recievedState = false;
					MsgType = 2;
				}
				ret = 401;
				return ret;
			}
		}
		if(m_lState == BXL_STS_MSRMODE){
			recievedState = false;
			MsgType = 2;
		}
		try{
			int lRet = GetPrinterModel();
			if(lRet == SPP_R200 
			|| lRet == SPP_R300
			|| lRet == SPP_R200II
			|| lRet == SPP_R400){
			}else{
				if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
					this.Disconnect(0);
				}
				ret = 103;
				throw new Exception("This command is not supported for the model");
			}
			ret = write(new byte[] {0x1B, 0x53});
			if(ret == 0){
				mIsPageMode = false;
			}else{
				connectState = false;
				if(mConnectThread != null){
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if(mConnectedThread != null){
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}
			if(m_lState == BXL_STS_MSRMODE){
				recievedState = false;
				MsgType = 2;
			}
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
		}
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			this.Disconnect(0);
		}
		return ret;
	}

	
	/**
	 * Sends ESC W with x, y, width and height as two bytes each, low byte first, so 600 becomes
	 * 88, 2. It requires page mode, else returns 103 before any I/O.
	 */
	public int SetPrintArea(int startX, int startY, int areaWidth, int areaHeight){
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.write(TAG,"SetPrintArea status fail : ");
			return StatusCheck;
		}
		if(mIsPageMode == false){
			return 103;
		}
		if(!connectState){
			int ret2 = ReConnect();
			if(ret2 != 0){
				if(m_lState == BXL_STS_MSRMODE){
					recievedState = false;
					MsgType = 2;
				}
				ret = 401;
				return ret;
			}
		}
		if(m_lState == BXL_STS_MSRMODE){
			recievedState = false;
			MsgType = 2;
		}
		try{
			int lRet = GetPrinterModel();
			if(lRet == SPP_R200 
			|| lRet == SPP_R300
			|| lRet == SPP_R200II
			|| lRet == SPP_R400){
			}else{
				if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
					this.Disconnect(0);
				}
				ret = 103;
				throw new Exception("This command is not supported for the model");
			}
			// Exactly 10 bytes: the two command bytes and four 16-bit values.
			ByteBuffer bb = ByteBuffer.allocate(10);
			bb.put((byte)0x1B);
			bb.put((byte)0x57);	
			int j = 0;
			j = startX;				//x
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH
			j = startY;				//y
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH
			j = areaWidth;			//dx
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH
			j = areaHeight;			//dy
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH

			ret = write(bb.array());
			if(ret == 402){
				connectState = false;											
				if(mConnectThread != null){
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if(mConnectedThread != null){
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}
			if(m_lState == BXL_STS_MSRMODE){
				recievedState = false;
				MsgType = 2;
			}
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.write(TAG,e.toString());
		}
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			this.Disconnect(0);
		}
		return ret;
	}

    /**
     * Sends ESC T with prnFlag unchecked; the BXL_PD_* constants hold 0 to 3. Requires page mode
     * and one of the four SPP_ models.
     */
    public int SelectPrintDirection(int prnFlag) {
        if (StatusCheck == 0) {
            if (mIsPageMode == false) {
                return 103;
            }

            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }

            int rtnState = 0;
            try {
                int printerModel = GetPrinterModel();
                if ((printerModel == SPP_R200) || (printerModel == SPP_R300)
                        || (printerModel == SPP_R200II) || (printerModel == SPP_R400)) {
                    ByteBuffer sot = ByteBuffer.allocate(3);
                    sot.put((byte) 27);
                    sot.put((byte) 84);
                    sot.put((byte) prnFlag);

                    rtnState = write(sot.array());

                    if (rtnState == 402) {
                        connectState = false;

                        if (mConnectThread != null) {
                            mConnectThread.cancel();
                            mConnectThread = null;
                        }

                        if (mConnectedThread != null) {
                            mConnectedThread.interrupt();
                            bTerminate = true;
                            SystemClock.sleep(100);
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                    }

                } else {
                    if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
                        Disconnect(0);
                    }
                    rtnState = 103;
                    throw new Exception("This command is not supported for the model");
                }

                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
            } catch (Exception e) {

                e.printStackTrace();
                TextLog.log.write(TAG, e.toString());
            }
            if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
                Disconnect(0);
            }
            return rtnState;
        } else {
            TextLog.log.write(TAG, "LineFeed_Printer status fail : ");
            return StatusCheck;
        }
    }

    /**
     * For the five models listed runs ConfigurationTool against reAddr to read settings, waits 1
     * s, then fills param[0] with the system name and param[1] with the SSID. param needs at least
     * two entries; other models return 103.
     */
    public int GetConfiguration(String[] param) {

        int rt = -1;
        int printerModel = GetPrinterModel();

        if ((printerModel == SPP_R300) || (printerModel == SRP_F310)
                || (printerModel == SRP_F312) || (printerModel == SPP_R200II)
                || (printerModel == SPP_R400)) {
            rt = mConfigurationTool.start(reAddr, true, null);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.write(TAG, e.toString());
            }

            try {
                // A null from the tool surfaces here as 403.
                param[0] = mConfigurationTool.getSystemName();
                param[1] = mConfigurationTool.getSsid();
            } catch (NullPointerException e) {
                TextLog.log.write(TAG, e.toString());
                rt = 403;
            }
            return rt;
        } else {
            return 103;
        }
    }

    /**
     * Writes param through ConfigurationTool to the device at reAddr for the same five models and
     * returns the tool's result after a 1 s wait.
     */
    public int SetConfiguration(String[] param) {

        int rt = -1;
        int printerModel = GetPrinterModel();

        if ((printerModel == SPP_R300) || (printerModel == SRP_F310)
                || (printerModel == SRP_F312) || (printerModel == SPP_R200II)
                || (printerModel == SPP_R400)) {
            rt = mConfigurationTool.start(reAddr, false, param);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.write(TAG, e.toString());
            }

            return rt;
        } else {
            return 103;
        }
    }

    public String GetSDKVersion() {
        return "1.4.9";
    }

    /**
     * Sends ESC @ after the usual reconnect and status checks, on any model.
     */
    public int InitializePrinter() {
        TextLog.log.write(TAG, "InitializePrinter");

        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }

            int rtnState = 0;
            try {
                recvBytes = 0;

                rtnState = write(
                        new byte[]{
                                (byte) 0x1B, (byte) 0x40
                        }
                );

                if (rtnState == 402) {
                    connectState = false;
                    TextLog.log.write(TAG, "InitializePrinter write error");
                    if (mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if (mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }
                    TextLog.log.write(TAG, "InitializePrinter unable to write; closed the socket and get out");
                }

                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
            }

            catch (Exception e) {
                e.printStackTrace();
                TextLog.log.write(TAG, e.toString());
            }
            if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
                Disconnect(0);
            }
            return rtnState;
        } else {
            TextLog.log.write(TAG, "InitializePrinter status fail : ");
            return StatusCheck;

        }

    }

    /**
     * Sends the two-byte cut command, only on the four SRP_ models; any non-zero write result
     * closes the link.
     */
    public int CutPartially() {
        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }

            int rtnState = 0;
            try {

                int printerModel = GetPrinterModel();
                if ((printerModel == SRP_F310) || (printerModel == SRP_F312)
                        || (printerModel == SRP_350) || (printerModel == SRP_352)) {
                    TextLog.log.write(TAG, "CutPartially");
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    recvBytes = 0;
                    rtnState = write(
                            new byte[]{
                                    (byte) 0x1B, (byte) 0x69
                            }
                    );

                    if (rtnState != 0) {
                        connectState = false;
                        TextLog.log.write(TAG, "CutPartially write error");
                        if (mConnectThread != null) {
                            mConnectThread.cancel();
                            mConnectThread = null;
                        }

                        if (mConnectedThread != null) {
                            mConnectedThread.interrupt();
                            bTerminate = true;
                            SystemClock.sleep(100);
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                        TextLog.log.write(TAG, "CutPartially unable to write; closed the socket and get out");
                    }

                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                } else {
                    rtnState = 103;
                }

            } catch (Exception e) {
                e.printStackTrace();
                TextLog.log.write(TAG, e.toString());
            }
            if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
                Disconnect(0);
            }
            return rtnState;
        } else {
            TextLog.log.write(TAG, "CutPartially status fail : ");
            return StatusCheck;
        }

    }

    /**
     * Sends a 5-byte DLE DC4 command to the drawer on the four SRP_ models; other models get 103.
     */
    public int KickOutDrawer() {

        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }

            int rtnState = 0;
            try {

                int printerModel = GetPrinterModel();
                if ((printerModel == SRP_F310) || (printerModel == SRP_F312)
                        || (printerModel == SRP_350) || (printerModel == SRP_352)) {
                    TextLog.log.write(TAG, "KickOutDrawer");
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    recvBytes = 0;
                    rtnState = write(
                            new byte[]{
                                    (byte) 0x10, (byte) 0x14, (byte) 0x01, (byte) 0x00, (byte) 0x10
                            }
                    );

                    if (rtnState == 402) {
                        connectState = false;
                        TextLog.log.write(TAG, "KickOutDrawer write error");
                        if (mConnectThread != null) {
                            mConnectThread.cancel();
                            mConnectThread = null;
                        }

                        if (mConnectedThread != null) {
                            mConnectedThread.interrupt();
                            bTerminate = true;
                            SystemClock.sleep(100);
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                        TextLog.log.write(TAG, "KickOutDrawer unable to write; closed the socket and get out");
                    }

                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                } else {
                    rtnState = 103;
                }

            } catch (Exception e) {
                e.printStackTrace();
                TextLog.log.write(TAG, e.toString());
            }

            if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
                Disconnect(0);
            }

            return rtnState;
        } else {

            TextLog.log.write(TAG, "KickOutDrawer status fail : ");
            return StatusCheck;
        }
    }

    /**
     * false makes TCP operations close the socket when they finish.
     */
    public void SetConnection(boolean flag) {
        mKeepConnection = flag;
    }

    public String GetSerialNumber() {
        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == BXL_STS_MSRMODE) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return null;
                }
            }

            for (int i = 0; i < recvBuffer.length; i++) {
                recvBuffer[i] = 0;
            }
            // MsgType 11 makes the reader wait for eleven bytes and then return to MsgType 1.
            MsgType = 11;
            int rtnState = write(null);
            if (rtnState == 402) {
                connectState = false;
                TextLog.log.write(TAG, "GetSerialNumber write error");
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }

                if (mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                TextLog.log.write(TAG, "GetSerialNumber unable to write; closed the socket and get out");
            }

            // Polls 100 times, about 10 s, and returns null afterwards whatever arrived.
            for (int i = 0; i < 100; i++) {
                Log.e("debug : ", "recievedState : " + recievedState + MsgType + "  recvbyte : " + recvBytes + "");

                TextLog.log.write(TAG, "GetSerialNumber_readBuffer check repeat :" + i);
                SystemClock.sleep(100);
            }
            if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
                Disconnect(0);
            }
            TextLog.log.write("serialNumber: " + null);
            return null;
        } else {

            TextLog.log.write(TAG, "GetSerialNumber status fail : ");
            return null;
        }
    }

    /**
     * Checks that pin is 4 bytes in the platform encoding and writes them followed by three zero
     * bytes; any other length or null returns 201. A non-zero write result closes the link.
     */
    public int RegisterPin(String pin) {
        TextLog.log.write(TAG, "RegisterPin");

        if (connectState == false) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }

        int rtnState = 0;
        try {
            if (StatusCheck == 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }

                if (pin != null) {
                    byte headerByte[];
                    headerByte = new byte[]{
                    };

                    byte checkByte[];
                    checkByte = pin.getBytes();
                    if (checkByte.length == 4) {

                        // the last three bytes of the buffer stay zero
                        ByteBuffer title = ByteBuffer.allocate(headerByte.length + checkByte.length + 3);
                        title.put(headerByte);
                        title.put(checkByte);

                        recievedState = false;
                        recvBytes = 0;
                        rtnState = write(title.array());

                    } else {
                        rtnState = 201;
                        throw new Exception();
                    }

                } else {
                    rtnState = 201;
                    throw new Exception();
                }

                if (rtnState != 0) {
                    connectState = false;
                    TextLog.log.write(TAG, "RegisterPin_write_ERROR");
                    if (mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if (mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }
                    TextLog.log.write(TAG, "RegisterPin_Unable to write; closed the socket and get out");
                }

                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }

            } else {
                TextLog.log.write(TAG, "RegisterPin_Printer status fail : ");
                rtnState = StatusCheck;
                throw new Exception();

            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return rtnState;

    }

    /**
     * Requires a 32-byte key and a 20-byte KSN in the platform encoding; the frame is key, KSN,
     * then three zero bytes, 55 bytes in all. Other lengths or null return 201.
     */
    public int InitializeDukptKey(String dukptKey, String ksnValue) {
        TextLog.log.write(TAG, "InitializeDukptKey");

        if (connectState == false) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }

        int rtnState = 0;
        try {
            if (StatusCheck == 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }

                if (dukptKey != null && ksnValue != null) {
                    byte headerByte[];
                    headerByte = new byte[]{
                    };

                    byte checkByte1[];
                    checkByte1 = dukptKey.getBytes();

                    byte checkByte2[];
                    checkByte2 = ksnValue.getBytes();

                    if (checkByte1.length == 32 && checkByte2.length == 20) {

                        // the last three bytes of the buffer stay zero
                        ByteBuffer initDukptKey = ByteBuffer
                                .allocate(headerByte.length + checkByte1.length + 3 + checkByte2.length);
                        initDukptKey.put(headerByte);
                        initDukptKey.put(checkByte1);
                        initDukptKey.put(checkByte2);

                        recievedState = false;
                        recvBytes = 0;
                        rtnState = write(initDukptKey.array());

                    } else {
                        rtnState = 201;
                        throw new Exception();
                    }

                } else {
                    rtnState = 201;
                    throw new Exception();
                }

                if (rtnState != 0) {
                    connectState = false;
                    TextLog.log.write(TAG, "InitializeDukptKey_write_ERROR");
                    if (mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if (mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }
                    TextLog.log.write(TAG, "InitializeDukptKey_Unable to write; closed the socket and get out");
                }

                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }

            } else {
                TextLog.log.write(TAG, "InitializeDukptKey_Printer status fail : ");
                rtnState = StatusCheck;
                throw new Exception();

            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return rtnState;

    }

    /**
     * Sends a length (sentinel length plus 2, low byte first), class '2', the track digit and up
     * to 10 sentinel bytes. Track must be 1 to 3 and the sentinel non-null, else 201.
     */
    public int SetStartSentinel(int track, String startSentinel) {
        TextLog.log.write(TAG, "SetStartSentinel");

        if (connectState == false) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }

        int rtnState = 0;
        try {
            if (StatusCheck == 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }

                if (startSentinel != null && (track >= 1 && track <= 3)) {
                    byte headerByte[];
                    headerByte = new byte[]{
                    };

                    byte checkByte[];
                    checkByte = startSentinel.getBytes();

                    byte lenTmpData = 0;
                    byte sepLenTmpData = 0;
                    // A 2-byte sentinel gives length bytes 4, 0.
                    sepLenTmpData = (byte) ((checkByte.length + 2) / 256); // 나눗셈
                    lenTmpData = (byte) ((checkByte.length + 2) % 256); // 나머지

                    byte classByte = 0x32;
                    // Track 1 gives '1', track 3 gives '3'.
                    byte modeByte = (byte) (0x30 + track);

                    if (checkByte.length <= 10) {

                        // the last three bytes of the buffer stay zero
                        ByteBuffer initStartSentinel = ByteBuffer.allocate(headerByte.length
                                + checkByte.length + 7);
                        initStartSentinel.put(headerByte);

                        initStartSentinel.put(lenTmpData);
                        initStartSentinel.put(sepLenTmpData);
                        initStartSentinel.put(classByte);
                        initStartSentinel.put(modeByte);

                        initStartSentinel.put(checkByte);

                        recievedState = false;
                        recvBytes = 0;

                        rtnState = write(initStartSentinel.array());

                    } else {
                        rtnState = 201;
                        throw new Exception();
                    }

                } else {
                    rtnState = 201;
                    throw new Exception();
                }

                if (rtnState != 0) {
                    connectState = false;
                    TextLog.log.write(TAG, "SetStartSentinel_write_ERROR");
                    if (mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if (mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }
                    TextLog.log.write(TAG, "SetStartSentinel_Unable to write; closed the socket and get out");
                }

                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }

            } else {
                TextLog.log.write(TAG, "SetStartSentinel_Printer status fail : ");
                rtnState = StatusCheck;
                throw new Exception();
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }

        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return rtnState;
    }
    
    public int SetEndSentinel(int trackNo, String strEndSentinel)
    {
        TextLog.log.write(TAG, "SetEndSentinel");
        int ret = 0;
        int count;
        if (!connectState)
        {
            ret = ReConnect();
            if (ret !=0 ) {
                ret = 401;
                if(m_lState==BXL_STS_MSRMODE){
                    recievedState = false;
                    MsgType = 2;
                }
                return ret;
            }
        }
        try {
            if(StatusCheck != 0) {
                TextLog.log.write(TAG, "SetEndSentinel_Printer status fail : " );
                ret = StatusCheck;
                throw (new Exception());
            }
            if(m_lState==BXL_STS_MSRMODE){
                recievedState = false;
                MsgType = 2;
            }
            // 201 is preset so each validation throw below returns it.
            ret = 201;
            /**
             * Set end sentinel: 0x08 'M' 'S' (length, 2 bytes) 0x33 n sentinel,
             * n = track number 1..3, sentinel up to 10 bytes.
             **/
            if (strEndSentinel == null) {
                throw (new Exception());
            }

            if((trackNo <1) || (trackNo>3)){
                throw (new Exception());
            }

            byte[] ctrlbuffer = strEndSentinel.getBytes();
            if (ctrlbuffer.length > 10) {
                throw (new Exception());
            }

            ByteBuffer mBuffer = ByteBuffer.allocate(ctrlbuffer.length + 7);
            byte[] bytes = new byte[3];
            bytes[0] = 0x08;
            bytes[1] = 0x4d;
            bytes[2] = 0x53;
            mBuffer.put(bytes);
            // Length counts the sentinel plus class and track bytes; a 3-byte sentinel gives 5, 0.
            mBuffer.put((byte) ((ctrlbuffer.length + 2) % 256));
            mBuffer.put((byte) ((ctrlbuffer.length + 2) / 256));
            mBuffer.put((byte) 0x33);
            mBuffer.put((byte) (0x30 + trackNo));
            mBuffer.put(ctrlbuffer);

            recievedState = false;
            recvBytes = 0;
            // an exception from write() leaves 0 as the result
            ret = 0;
            count = write(mBuffer.array());
            if (count != 0) {
                ret = count;
                connectState = false;
                TextLog.log.write(TAG, "SetEndSentinel_write_ERROR");
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
                if (mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                TextLog.log.write(TAG,"SetEndSentinel_Unable to write; closed the socket and get out");
            }
            if(m_lState==BXL_STS_MSRMODE){
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return ret;
    }

    /*
     * Queries the start sentinel of the given magnetic head track (1 to 3).
     * Returns null when it could not be read.
     */
    public String GetStartSentinel(int trackNo) {
        // Sends 0x08 'M' 'S', length 2, class '4' and the track digit, then takes the first reply.
        // If it starts 0x37 0x81 with the track digit, bytes from index 3 up to a 0x1F separator,
        // at most 10, become the result. The result is also stored in mTrack1Start to
        // mTrack3Start, even when null.
        TextLog.log.write(TAG, "GetStartSentinel");
        String resultdata = null;
        ByteBuffer recBuffer;
        int status = 0;
        if (!connectState) {
            status = ReConnect();
            if (status !=0 ) {
                if(m_lState==BXL_STS_MSRMODE){
                    recievedState = false;
                    MsgType = 2;
                }
                return resultdata;
            }
        }
        try {
            if(StatusCheck != 0) {
                TextLog.log.write(TAG, "GetStartSentinel_Printer status fail : " );
                throw (new Exception());
            }
            if(m_lState==BXL_STS_MSRMODE){
                recievedState = false;
                MsgType = 2;
            }
            if((trackNo <1) || (trackNo>3)) {
                throw (new Exception());
            }

            // Byte 4 stays 0, the high byte of the length.
            ByteBuffer mBuffer = ByteBuffer.allocate(7);
            byte[] bytes = new byte[6];
            bytes[0] = 0x08;
            bytes[1] = 0x4d;
            bytes[2] = 0x53;
            bytes[3] = 0x02;
            bytes[5] = 0x34;
            mBuffer.put(bytes);
            mBuffer.put((byte) (0x30 + trackNo));

            recievedState = false;
            recvBytes = 0;
            status = write(mBuffer.array());
            if (status != 0) {
                connectState = false;
                TextLog.log.write(TAG, "GetEndSentinel_write_ERROR");
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
                if (mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                TextLog.log.write(TAG, "GetStartSentinel_Unable to write; closed the socket and get out");
            }
            // Holds at most the 10 bytes the loop below can copy.
            recBuffer = ByteBuffer.allocate(10);
            MsgType = 1;
            // 通信確認
            for (int i = 0; i <100; i++) {
                Log.e("tracer : ",
                        "recievedState : " + recievedState + "   msgtype : " + MsgType + "  recvbyte : " + recvBytes);
                if (recievedState == true) {
                    if ((recvBuffer[0] == (byte) 0x37)
                            && ((0xff&recvBuffer[1]) == (0x81)) && (recvBuffer[2] == (0x30 + trackNo))) {
                        int j;
                        // The j < 13 limit caps the copy at 10 bytes even without a separator.
                        for (j = 3; recvBuffer[j] != (byte) 0x1f && j < 13; j++) {
                            recBuffer.put(recvBuffer[j]);
                        }
                        int n = j - 3;
                        ByteBuffer recBuf = ByteBuffer.allocate(n);
                        recBuf.put(recBuffer.array(), 0, n);
                        resultdata = new String(recBuf.array());
                    }
                    // stop at the first reply, whether it matches or not
                    break;
                } else {
                    TextLog.log.write(TAG, "GetStartSentinel_readBuffer check repeat :" + i);
                    SystemClock.sleep(100);
                }
            }
            if(m_lState==BXL_STS_MSRMODE){
                recievedState = false;
                MsgType = 2;
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }

        // Stored only for tracks 1 to 3; an invalid track returns null without storing.
        switch (trackNo) {
        case 1:
            mTrack1Start = resultdata;
            TextLog.log.write(TAG, "Track" + trackNo + " start sentinel: " + mTrack1Start);
            break;
        case 2:
            mTrack2Start = resultdata;
            TextLog.log.write(TAG, "Track" + trackNo + " start sentinel: " + mTrack2Start);
            break;
        case 3:
            mTrack3Start = resultdata;
            TextLog.log.write(TAG, "Track" + trackNo + " start sentinel: " + mTrack3Start);
            break;
        }
        return resultdata;
    }

    /*
     * Queries the end sentinel of the given magnetic head track (1 to 3).
     * Returns null when it could not be read.
     */
    public String GetEndSentinel(int trackNo) {
        // Sends the same query as GetStartSentinel and reads the part after the 0x1F separator up
        // to a zero byte, at most 10 bytes, trimmed. The result is stored in mTrack1End to
        // mTrack3End.
        TextLog.log.write(TAG, "GetEndSentinel");
        String resultData = null;
        ByteBuffer sbuff;
        int status = 0;
        if (!connectState) {
            status = ReConnect();
            if (status !=0) {
                if(m_lState==BXL_STS_MSRMODE){
                    recievedState = false;
                    MsgType = 2;
                }
                return resultData;
            }
        }
        try {
            if(StatusCheck != 0) {
                TextLog.log.write(TAG, "GetStartSentinel_Printer status fail : " );
                throw (new Exception());
            }
            if(m_lState==BXL_STS_MSRMODE){
                recievedState = false;
                MsgType = 2;
            }
            if((trackNo <1) || (trackNo>3)) {
                throw (new Exception());
            }

            ByteBuffer mBuffer = ByteBuffer.allocate(7);
            byte[] bytes = new byte[6];
            bytes[0] = 0x08;
            bytes[1] = 0x4d;
            bytes[2] = 0x53;
            bytes[3] = 0x02;
            bytes[5] = 0x34;
            mBuffer.put(bytes);
            mBuffer.put((byte) (0x30 + trackNo));

            recievedState = false;
            recvBytes = 0;
            status = write(mBuffer.array());
            if (status != 0) {
                connectState = false;
                TextLog.log.write(TAG, "GetEndSentinel_write_ERROR");
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
                if (mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                TextLog.log.write(TAG, "GetEndSentinel_Unable to write; closed the socket and get out");
            }
            sbuff = ByteBuffer.allocate(10);
            MsgType = 1;
            // 通信確認
            for (int i = 0; i < 100; i++) {
                Log.e("tracer : ",
                        "recievedState : " + recievedState + "   msgtype : " + MsgType + "  recvbyte : " + recvBytes);
                if (recievedState == true) {
                    if ((recvBuffer[0] == (byte) 0x37)
                            && ((0xff&recvBuffer[1]) == (0x81))
                            && (recvBuffer[2] == (0x30 + trackNo))) {
                        int j;
                        // Only finds the separator position; no bytes are copied in this loop.
                        for (j = 3; recvBuffer[j] != (byte) 0x1f && j < 13; j++) {
                        }
                        int k = 0;
                        // Copies at most 10 bytes after j, stopping at the 0x00 terminator.
                        // At j = 13 this reads up to index 23, well inside recvBuffer.
                        for (k = j + 1; recvBuffer[k] != (byte) 0x00 && k < j + 11; k++) {
                            sbuff.put(recvBuffer[k]);
                        }
                        // sbuff.array() is always 10 bytes, so unused zeros are in the string, and
                        // trim removes them because they are below space.
                        resultData = new String(sbuff.array());
                        resultData = resultData.trim();
                    }
                    // stop at the first reply, whether it matches or not
                    break;
                } else {
                    TextLog.log.write(TAG, "GetEndSentinel_readBuffer check repeat :" + i);
                    SystemClock.sleep(100);
                }
            }
            if(m_lState==BXL_STS_MSRMODE){
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.write(TAG, e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }

        switch (trackNo) {
        case 1:
            mTrack1End = resultData;
            TextLog.log.write(TAG, "Track" + trackNo + " end sentinel: " + mTrack1End);
            break;
        case 2:
            mTrack2End = resultData;
            TextLog.log.write(TAG, "Track" + trackNo + " end sentinel: " + mTrack2End);
            break;
        case 3:
            mTrack3End = resultData;
            TextLog.log.write(TAG, "Track" + trackNo + " end sentinel: " + mTrack3End);
            break;
        }
        return resultData;
    }

    /**
     * Parses one magnetic-card frame into the track buffers. It first clears all three tracks and
     * flags, then accepts only frames starting 0x02, a type byte 'A' to 'F' and '1', and ending
     * 0x03 0x0D 0x0A. 'A', 'B' and 'D' carry tracks 1, 2 and 3 alone; 'C', 'E' and 'F' carry two
     * or three tracks split by 0x1C from index 6.
     */
    private void ptrmsrGetDataReceiveData(byte[] data, int len) {
        int idx;

        for (idx = 0; idx < MsrTrack1.length; ++idx) {
            MsrTrack1[idx] = 0;
        }
        MsrTrack1_Status = 0;

        for (idx = 0; idx < MsrTrack2.length; ++idx) {
            MsrTrack2[idx] = 0;
        }
        MsrTrack2_Status = 0;

        for (idx = 0; idx < MsrTrack3.length; ++idx) {
            MsrTrack3[idx] = 0;
        }
        MsrTrack3_Status = 0;

        // Any rejected frame returns here with all tracks cleared, so an earlier swipe is lost
        // too.
        if (len < 3)
            return;
        if (data[0] != 0x02)
            return;
        if (0x41 <= data[1] && data[1] <= 0x46) {
            if (data[2] != 0x31)
                return;

            if ((data[len - 3] != msr_track_tail[0]) ||
                (data[len - 2] != msr_track_tail[1]) ||
                (data[len - 1] != msr_track_tail[2]))
                return;

            if (data[1] <= 0x41) {
                if (len - 8 > MsrTrack1.length)
                    return;
                // A single track is len - 8 bytes from index 5; a 20-byte frame gives 12 data
                // bytes.
                for (idx = 0; idx < len - 8; ++idx) {
                    MsrTrack1[idx] = data[5 + idx];
                }
                MsrTrack1_Status = 1;
            } else if (data[1] <= 0x42) {
                if (len - 8 > MsrTrack2.length)
                    return;
                for (idx = 0; idx < len - 8; ++idx) {
                    MsrTrack2[idx] = data[5 + idx];
                }
                MsrTrack2_Status = 1;
            }
            else if (data[1] <= 0x43) {
                // The first 0x1C splits the two tracks; with no separator both lengths stay 0 but
                // both flags are still set.
                int track1len = 0, track2pos = 0, track2len = 0;
                for (idx = 6; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track1len = idx-6;
                        track2pos = idx+1;
                        track2len = len-track2pos-3;
                        break;
                    }
                }
                if (track1len > MsrTrack1.length || track2len > MsrTrack2.length)
                    return;
                for (idx = 0; idx < track1len; ++idx) {
                    MsrTrack1[idx] = data[6 + idx];
                }
                MsrTrack1_Status = 1;
                for (idx = 0; idx < track2len; ++idx) {
                    MsrTrack2[idx] = data[track2pos + idx];
                }
                MsrTrack2_Status = 1;
            } else if (data[1] <= 0x44) {
                if (len - 8 > MsrTrack3.length)
                    return;
                for (idx = 0; idx < len - 8; ++idx) {
                    MsrTrack3[idx] = data[5 + idx];
                }
                MsrTrack3_Status = 1;
            } else if (data[1] <= 0x45) {
                int track2len = 0, track3pos = 0, track3len = 0;
                for (idx = 6; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track2len = idx-6;
                        track3pos = idx+1;
                        track3len = len-track3pos-3;
                        break;
                    }
                }
                if (track2len > MsrTrack2.length || track3len > MsrTrack3.length)
                    return;
                for (idx = 0; idx < track2len; ++idx) {
                    MsrTrack2[idx] = data[6 + idx];
                }
                MsrTrack2_Status = 1;
                for (idx = 0; idx < track3len; ++idx) {
                    MsrTrack3[idx] = data[track3pos + idx];
                }
                MsrTrack3_Status = 1;
            } else if (data[1] <= 0x46) {
                // Three tracks need two separators; the second search starts right after the
                // first.
                int track1len = 0, track2pos = 0, track2len = 0, track3pos = 0, track3len = 0;
                for (idx = 6; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track1len = idx-6;
                        track2pos = idx+1;
                        break;
                    }
                }
                for (idx = track2pos; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track2len = idx-track2pos;
                        track3pos = idx+1;
                        track3len = len-track3pos-3;
                        break;
                    }
                }

                // Out-of-range copies are caught and clear all three flags.
                try {
                    for (idx = 0; idx < track1len; ++idx) {
                        MsrTrack1[idx] = data[6 + idx];
                    }
                    MsrTrack1_Status = 1;
                    for (idx = 0; idx < track2len; ++idx) {
                        MsrTrack2[idx] = data[track2pos + idx];
                    }
                    MsrTrack2_Status = 1;
                    for (idx = 0; idx < track3len; ++idx) {
                        MsrTrack3[idx] = data[track3pos + idx];
                    }
                    MsrTrack3_Status = 1;
                } catch (ArrayIndexOutOfBoundsException e) {
                    TextLog.log.write(TAG, e.toString());
                    MsrTrack1_Status = 0;
                    MsrTrack2_Status = 0;
                    MsrTrack3_Status = 0;
                }
            }
        }
    }

    /**
     * Expands text with ESC | escape sequences into printer commands in globaliOutBuffer. It emits
     * the random prefix and a reset block, then walks the input until the first zero byte,
     * decoding ESC | [digits] [lower-case letter] upper-case command: F feeds lines, N resets, A
     * aligns, B prints a stored image, C sets style. Style changes collect in cBit and are flushed
     * as ESC ! before the next printed byte, CR or LF. Returns 0 on reaching the zero.
     */
    private int ptrPrintEscText(byte[] buf, int iLen) {
        final byte[] ESC_FontUnderline = { 0x1B, 0x2D, 0x00 }; /* ESC - n : underline */
        final byte[] SaveGS_FontSize = new byte[3];
        int iCurPrn = 0;
        int iAddr = 0;
        int iSave_num2 = 0;
        int iOffset = 0;
        byte cChar = 0;
        byte cChar1 = 0;
        byte cChar2 = 0; /* sub command of the previous escape sequence */
        byte cChar3 = 0; /* command of the previous escape sequence */
        byte cCmd = 0;
        byte[] byBufBoth;
        byte[] setCharsetFeed = new byte[12];
        byte cBit = 0;
        byte cSave_num1 = 0;
        boolean bChSize = false;
        boolean bESC_OK = true;
        byte[] ESC_INIT = { 0x1B, 0x3D, 0x01, 0x1B, 0x61, 0x00 };
        byte[] ESC_PrintMode = { 0x1B, 0x21, 0x00 };

        byte[] SecurityCode = new byte[128];
        for (int i = 0; i < 128; i++) {
            SecurityCode[i] = 0;
        }

        // The prefix is the first thing in the output, ahead of the reset block.
        iOffset = MakeSecurityCode(SecurityCode);
        inputOutBuffer(SecurityCode, iOffset);

        // Copies buf into an array one longer so a zero always ends the scan.
        byBufBoth = ByteBuffer.allocate(buf.length + 1).array();
        for (int i = 0; i < buf.length; i++) {
            byBufBoth[i] = buf[i];
        }
        byBufBoth[buf.length] = 0;

        iAddr = ESC_INIT.length;
        for (int i = 0; i < iAddr; i++) {
            setCharsetFeed[i] = ESC_INIT[i];
        }

        // Adds ESC t with the current code page; setCharsetFeed then holds 12 bytes and is resent
        // at the end and for N.
        if (0 <= m_cCodePage) {
            setCharsetFeed[iAddr++] = (byte) 0x1B;
            setCharsetFeed[iAddr++] = (byte) 0x74;
            setCharsetFeed[iAddr++] = (byte) (m_cCodePage & 0xFF);
        }
        int iPrintModeSize = ESC_PrintMode.length;
        for (int i = 0; i < iPrintModeSize; i++) {
            setCharsetFeed[iAddr + i] = ESC_PrintMode[i];
        }
        iAddr += iPrintModeSize;

        inputOutBuffer(setCharsetFeed, iAddr);
        iOffset = iAddr;
        iAddr = 0;
        do {
            cChar = byBufBoth[iCurPrn];
            if (cChar == 0x00) {
                /* ----- Check Null char ----- */
                inputOutBuffer(setCharsetFeed, iOffset);

                // At the end the reset block and GS B off are appended so later output starts in
                // plain style.
                inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);
                return 0;
            } else if (cChar == 0x0a) {
                /* ----- Check LF char ----- */
                if (cBit != cSave_num1) {
                    // Pending style is flushed before the line break so it applies to the next
                    // line.
                    ESC_FontChar[2] = (byte) cBit;
                    inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    cSave_num1 = cBit;
                }
                if (bChSize) {
                    bChSize = false;
                    inputOutBuffer(SaveGS_FontSize, 3);
                }
                inputOutBuffer(ESC_LF, ESC_LF.length);
                iCurPrn++;
                continue;
            } else if (cChar == 0x0d) {
                /* ----- Check CR char ----- */
                if (cBit != cSave_num1) {
                    ESC_FontChar[2] = (byte) cBit;
                    inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    cSave_num1 = cBit;
                }
                if (bChSize) {
                    bChSize = false;
                    inputOutBuffer(SaveGS_FontSize, 3);
                }
                inputOutBuffer(ESC_CR, ESC_CR.length);
                iCurPrn++;
                continue;
            }

            // ESC followed by anything but '|' is not decoded; the ESC byte is copied out as
            // ordinary data and the scan resumes at the next byte.
            if (cChar == 0x1B) {
                /* ----- Check ESC CMD ----- */
                if (byBufBoth[iCurPrn + 1] != 0x7C) {
                    bESC_OK = false;
                }

                if (bESC_OK) {
                    /* ESC | [number] [sub command] command */
                    cChar1 = byBufBoth[iCurPrn + 2];
                    /* ----- Check Number ----- */
                    if ((cChar1 >= 0x30 && cChar1 <= 0x39)) {
                        iSave_num2 = 0;
                        iAddr = 0;
                        // Reads the decimal count; "ESC|3lF" gives iSave_num2 3 and leaves iAddr
                        // past the digit.
                        do {
                            iSave_num2 = iSave_num2 * 10 + (byBufBoth[(iCurPrn + 2) + iAddr] - 0x30);
                            iAddr++;
                            cChar1 = byBufBoth[(iCurPrn + 2) + iAddr];
                        } while ((cChar1 >= 0x30 && cChar1 <= 0x39));

                        // cChar2 and cChar3 are reset to '-' when a sequence starts, so a command
                        // with no lower-case letter gets '-' as its sub command.
                        cChar2 = 45;
                        cChar3 = 45;
                    } else {
                        iSave_num2 = 0;
                        cChar2 = 45;
                        cChar3 = 45;
                        iAddr = 0;
                    }
                }

                if (bESC_OK) {
                    cChar1 = byBufBoth[(iCurPrn + 2) + iAddr];
                    // A lower-case letter must be followed by a letter command; "ESC|3lF" advances
                    // iAddr to 3.
                    if ((cChar1 >= 0x61 && cChar1 <= 0x7a)) {
                        /* lower-case sub command followed by the command letter */
                        cCmd = byBufBoth[(iCurPrn + 2) + iAddr + 1];
                        if ((cCmd >= 0x41 && cCmd <= 0x5a) || (cCmd >= 0x61 && cCmd <= 0x7a)) {
                            iAddr += 2;
                        } else {
                            iAddr++;
                            cCmd = cChar3;
                            bESC_OK = false;
                        }
                    } else if ((cChar1 >= 65 && cChar1 <= 90)) {
                        /* command letter only, the sub command is kept */
                        iAddr++;
                        // An upper-case letter alone is the command, with '-' as sub command;
                        // "ESC|2C" is read as size 2.
                        cCmd = cChar1;
                        cChar1 = cChar2;
                    } else if (cChar1 == 0x76) {
                        cChar1 = cChar2;
                        cCmd = cChar3;
                    } else {
                        cChar1 = cChar2;
                        cCmd = cChar3;
                        bESC_OK = false;
                    }
                } else {
                    cChar1 = cChar2;
                    cCmd = cChar3;
                }

                if (bESC_OK) {
                    /* Let's String process */
                    iCurPrn += iAddr + 2;
                    // iCurPrn has moved past ESC, '|' and iAddr bytes; "ESC|cA" takes 4 bytes.
                    switch (cCmd) {
                    case 0x46:
                        /* ----- Line feeds ----- */
                        if (iSave_num2 < 1) {
                            // A missing count means one line, so "ESC|lF" feeds once and "ESC|4lF"
                            // four times.
                            iSave_num2 = 1;
                        }
                        if (iSave_num2 != 0) {
                            if (cChar1 == 0x6c) {
                                inputOutBuffer_uiCount(ESC_LF, ESC_LF.length, iSave_num2);
                            } else {
                                bESC_OK = false;
                            }
                        }
                        break;

                    case 0x4E:
                        /* ----- Back to normal ----- */
                        inputOutBuffer(setCharsetFeed, iOffset);
                        // N resends the reset block, sets GS ! to 0, turns reverse off and clears
                        // the pending style bits.
                        GS_FontSize[2] = 0;
                        inputOutBuffer(GS_FontSize, GS_FontSize.length);
                        inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);
                        cBit = 0;
                        break;

                    case 0x41:
                        /* ----- Alignment ----- */
                        if (cChar1 == 0x63) {
                            inputOutBuffer(ESC_AlignCenter, ESC_AlignCenter.length);
                        } else if (cChar1 == 0x6C) {
                            inputOutBuffer(ESC_AlignNormal, ESC_AlignNormal.length);
                        } else if (cChar1 == 0x72) {
                            inputOutBuffer(ESC_AlignRight, ESC_AlignRight.length);
                        }
                        break;

                    /* ----- Print BMP file ----- */
                    case 0x42:
                        // 1B and 2B emit iImage1 or iImage2 when loaded; other numbers do nothing.
                        if (iSave_num2 == 1) {
                            if (iImage1 != null) {
                                inputOutBuffer(iImage1, iImage1Size);
                            }
                        } else if (iSave_num2 == 2) {
                            if (iImage2 != null) {
                                inputOutBuffer(iImage2, iImage2Size);
                            }
                        }
                        break;

                    /* ----- Character style ----- */
                    case 0x43:
                        if (cChar1 != 0x2D) {
                            if (cChar1 == 0x62) {
                                if (iSave_num2 == 0) {
                                    cBit |= 0x08;
                                }
                            } else if (cChar1 == 0x68) {
                                // nhC sets the width nibble to n-1, so "ESC|2hC" puts 0x10 in GS
                                // !; the size is sent before the next printed byte.
                                if (1 <= iSave_num2 && iSave_num2 <= 8) {
                                    GS_FontSize[2] &= 0x0F;
                                    GS_FontSize[2] += (byte) (((iSave_num2 - 1) * 16) & 0xff);

                                    int k = 0;
                                    for (k = 0; k < GS_FontSize.length; k++) {
                                        SaveGS_FontSize[k] = GS_FontSize[k];
                                    }

                                    bChSize = true;
                                }
                            } else if (cChar1 == 0x72) {
                                /* ----- White/Black Reverse Print ----- */
                                if (iSave_num2 == 0) {
                                    inputOutBuffer(GS_B_Enabled, GS_B_Enabled.length);
                                }
                            } else if (cChar1 == 0x75) {
                                /* ----- Underline ----- */
                                if (iSave_num2 == 0) {
                                    // uC alone queues the ESC ! underline bit, while 1uC and 2uC
                                    // send ESC - 1 or 2 at once.
                                    cBit |= 0x80;
                                } else if (iSave_num2 == 1) {
                                    ESC_FontUnderline[2] = 1;
                                    inputOutBuffer(ESC_FontUnderline, ESC_FontUnderline.length);
                                } else if (iSave_num2 == 2) {
                                    ESC_FontUnderline[2] = 2;
                                    inputOutBuffer(ESC_FontUnderline, ESC_FontUnderline.length);
                                }
                            } else if (cChar1 == 0x76) {
                                if (1 <= iSave_num2 && iSave_num2 <= 8) {
                                    GS_FontSize[2] &= 0xF0;
                                    GS_FontSize[2] += (byte) ((iSave_num2 - 1) & 0xff);

                                    int k = 0;
                                    for (k = 0; k < GS_FontSize.length; k++) {
                                        SaveGS_FontSize[k] = GS_FontSize[k];
                                    }

                                    bChSize = true;
                                }
                            }
                        } else if ((1 <= iSave_num2 && iSave_num2 <= 4)) {
                            /* ----- Character Size ----- */
                            cBit &= 0xCF;
                            // nC with n from 1 to 4 picks ESC ! size bits: 2 sets 0x20, 3 sets
                            // 0x10 and 4 sets both.
                            if (iSave_num2 == 2 || iSave_num2 == 4) {
                                cBit |= 0x20;
                            }
                            if (iSave_num2 >= 3) {
                                cBit |= 0x10;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // The command and sub command are kept as context for the next sequence.
                    cChar3 = cCmd;
                    cChar2 = cChar1;
                    if (bESC_OK) {
                        continue;
                    }
                } else {
                    cChar3 = cCmd;
                    cChar2 = cChar1;
                }
            }

            bESC_OK = true;

            // Pending ESC ! and GS ! changes go out only just before a printed byte, CR or LF.
            if (cSave_num1 != cBit) {
                ESC_FontChar[2] = (byte) cBit;
                inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                cSave_num1 = cBit;
            }

            if (bChSize) {
                bChSize = false;
                inputOutBuffer(SaveGS_FontSize, 3);
            }

            // The current byte is copied as text and the scan advances one position.
            byte[] short_buf = new byte[1];
            short_buf[0] = byBufBoth[iCurPrn];
            iCurPrn++;
            inputOutBuffer(short_buf, 1);

        } while (true);

    }

    /**
     * Returns iStart plus a random value in 0 to 32766 reduced modulo the range size, so
     * RandomFun(0, 300) yields 0 to 300; nextInt never returns a negative here.
     */
    private int RandomFun(int iStart, int iRange) {
        int iResult;

        Random r = new Random();
        iResult = r.nextInt(32767);

        if (iResult < 0) {
            iResult = iResult * -1;
        }

        iResult = iResult % (iRange - iStart + 1) + iStart;

        return iResult;
    }

    /**
     * make security random securitycode
     * 
     * @param buf
     *            - buf
     * @return number of bytes written to buf
     */
    private int MakeSecurityCode(byte[] buf) {
        // Writes a randomised prefix: a 6-byte header carrying iSize (81 to 99) and iDot (1 to 29,
        // not dividing iSize), 2+iMod bytes from ESC_BlackMark, one of five 3-byte commands chosen
        // by iMod, then more ESC_BlackMark bytes up to siSize. The total is 6 + siSize, between 18
        // and 25 bytes, so callers' 128-byte buffers are large enough. Page mode gets no prefix.
        if (mIsPageMode) {
            return 0;
        }
        byte[] ESC_Underline = { 0x1B, 0x21, 0x10 };
        byte[] ESC_Invert = { 0x1B, 0x61, 0x02 };
        byte[] ESC_DoubleH = { 0x1D, 0x21, 0x10 };
        byte[] ESC_HalfCut = { 0x1D, 0x56, 0x42 };
        byte[] ESC_ScaleUnderline = { 0x1C, 0x71, 0x01 };
        byte[] ESC_BlackMark = { 0x42, 0x49, 0x58, 0x4F, 0x4C, 0x4F, 0x4E, 0x50, 0x52, 0x49, 0x4E, 0x54, 0x45, 0x52,
                0x44, 0x52, 0x49, 0x56, 0x45, 0x52, 0x53, 0x52, 0x50, 0x06, 0x33, 0x35, 0x30, 0x50, 0x6C, 0x75 };

        int siSize = 0;
        int iSize = 0;
        int iCount = 0;
        int j = 0;
        int iDot = 0;
        int iResult;
        int iMod;

        // Rejection loop that keeps only values 81 to 99.
        do {
            iSize = RandomFun(0, 300) % 100;
        } while (!(iSize >= 81 && iSize < 100));

        // Divisor drawn from 1 to 29; 0 is redrawn.
        iDot = RandomFun(0, 300) % 30;

        while (iDot <= 0 || iDot >= 30)
            iDot = RandomFun(0, 300) % 30;

        iResult = iSize % iDot;

        /* draw a new divisor until the remainder is not zero */
        while (iResult == 0) {
            iDot = RandomFun(0, 300) % 30;
            while (iDot <= 0 || iDot >= 30) {
                iDot = RandomFun(0, 300) % 30;
            }
            iResult = iSize % iDot;
        }

        // iSize 90 and iDot 7 give remainder 6, iMod 1, iCount 2, siSize 18 and the ESC_Invert
        // command.
        iMod = iResult % 5;
        iCount = iResult / 5 + iMod;

        // iCount is at most 8 for any remainder below 29, so this branch always runs and siSize is
        // 12 to 19.
        if (iCount < 10) {
            siSize = 20 - iCount;
        } else {
            siSize = iCount;
        }

        byte[] securityCodeHeader = new byte[6];

        securityCodeHeader[0] = (byte) 0x1b;
        securityCodeHeader[1] = (byte) 0x1d;
        securityCodeHeader[2] = (byte) (iSize & 0xFF);
        securityCodeHeader[3] = (byte) 0x1c;
        securityCodeHeader[4] = (byte) 0x7a;
        securityCodeHeader[5] = (byte) (iDot & 0xFF);

        for (int i = 0; i < securityCodeHeader.length; i++) {
            buf[j++] = securityCodeHeader[i];
        }

        for (int i = 0; i < 2 + iMod; i++) {
            buf[j++] = ESC_BlackMark[i];
        }

        switch (iMod) {
        case 0:
            for (int i = 0; i < ESC_Underline.length; i++) {
                buf[j++] = ESC_Underline[i];
            }
            break;
        case 1:
            for (int i = 0; i < ESC_Invert.length; i++) {
                buf[j++] = ESC_Invert[i];
            }
            break;
        case 2:
            for (int i = 0; i < ESC_DoubleH.length; i++) {
                buf[j++] = ESC_DoubleH[i];
            }
            break;
        case 3:
            for (int i = 0; i < ESC_HalfCut.length; i++) {
                buf[j++] = ESC_HalfCut[i];
            }
            break;

        case 4:
            for (int i = 0; i < ESC_ScaleUnderline.length; i++) {
                buf[j++] = ESC_ScaleUnderline[i];
            }
            break;
        default:
            for (int i = 0; i < ESC_Underline.length; i++) {
                buf[j++] = ESC_Underline[i];
            }
            break;
        }

        // Continues ESC_BlackMark from index 2+iMod, where the first copy stopped.
        for (int i = 5 + iMod; i < siSize; i++) {
            buf[j++] = ESC_BlackMark[i - 3];
        }

        return j;
    }

    /**
     * Converts RGB565 pixels, two bytes each with the high byte first, into 1-bit rows. A pixel is
     * set when its 3x3 matrix cell exceeds iLight/10 clamped to 0 to 9, except pure white, which
     * stays blank. With bPrintcom false the first 8 bytes hold a GS v 0 header. Out_Print_Code[0]
     * gets the bytes written; byOutBuff must start zeroed because bits are added with +=.
     */
    private final void Mono_Gsv(byte[] imgSrc, byte[] byOutBuff, int width, int height, int[] Out_Print_Code,
            int iLight, boolean bPrintcom) {
        int i, j;
        int div_i;
        int mod_j;
        int org_index;
        int bin_index;
        int iBitCount;
        byte iBit;
        byte[] pRGB = new byte[3];
        int[] gray_matrix = new int[9];
        boolean bit_val;
        int imgW;
        int tempval;

        gray_matrix[0] = 1;
        gray_matrix[1] = 5;
        gray_matrix[2] = 8;
        gray_matrix[3] = 7;
        gray_matrix[4] = 9;
        gray_matrix[5] = 3;
        gray_matrix[6] = 4;
        gray_matrix[7] = 2;
        gray_matrix[8] = 6;

        // Row length in bytes rounded up, used for the header's width field.
        if (0 == (width % 8)) {
            imgW = width / 8;
        } else
            imgW = width / 8 + 1;

        if (!bPrintcom) {
            bin_index = 8; /* room for the GS v 0 raster header */
        } else {
            bin_index = 0;
        }

        // iLight 0 to 99 maps to 0 to 9; 75 becomes 7, so only cells holding 8 and 9 print and the
        // rest stay blank.
        if ((iLight / 10) > 9)
            iLight = 9;
        else if ((iLight / 10) < 0)
            iLight = 0;
        else
            iLight = iLight / 10;

        for (i = 0; i < height; i++) {
            iBitCount = 0;
            for (j = 0; j < width; j++) {
                org_index = width * i * 2 + j * 2;

                tempval = (imgSrc[org_index] & 0xff) * 256 + (imgSrc[org_index + 1] & 0xff);

                pRGB[0] = (byte) ((tempval & 0xF800) >> 11);
                pRGB[1] = (byte) ((tempval & 0x07E0) >> 5);
                pRGB[2] = (byte) ((tempval & 0x001F));

                div_i = i;
                mod_j = j;

                // The cell is chosen by column mod 3 and row mod 3, repeating every 3 pixels each
                // way.
                if (gray_matrix[(mod_j) % 3 + ((div_i) % 3) * 3] > iLight)
                    bit_val = true;
                else
                    bit_val = false;

                // Pure white (31, 63, 31) is always blank, whatever the matrix says.
                if ((bit_val) && ((pRGB[0] == 31) && (pRGB[1] == 63) && (pRGB[2] == 31))) {
                    bit_val = false;
                } else if (!bit_val)
                    bit_val = false;
                else
                    bit_val = true;

                // Bit 7 is the leftmost pixel of each byte.
                iBit = (byte) (7 - j % 8);
                byOutBuff[bin_index] += (((bit_val) ? 1 : 0) << iBit);

                if (iBitCount == 7) {
                    bin_index++;
                    iBitCount = 0;
                } else {
                    iBitCount++;
                }
            }
            // A partial last byte still advances, so each row takes a whole number of bytes.
            if (iBitCount != 0) {
                bin_index++;
            }
        }

        if (!bPrintcom) {
            byOutBuff[0] = 0x1D;
            byOutBuff[1] = 0x76;
            byOutBuff[2] = 0x30;
            byOutBuff[3] = 0x00;

            byOutBuff[4] = (byte) (imgW % 256);
            byOutBuff[5] = (byte) (imgW / 256);

            byOutBuff[6] = (byte) (height % 256);
            byOutBuff[7] = (byte) (height / 256);
        }
        // With the header included the count starts at 8.
        Out_Print_Code[0] = bin_index;
    }

    /**
     * Copies ESC a 0, 1 or 2 for nID 0 to 2 into the first 3 bytes; any other value returns 201
     * and leaves the buffer untouched.
     */
    private int prnAlignMode(int nID, byte[] Out_Print_Code) {
        int i = 0;

        switch (nID) {
        case 0:
            for (i = 0; i < ESC_AlignNormal.length; i++) {
                Out_Print_Code[i] = ESC_AlignNormal[i];
            }
            break;

        case 1:
            for (i = 0; i < ESC_AlignCenter.length; i++) {
                Out_Print_Code[i] = ESC_AlignCenter[i];
            }
            break;

        case 2:
            for (i = 0; i < ESC_AlignRight.length; i++) {
                Out_Print_Code[i] = ESC_AlignRight[i];
            }
            break;

        default:
            return 201;
        }

        return 0;
    }

    /**
     * Fills 14 bytes: two zero bytes, ESC ! from ID bits 0 to 2, GS B on or off from bit 3, ESC t
     * code page and ESC R character set. ID 5 gives ESC ! 0x81 with GS B off. IDs outside 0 to 15
     * return 201.
     */
    private int prnBaseMode(int ID, byte[] Out_Print_Code) {
        byte[] ESC_Mode = new byte[2];
        byte temp = 0;
        int i;

        if (ID < 0 || 15 < ID) {
            return 201;
        }

        for (i = 0; i < ESC_Mode.length; i++) {
            // ESC_Mode is all zero, so the first two output bytes are zero.
            Out_Print_Code[i] = ESC_Mode[i];
        }

        if ((ID & 0x01) == 0x01) {
            temp = 0x01;
        }
        if ((ID & 0x02) == 0x02) {
            temp |= 0x08; // Emphasized Mode
        }
        if ((ID & 0x04) == 0x04) {
            temp |= 0x80; // Underline Mode
        }

        ESC_FontChar[2] = temp;
        for (i = 0; i < ESC_FontChar.length; i++) {
            Out_Print_Code[i + ESC_Mode.length] = ESC_FontChar[i];
        }

        int size = ESC_Mode.length + ESC_FontChar.length;
        int j = size;

        if ((ID & 0x08) == 0x08) {
            for (i = 0; i < GS_B_Enabled.length; i++) {
                Out_Print_Code[i + j] = GS_B_Enabled[i]; // Reverse Mode
            }
            j += GS_B_Enabled.length;
        } else {
            for (i = 0; i < GS_B_Disabled.length; i++) {
                Out_Print_Code[i + j] = GS_B_Disabled[i]; // Reverse Mode
            }
            j += GS_B_Disabled.length;
        }

        /* ESC t n : code page */
        byte[] ESC_CharSet1 = { 0x1B, 0x74, (byte) (m_cCodePage & 0xFF) };
        /* ESC R n : international character set */
        byte[] ESC_CharSet2 = { 0x1B, 0x52, (byte) (m_cInterCharSet & 0xFF) };

        // Code page and character set are resent in every frame, so changes from the setters take
        // effect on the next print.
        for (i = 0; i < ESC_CharSet1.length; i++) {
            Out_Print_Code[j + i] = ESC_CharSet1[i];
        }
        j += ESC_CharSet1.length;
        for (i = 0; i < ESC_CharSet2.length; i++) {
            Out_Print_Code[j + i] = ESC_CharSet2[i];
        }
        return 0;
    }

    /**
     * Accepts IDs whose high and low nibbles are both 0 to 7, writes the value into the static
     * GS_FontSize and copies the 3-byte command; 33 is BXL_TS_2WIDTH plus BXL_TS_1HEIGHT. Other
     * values return 201.
     */
    private int prnTextSizeMode(int ID, byte[] Out_Print_Code) {
        if ((0 <= ID && ID <= 7) || (16 <= ID && ID <= 23) || (32 <= ID && ID <= 39) || (48 <= ID && ID <= 55)
                || (64 <= ID && ID <= 71) || (80 <= ID && ID <= 87) || (96 <= ID && ID <= 103)
                || (112 <= ID && ID <= 119)) {
            GS_FontSize[2] = (byte) (ID & 0xFF);
        } else {
            return 201;
        }

        int i = 0;
        for (i = 0; i < GS_FontSize.length; i++) {
            Out_Print_Code[i] = GS_FontSize[i];
        }
        return 0;
    }
    /**
     * Reads the RGB565 pixel at x, y into its 5-, 6- and 5-bit parts.
     */
    private void GetPixel(byte[] imgSrc, int width, int height, byte[] pRGB, int x, int y) {
        int org_index;
        int tempval;
        org_index = width * y * 2 + x * 2;

        tempval = (imgSrc[org_index] & 0xff) * 256 + (imgSrc[org_index + 1] & 0xff);

        pRGB[0] = (byte) ((tempval & 0xF800) >> 11);
        pRGB[1] = (byte) ((tempval & 0x07E0) >> 5);
        pRGB[2] = (byte) ((tempval & 0x001F));
    }
	
	/**
	 * Logs each byte of sendbuffer in decimal and hex when logging is on.
	 */
	public void PrintOutput(String methodName, byte[] sendbuffer)
    {
    	char chBuff[] = new char[2];
    	
    	if(logenable){
	    	for(int i=0; i<sendbuffer.length; i++){
	    		DexToHex(sendbuffer[i], chBuff);
	    		TextLog.log.write(TAG, methodName + "Data["+i+"]= Dec:"+sendbuffer[i]+", Hex:0x"+chBuff[0]+chBuff[1]);
	    	}
    	}
    }
    
    /**
     * Writes the two lower-case hex digits of bDex; 0xAB gives 'a', 'b', since 10 + 0x57 is 'a'.
     */
    public void DexToHex( byte bDex, char[] pHex )
   	{
   		byte temp;
   		
   		temp = (byte) ((bDex & 0xFF) / (byte)16);
   		if( temp < (byte)10 )
   		{
   			temp = (byte)(temp + (byte)0x30);
   			pHex[0] = (char) temp;
   		}
   		else
   		{
   			temp = (byte)(temp + (byte)0x57);
   			pHex[0] = (char) temp;
   		}
   		
   		temp = (byte) ((bDex & 0xFF) % (byte)16);
   		if( temp < (byte)10 )
   		{
   			temp = (byte)(temp + (byte)0x30);
   			pHex[1] = (char) temp;
   		}
   		else
   		{
   			temp = (byte)(temp + (byte)0x57);
   			pHex[1] = (char) temp;
   		}
   		
   		return;
   	}
  
    /**
     * Waits up to msec on the Runtime object's monitor; an interrupt ends the wait early and is
     * ignored.
     */
    private static void mywait(int msec)
	{
		Runtime r = Runtime.getRuntime();
		
	 	synchronized(r)
	 	{
	 		try {
	 			r.wait((long)msec);
			} catch (InterruptedException e) {
			}
	 	}
	}
    
    private void checkGC() {
		System.runFinalization();
		System.gc();
		
	}
    
    /**
     * Appends the first uiCount bytes of byUserData uiLength times; ptrPrintEscText uses it to
     * emit n line feeds.
     */
    private int inputOutBuffer_uiCount( byte[] byUserData, int uiCount, int uiLength )
    {
    	int uiErrorBXF = 0;
    	
    	for( int i=0 ; i<uiLength ; i++ )
		{
			uiErrorBXF = inputOutBuffer( byUserData, uiCount );
			if( uiErrorBXF != 0 )
				break;
		}
		
		return uiErrorBXF;
    }
    
    /**
     * Appends uiLength bytes to globaliOutBuffer, growing it to size + uiLength + 999 when they
     * would not fit; 990 used bytes plus a 12-byte append grow it to 2001. Always returns 0.
     */
    private int inputOutBuffer( byte[] byUserData, int uiLength )
    {
    	if( (globaliOutBuffer_Size + uiLength) > globaliOutBuffer_MaxLength )
    	{
    		byte[] byTempBuffer;
    		ByteBuffer TempByteBuffer;
    		int uiBakUserDataSize;
    		
    		TempByteBuffer = ByteBuffer.allocate(globaliOutBuffer_Size);
    		byTempBuffer = TempByteBuffer.array();
    		for( int i=0 ; i<globaliOutBuffer_Size ; i++ )
    		{
    			byTempBuffer[i] = globaliOutBuffer_iOutBuffer[i];
    		}
    		
    		// The spare 999 bytes let the next appends fit without another copy.
    		int uiReAllocSize = globaliOutBuffer_Size + uiLength + 999;	
    		globaliOutBuffer_ByteBuffer.clear();
    		globaliOutBuffer_ByteBuffer = null;
    		globaliOutBuffer_ByteBuffer = ByteBuffer.allocate(uiReAllocSize);
    		globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
    		globaliOutBuffer_MaxLength = uiReAllocSize;
    		
    		uiBakUserDataSize = globaliOutBuffer_Size;
    		globaliOutBuffer_Size = 0;
    		for( int i=0 ; i<uiBakUserDataSize ; i++ )
    		{
    			globaliOutBuffer_iOutBuffer[globaliOutBuffer_Size+i] = byTempBuffer[i];
    		}
    		globaliOutBuffer_Size = uiBakUserDataSize;
    		
    		TempByteBuffer.clear();
    	}
    	
    	for( int i=0 ; i<uiLength ; i++ )
    	{
    		globaliOutBuffer_iOutBuffer[globaliOutBuffer_Size+i] = byUserData[i];
    	}
    	globaliOutBuffer_Size += uiLength;
    	
    	return 0;
    		
    }
   
    
    /*
     * ====================================================================
     * bcMake
     * ====================================================================
     */
    
	private int bcMake1st(byte[] bData, int uiDataLen, int uiCodeSet, int uiHeight,
			int uiLeft, int uiAlignment, int uiHri, byte[] pCommand,
			int[] puiCommandLen)
	{
		// Builds a linear barcode command for codes 101 to 111: 17 settings bytes (two zeros, ESC
		// a, GS H, GS f 1, GS h height, GS w width) followed by GS k, a mode letter, a length byte
		// and the data. Each code checks its length and characters and returns 301 on failure. Bad
		// alignment, text position, height (1 to 255) or width (1 to 6) return 201, and unknown
		// codes 103.
		int i, j;

		byte ucHeight, ucPitch;
		
		// 300 bytes covers the 4-byte header plus up to 255 data bytes and the two inserted bytes
		// of code 111.
		byte[] ucCommand = new byte[300];
		byte[] ucCommand1st = new byte[17];
		
		for(i=0; i<300; i++) ucCommand[i] = 0; // Initialize
		
		//Add prefix GS 'k'
		ucCommand[0] = 29; 
		ucCommand[1] = 107;
		
		//Range the 1st Parameter and Create Command
		switch(uiCodeSet)
		{
		// 101 takes 11 or 12 digits.
		case 101:
		{
			//Checking Length
			ucCommand[2] = 65;
			if(uiDataLen <= 12 && uiDataLen >= 11)
			{
				ucCommand[3] = (byte) (uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(bData[i] >= 48 && bData[i] <= 57)
					ucCommand[j] = bData[i];
				else
					return 301;
				j++;
			}
			
			break;
		}
		// 102 takes 11 or 12 digits with '0' first.
		case 102:
		{
			//Checking Length
			ucCommand[2] = 66;
			if(uiDataLen <= 12 && uiDataLen >= 11)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i<uiDataLen; i++)
			{
				if(i==0 && bData[i]!=0x30)
				{
					return 301;
				}
				else if(bData[i] >= 48 && bData[i] <= 57)
					ucCommand[j] = bData[i];
				else
					return 301;
				j++;
			}
			
			break;
		}
		// 103 and 104 share one command: 12 or 13 digits.
		case 103:
		case 104:
		{
			//Checking Length
			ucCommand[2] = 67;
			if(uiDataLen <= 13 && uiDataLen >= 12)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i<uiDataLen; i++)
			{
				if( bData[i]>=48 && bData[i]<=57)
				{
					ucCommand[j] = bData[i];
					j++;
				}
				else
					return 301;
				
			}
			
			break;
		}
		// 105 and 106 share one command: 7 or 8 digits.
		case 105:
		case 106:
		{
			//Checking Length
			ucCommand[2] = 68;
			if(uiDataLen <= 8 && uiDataLen >= 7)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(bData[i] >= 48 && bData[i] <= 57)
					ucCommand[j] = bData[i];
				else
					return 301;
				
				j++;
				
				
			}
			
			break;
		}
		// 107 takes up to 255 digits, upper-case letters, spaces and $ % + - . /.
		case 107:
		{
			//Checking Length
			ucCommand[2] = 69;
			if(uiDataLen <= 255)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(bData[i]==0x20 || bData[i]==0x24 || bData[i]==0x25 ||
						bData[i]==0x2B || bData[i]==0x2D || bData[i]==0x2E ||
						bData[i]==0x2F || (bData[i]>=0x41 && bData[i]<=0x5A) || 
						(bData[i] >= 48 && bData[i] <= 57))
					ucCommand[j++] = bData[i];
				else
					return 301;
			}
			
			break;
		}
		// 108 needs an even count of digits, at most 254.
		case 108:
		{
			//Checking Length
			ucCommand[2] = 70;
			if(uiDataLen <= 255 && ((uiDataLen%2) == 0))
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j=4;
			for(i=0; i<uiDataLen; i++)
			{
				if(bData[i]>=48 && bData[i]<=57)
					ucCommand[j] = bData[i];
				else
					return 301;
				
				j++;
			}
			
			break;
		}
		// 109 needs a first character from A to D, then digits, A to D and $ - + . / :.
		case 109:
		{
			//Checking Length
			ucCommand[2] = 71;
			if(uiDataLen <= 255)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if( i == 0)
				{
					if( bData[i]>=65 && bData[i]<=90 )
					{
					}
					else
					{
						return 301;
					}
				}
				
				if( (bData[i]>=48 && bData[i]<=57) 
						|| bData[i]==65 || bData[i]==66 || bData[i]==67
						|| bData[i]==68 || bData[i]==36 || bData[i]==45
						|| bData[i]==43 || bData[i]==46 || bData[i]==47
						|| bData[i]==58 )
					ucCommand[j++] = bData[i];
				else
					return 301;
			
			}
			
			break;
		}
		// 110 accepts any byte below 0x80, up to 255 bytes.
		case 110:
		{
			//Checking Length
			ucCommand[2] = 72;
			if(uiDataLen <= 255)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if((-128 <= bData[i]) && (bData[i] < 0))
					return 301;
				else
					ucCommand[j++] = bData[i];
			}
			
			break;
		}
		// 111 takes 2 to 255 bytes, each below 0x80.
		case 111:
		{
			//Checking Length
			ucCommand[2] = 73;
			if(uiDataLen <= 255 && uiDataLen >= 2)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			// Data "12345" is sent as "{A12345" with length byte 7.
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(i == 0)
				{
					// Data without a leading '{' gets "{A" inserted and the length adjusted
					if (bData[i] != '{')
					{
						ucCommand[j-1] = (byte) ((uiDataLen + 2) & 0xFF);
						ucCommand[j++] = '{';
                    	ucCommand[j++] = 'A';
                	}
				}
				
				if((-128 <= bData[i]) && (bData[i] < 0))
					return 301;
				else
					ucCommand[j++] = bData[i]; 
			}
			
			break;
		}
		default:
		{
			return 103;
		}
		}
		
		// Only the low byte of each value is kept; the range checks below reject anything that
		// would not fit.
		ucHeight = (byte) (uiHeight & 0xff);
		ucPitch = (byte) (uiLeft & 0xff);
		
		for(i=0; i<17; i++) ucCommand1st[i] = 0; // Initialize
		
		//Add Sequences of the First
		ucCommand1st[0] = 0;
		ucCommand1st[1] = 0;
		
		//Add Prefix ESC 'a' + 1st Parameter
		ucCommand1st[2] = 27;
		ucCommand1st[3] = 97;
		switch(uiAlignment)
		{
			case 0:
			{
				ucCommand1st[4] = 0;
				break;
			}
			case 1:
			{
				ucCommand1st[4] = 1;
				break;
			}
			case 2:
			{
				ucCommand1st[4] = 2;
				break;
			}
			default:
			{
				return 201;	
			}
		}	
		
		//Add Prefix GS 'H'
		ucCommand1st[5] = 29;
		ucCommand1st[6] = 72;
		
		// GS H takes 0, 1 or 2, the BXL_BC_TEXT_* values.
		switch(uiHri)
		{
			case 0:
			{
				ucCommand1st[7] = 0;
				break;
			}
			case 1:
			{
				ucCommand1st[7] = 1;
				break;
			}
			case 2:
			{
				ucCommand1st[7] = 2;
				break;
			}
			default:
			{
				return 201;
			}
		}
		
		//Prefix GS 'f'
		ucCommand1st[8] = 29;
		ucCommand1st[9] = 102;
		ucCommand1st[10] = 1;

		//Range the 2nd Barcode Unit Height		
		if(uiHeight >= 1 && uiHeight <= 255)
		{
			// GS h takes the height checked as 1 to 255.
			ucCommand1st[11] = 29;
			ucCommand1st[12] = 104;
			ucCommand1st[13] = ucHeight;
		}
		else
		{
			return 201;
		}		
		
		//Range the 3rd Barcode Unit Pitch	
		if(uiLeft >=1 && uiLeft <= 6)
		{
			// GS w takes a width checked as 1 to 6.
			ucCommand1st[14] = 29;
			ucCommand1st[15] = 119;
			ucCommand1st[16] = ucPitch;
		}		
		else
		{
			return 201;
		}		

		// Make Print Data of 1st Complete!	
		for(i=0; i<17; i++) pCommand[i] =  ucCommand1st[i];
		// j is the end of the used part of ucCommand, so the length is 17 + j; a 12-digit code 101
		// gives 33.
		for(i=0; i<j; i++) pCommand[17+i] = ucCommand[i];

		puiCommandLen[0] = 17 + j;
		
		return 0;
	
	}					
	
	private int bcMake2st(byte[] pData, int uiDataLen, int uiCodeSet, int uiLeft,
			int uiScale, int uiHri, int uiPeriodChar, byte[] pCommand,
			int[] puiCommandLen)
	{
		// Builds GS ( k sequences for 2D codes: 200 uses cn 48, 202 and 203 cn 49, 204 cn 51, and
		// 205 to 207 cn 50. Each writes a setup part, a store command whose pL/pH count the data
		// plus 3, the data and a print command. uiScale picks the size; uiLeft, uiHri and
		// uiPeriodChar are not read. Other codes return 103.
		int i, j;
		
		// GS ( k sequences, cn = 48
		byte[] ucBarcodeSize_default = new byte[16];
		byte[] ucCn48Fn67 = new byte[8];
		byte[] ucCn48Fn68 = new byte[8];
		byte[] ucCn48Store = new byte[8];
		byte[] ucCn48Print = new byte[8];
		
		// GS ( k sequences, cn = 49
		byte[] ucCn49Model = new byte[9];
		byte[] ucCn49Size = new byte[8];
		byte[] ucCn49Store = new byte[8];
		byte[] ucCn49Print = new byte[8];
		
		// GS ( k sequences, cn = 51
		byte[] ucCn51Size = new byte[8];
		byte[] ucCn51Store = new byte[8];
		byte[] ucCn51Print = new byte[8];
		
		// GS ( k sequences, cn = 50
		byte[] ucCn50Mode = new byte[8];
		byte[] ucCn50Store = new byte[8];
		byte[] ucCn50Print = new byte[8];
		
		// Two fixed cn 48 settings with n 0, sent first for code 200.
		ucBarcodeSize_default[0] = 29;	//GS	
		ucBarcodeSize_default[1] = 40;	//(	
		ucBarcodeSize_default[2] = 107;	//k	
		ucBarcodeSize_default[3] = 3;	//pL
		ucBarcodeSize_default[4] = 0;	//pH
		ucBarcodeSize_default[5] = 48;	//cn
		ucBarcodeSize_default[6] = 65;	//fn
		ucBarcodeSize_default[7] = 0;	//n
		ucBarcodeSize_default[8] = 29;	//GS
		ucBarcodeSize_default[9] = 40;	//(
		ucBarcodeSize_default[10] = 107;	//k
		ucBarcodeSize_default[11] = 3;	//pL
		ucBarcodeSize_default[12] = 0;	//pH
		ucBarcodeSize_default[13] = 48;	//cn
		ucBarcodeSize_default[14] = 66;	//fn
		ucBarcodeSize_default[15] = 0;	//n

		ucCn48Fn67[0] = 29;	//GS
		ucCn48Fn67[1] = 40;	//(
		ucCn48Fn67[2] = 107;	//k
		ucCn48Fn67[3] = 3;	//pL
		ucCn48Fn67[4] = 0;	//pH
		ucCn48Fn67[5] = 48;	//cn
		ucCn48Fn67[6] = 67;	//fn
		ucCn48Fn67[7] = 3;	//n

		ucCn48Fn68[0] = 29;	//GS
		ucCn48Fn68[1] = 40;	//(
		ucCn48Fn68[2] = 107;	//k
		ucCn48Fn68[3] = 3;	//pL
		ucCn48Fn68[4] = 0;	//pH
		ucCn48Fn68[5] = 48;	//cn
		ucCn48Fn68[6] = 68;	//fn
		ucCn48Fn68[7] = 3;	//n

		ucCn48Store[0] = 29;	//GS
		ucCn48Store[1] = 40;	//(
		ucCn48Store[2] = 107;	//k
		ucCn48Store[5] = 48;	//cn
		ucCn48Store[6] = 80;	//fn
		ucCn48Store[7] = 48;	//m

		ucCn48Print[0] = 29;	//GS
		ucCn48Print[1] = 40;	//(
		ucCn48Print[2] = 107;	//k
		ucCn48Print[3] = 3;	//pL
		ucCn48Print[4] = 0;	//pH
		ucCn48Print[5] = 48;	//cn
		ucCn48Print[6] = 81;	//fn
		ucCn48Print[7] = 48;	//m

		ucCn49Model[0] = 29;	//GS
		ucCn49Model[1] = 40;	//(
		ucCn49Model[2] = 107;	//k
		ucCn49Model[3] = 4;	//pL
		ucCn49Model[4] = 0;	//pH
		ucCn49Model[5] = 49;	//cn
		ucCn49Model[6] = 65;	//fn
		ucCn49Model[7] = 50;	//n1
		ucCn49Model[8] = 0;	//n2

		ucCn49Size[0] = 29;	//GS
		ucCn49Size[1] = 40;	//(
		ucCn49Size[2] = 107;	//k
		ucCn49Size[3] = 3;	//pL
		ucCn49Size[4] = 0;	//pH
		ucCn49Size[5] = 49;	//cn
		ucCn49Size[6] = 67;	//fn
		ucCn49Size[7] = 3;	//n

		ucCn49Store[0] = 29;	//GS
		ucCn49Store[1] = 40;	//(
		ucCn49Store[2] = 107;	//k
		ucCn49Store[5] = 49;	//cn
		ucCn49Store[6] = 80;	//fn
		ucCn49Store[7] = 48;	//m

		ucCn49Print[0] = 29;	//GS
		ucCn49Print[1] = 40;	//(
		ucCn49Print[2] = 107;	//k
		ucCn49Print[3] = 3;	//pL
		ucCn49Print[4] = 0;	//pH
		ucCn49Print[5] = 49;	//cn
		ucCn49Print[6] = 81;	//fn
		ucCn49Print[7] = 48;	//m

		ucCn51Size[0] = 29;	//GS
		ucCn51Size[1] = 40;	//(
		ucCn51Size[2] = 107;	//k
		ucCn51Size[3] = 3;	//pL
		ucCn51Size[4] = 0;	//pH
		ucCn51Size[5] = 51;	//cn
		ucCn51Size[6] = 67;	//fn
		ucCn51Size[7] = 3;	//n

		ucCn51Store[0] = 29;	//GS
		ucCn51Store[1] = 40;	//(
		ucCn51Store[2] = 107;	//k
		ucCn51Store[5] = 51;	//cn
		ucCn51Store[6] = 80;	//fn
		ucCn51Store[7] = 48;	//m

		ucCn51Print[0] = 29;	//GS
		ucCn51Print[1] = 40;	//(
		ucCn51Print[2] = 107;	//k
		ucCn51Print[3] = 3;	//pL
		ucCn51Print[4] = 0;	//pH
		ucCn51Print[5] = 51;	//cn
		ucCn51Print[6] = 81;	//fn
		ucCn51Print[7] = 48;	//m

		ucCn50Mode[0] = 29;	//GS
		ucCn50Mode[1] = 40;	//(
		ucCn50Mode[2] = 107;	//k
		ucCn50Mode[3] = 3;	//pL
		ucCn50Mode[4] = 0;	//pH
		ucCn50Mode[5] = 50;	//cn
		ucCn50Mode[6] = 65;	//fn
		ucCn50Mode[7] = 50;	//n

		ucCn50Store[0] = 29;	//GS
		ucCn50Store[1] = 40;	//(
		ucCn50Store[2] = 107;	//k
		ucCn50Store[5] = 50;	//cn
		ucCn50Store[6] = 80;	//fn
		ucCn50Store[7] = 48;	//m

		ucCn50Print[0] = 29;	//GS
		ucCn50Print[1] = 40;	//(
		ucCn50Print[2] = 107;	//k
		ucCn50Print[3] = 3;	//pL
		ucCn50Print[4] = 0;	//pH
		ucCn50Print[5] = 50;	//cn
		ucCn50Print[6] = 81;	//fn
		ucCn50Print[7] = 48;	//m
		
		switch(uiCodeSet)
		{
		case 200:
		{
			// puiCommandLen tracks the write position as each part is appended.
			for(i=0; i<16; i++) pCommand[i] = ucBarcodeSize_default[i];
			puiCommandLen[0] = 16;
			
			// uiScale above 2 selects 3, anything else 2.
			if(uiScale > 2) ucCn48Fn67[7] = 3;
			else ucCn48Fn67[7] = 2;
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Fn67[i];
			puiCommandLen[0] += 8;

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Fn68[i];
			puiCommandLen[0] += 8;

			// pL/pH: data length plus the 3 bytes cn, fn, m
			j = uiDataLen + 3;
			// 300 data bytes give 303, sent as 47 and 1.
			ucCn48Store[3] = (byte)(j % 256 & 0xFF);
			ucCn48Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Print[i];
			puiCommandLen[0] += 8;
			
			break;
		}
		case 202:
		case 203:
		{
			// 203 sets model byte '1' and 202 '2'.
			if(uiCodeSet == 203)
				ucCn49Model[7] = 49;
			else
				ucCn49Model[7] = 50;
			for(i=0; i<9; i++) pCommand[i] = ucCn49Model[i];
			puiCommandLen[0] = 9;

			// uiScale is capped at 8 and values below 1 become 1.
			if(uiScale > 8) uiScale = 8;
			
			if(uiScale < 1) ucCn49Size[7] = 1;
			else ucCn49Size[7] = (byte)(uiScale & 0xFF);
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn49Size[i];
			puiCommandLen[0] += 8;

			j = uiDataLen + 3;
			ucCn49Store[3] = (byte)(j % 256 & 0xFF);
			ucCn49Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn49Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;
					
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn49Print[i];
			puiCommandLen[0] += 8;

			break;
		}
		case 204:
		{
			if(uiScale > 8) uiScale = 8;

			// Here values below 2 become 2, after the same cap at 8.
			if(uiScale < 2) ucCn51Size[7] = 2;
			else ucCn51Size[7] = (byte)(uiScale & 0xFF);
			for(i=0; i<8; i++) pCommand[i] = ucCn51Size[i];
			puiCommandLen[0] = 8;

			j = uiDataLen + 3;
			ucCn51Store[3] = (byte)(j % 256 & 0xFF);
			ucCn51Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn51Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;
					
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn51Print[i];
			puiCommandLen[0] += 8;

			break;
		}
		case 205:
		case 206:
		case 207:
		{
			// 205, 206 and 207 set mode bytes '2', '3' and '4'.
			if(uiCodeSet == 205)
				ucCn50Mode[7] = 50;
			else if(uiCodeSet == 206)
				ucCn50Mode[7] = 51;
			else
				ucCn50Mode[7] = 52;
			for(i=0; i<8; i++) pCommand[i] = ucCn50Mode[i];
			puiCommandLen[0] = 8;

			j = uiDataLen + 3;
			ucCn50Store[3] = (byte)(j % 256 & 0xFF);
			ucCn50Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn50Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;
					
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn50Print[i];
			puiCommandLen[0] += 8;

			break;
		}
		default:
		{
			return 103;
		}
		}
		
		return 0;
	
	}				
	/**
	 * Creates and connects the socket. The Bluetooth constructor builds an insecure RFCOMM socket
	 * through reflection and leaves mSocket null if that fails, and run performs the blocking
	 * connect. The TCP constructor connects directly on the caller's thread. Both write the outer
	 * fields mSocket, wSocket and connectState.
	 */
	private class ConnectThread extends Thread {
    	
        public ConnectThread(BluetoothDevice device) {
        	TextLog.log.write(TAG, "Bluetooth ConnectThread ..");	//함수 시작 알림
        	mDevice = device;	//디바이스 저장
        	BluetoothSocket socket = null;
            
            Method m;
            try {
                // The method is looked up by reflection, so a platform without it leaves mSocket
                // null and the later connect fails.
                m = mDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                Log.i(TAG, "BluetoothDevice.getMethod(createInsecureRfcommSocket): " + m.toString());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "getMethod: " + e.toString());
                mSocket = null;
                return;
            }
 
            try {
                // A failed invoke is only logged, leaving socket null, which is then stored in
                // mSocket.
                socket = (BluetoothSocket) m.invoke(device, 1);
                							// NOTE: the argument is the RFCOMM channel number
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Method.invoke: " + e.toString());
            } catch(IllegalAccessException e) {
                Log.e(TAG, "Method.invoke: " + e.toString());
            } catch(InvocationTargetException e) {
                Log.e(TAG, "Method.invoke: " + e.toString());
            }	
            	
            mSocket = socket;	//최종 소켓
            
        }
        public void run() {		//소켓 연결 시작.
        	// An ongoing discovery is stopped before connecting.
        	if(mAdapter.isDiscovering()) {	//블루투스 어댑터가 검색 중이면,
        		Log.i(TAG, ".BluetoothAdapter.cancelDiscovery(): " + mAdapter.cancelDiscovery());		//검색을 중지한다.
        	}
        	try {
        		TextLog.log.write(TAG, "BXLSERVICE connect thread try connect bluetooth socket");	//연결 시작 알림.
        		mSocket.connect();	//소켓 연결 시작.
        		
    		} catch (IOException e) {	
    			Log.e(TAG, "ConnectThread.run() connect exception: " + e.toString());	//오류생김.
    			Log.e(TAG, "BluetoothDevice.getBondState(): " + mDevice.getBondState());
    			// On failure the socket is closed and mSocket cleared, which Connect and _Connect
    			// read as a failed attempt.
    			connectState =  false;	//연결 실패로 인식함
    			try {
    				if(mSocket != null) {	//소켓이 죽어있지 않으면,
    					mSocket.close();	//소켓 공백으로 만듬
    					mSocket = null;
    				}
    			} catch (IOException e2) {
    				Log.e(TAG, "ConnectThread.run() close exception: " + e2.toString());	//에러 표시
    			}
    			TextLog.log.write(TAG, "BXLSERVICE connection errors");		//에러임을 알림.
    			return;
    		} catch(NullPointerException e){
    			// A null mSocket throws here; it is logged and mSocket stays null, so callers
    			// still see a failure.
    			e.printStackTrace();
    			TextLog.log.write(TAG, e.toString());
    		}
    		TextLog.log.write(TAG, "BXLSERVICE connection : mConnectThread connection complete..");	//정상 연결 알림.
        }
        public ConnectThread(String ip, int port) {		//무선 네트워크 연결
        	wSocket = null;
        	try {
        		// Blocking connect in the constructor; an IOException leaves wSocket null, which
        		// Connect(ip, port) checks.
        		wSocket =  new Socket(ip, port);
				
			} catch (IOException e) {
				e.printStackTrace();
				connectState =  false;
			}
        }
        /**
         * Chooses which socket to close by Com_Mode, not by which constructor made this thread.
         */
        public void cancel() {		//소켓 연결 중지
            try {
            	TextLog.log.write(TAG, "ConnectThread close socket");		//로그 알림
            	connectState =  false;
            	
            	if(Com_Mode==Com_BlueTooth)			//만일 블루투스 모드였다면
            	{
            		if(mSocket != null) {
                		mSocket.close();
                		mSocket = null;
                	}
            	}
            	else
            	{
            		if(wSocket != null) {
                		wSocket.close();
                		wSocket = null;
                	}
				}
        		
        		
        	} catch (IOException e) {
        		Log.e(TAG, "ConnectThread.cancel() " + e.toString());
        	}
        }
    }
	
    /**
     * Background reader: appends each read into recvBuffer and, depending on MsgType, marks a
     * reply complete through recvBytes and recievedState or hands magnetic-card frames to
     * ptrmsrGetDataReceiveData. Its write method is the Bluetooth and TCP send path used by
     * BxlService.write.
     */
    private class ConnectedThread extends Thread {
    	/**
    	 * Scratch for DexToHex while logging received bytes.
    	 */
    	char[] HexValue = new char[2];
        
    	public ConnectedThread(BluetoothSocket socket) {
        	
        	TextLog.log.write(TAG, "ConnectedThread_Start");	// 연결 되었음을 알림
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();	//통신을 위한 스트림을 얻었다.
			} catch (IOException e) {
				e.printStackTrace();
				connectState =  false;
			}	
            
            // The streams go into the outer fields, so write works through them even while this
            // thread is not running.
            mInStream = tmpIn;
            mOutStream = tmpOut;		//InputStream과 OutputStream을 설정하였다.
        }

        public ConnectedThread(Socket socket) { 	//와이파이 소켓 설정
        	TextLog.log.write(TAG, "ConnectedThread_Start");	//연결 되었음을 알림
        	
            try {
            	mInStream = socket.getInputStream();
            	mOutStream = socket.getOutputStream();	//통신을 위한 스트림을 얻었다.
			} catch (IOException e) {
				Log.e(TAG, "ConnectedThread exception: " + e.toString());
				connectState =  false;
			}
            
        }
        public void run() {
        	
        	TextLog.log.write(TAG, "ConnectedThread Run Starated");
			try {
				// Count is the number of bytes gathered for the current reply; it is local, so
				// each new reader starts at 0.
				int Count =0; 
	        	while(!bTerminate) {	
	        		TextLog.log.write(TAG, "ConnectedThread(StandBYGet_message)");	//입력받는 메세지 읽기 시작
						
						// Blocks until the stream delivers up to 1024 bytes; the end of the stream
						// ends the loop through the IOException below.
						recvBytes = mInStream.read( recvBuffer2 ,0 ,1024);
						if( recvBytes < 0 )
							throw new IOException("end of stream");

	        			TextLog.log.write(TAG, "ConnectedThread(Get_throw away message)");	//메세지를 받았음
	        			
	                    // recievedState true here only logs; the bytes are still appended and
	                    // handled below.
	                    if( recievedState == true )
	                    {
	                    	TextLog.log.write(TAG, "throw away message");
	                    }
		        	
						// A read that would overflow recvBuffer drops what was gathered and
						// restarts at index 0; one read is at most 1024 bytes, so it always fits.
						if( Count + recvBytes > recvBuffer.length ){
							TextLog.log.write(TAG, "recvBuffer full, discard " + Count + " bytes");
							Count = 0;
						}
		        	
						for(int loop=0;loop<recvBytes;loop++){
							recvBuffer[loop+Count] = recvBuffer2[loop];
						}
						
						Count += recvBytes;
	        			
	        			if(logenable){
	        				TextLog.log.write(TAG, "Recv Ok : " + recvBytes + " " + Count );
	        				for(int i=0;i<Count; i++){
	        					DexToHex(recvBuffer[i], HexValue);
	        					TextLog.log.write(TAG, " recvBuffer["+i+"] = Dec: " + recvBuffer[i] + " ,Hex :0x" + HexValue[0] + HexValue[1]);
	        				}
	        				
	        			}
	                    
	                    // Completion rules: MsgType 0 needs 1 byte, 1 needs 4, 3 needs 5 and 11
	                    // needs 11; a shorter reply keeps accumulating across reads.
	                    switch( MsgType )	//메세지 종류별 처리
	                    {
	                    case 0:	
	                    	if(logenable){TextLog.log.write(TAG, "MsgType == 0");};
	                    	if( Count >= 1 ){
	                            TextLog.log.write(TAG, "asembly message ok");
	                            recvBytes = Count;
	                            recievedState = true;
	                            Count=0;
	                    	}
	                    	break;
	                    case 1:
	                    	if(logenable){TextLog.log.write(TAG, "MsgType == 1");};
	                    	if( Count >= 4 ){
	                    		TextLog.log.write(TAG, "asembly message ok");
	                    		recvBytes = Count;    		
	                    		recievedState = true;
	                    		Count=0;
	                    	}
	                    	break;
	                    case 2:
	                    	if(logenable){TextLog.log.write(TAG, "MsgType == 2");};
	                    	// Frames only complete when the whole tail arrives, so a swipe split
	                    	// over several reads is joined here.
	                    	if( Count >= 3 ){
	                    		// STX, 'A'~'G', '1' 로 시작하고 ETX, CR, LF 로 끝나는 프레임
	                    		if( recvBuffer[Count-3]==3 && recvBuffer[Count-2]==13 && recvBuffer[Count-1]==10 && recvBuffer[0]==2 && recvBuffer[2]==49 &&
	                    			(recvBuffer[1]==65||recvBuffer[1]==66||recvBuffer[1]==67||recvBuffer[1]==68||recvBuffer[1]==69||recvBuffer[1]==70||recvBuffer[1]==71) ){
	                    		   	recvBytes = Count;
	                    		   	ptrmsrGetDataReceiveData( recvBuffer, recvBytes );
	                    		   	// Parsed frames reset recvBytes and Count and leave
	                    		   	// recievedState false, so query polls are not triggered by a
	                    		   	// swipe.
	                    		   	recvBytes = 0;
	                    		   	Count = 0;
	                    		}
	                    	}
	                    	break;
	                    case 3:
	                    	if(logenable){TextLog.log.write(TAG, "MsgType == 3");};
	                    	if( Count >= 5 ){
	                    		TextLog.log.write(TAG, "asembly message ok");
	                    		recvBytes = Count;        		
	                    		recievedState = true;
	                    		Count=0;
	                    	}	
	                    	break;
	                    case 11:
	                    	if(logenable){TextLog.log.write(TAG, "MsgType == 11");};
	                    	// After eleven bytes the mode falls back to 1 for the next reply.
	                    	if( Count >= 11 ){
	                    		TextLog.log.write(TAG, "asembly message ok");
	                    		recvBytes = Count;        		
	                    		recievedState = true;
	                    		MsgType = 1;
	                    		Count=0;
	                    	}
	                    	break;
	                    default:
	                    	break;
	                    }
	        			
	        		
	        		
				}
	        	
        	} catch (IOException e) {	//메세지 읽기중에 에러 발생
				e.printStackTrace();
				TextLog.log.write(TAG, "ConnectedThread IOException.." + e.toString());
				// A read error or end of stream marks the link down and ends this thread.
				connectState =  false;
			}
        }

        
        /**
         * Writes and flushes the whole buffer; an IOException marks the link down and returns 402,
         * the code callers test for a lost connection.
         */
        public int write(byte[] buffer) {
            try {
                mOutStream.write(buffer);	//데이터 쓰기
                mOutStream.flush();
            } catch (IOException e) {
            	e.printStackTrace();
            	connectState =  false;
            	TextLog.log.write(TAG, "Data Write IOException..");		//데이터를 쓰다가 에러 발생
            	return 402;
            }
            
            return 0;
        }

        /**
         * Closes both streams, then the socket chosen by Com_Mode; closing the socket makes a read
         * blocked in run fail with an IOException.
         */
        public void cancel() {
            try {
            	TextLog.log.write(TAG, "ConnectedThread close socket");
            	connectState =  false;
            	
                if(mInStream != null) {
                	mInStream.close();
                	mInStream = null;
                } 
                if(mOutStream != null) {
			     	mOutStream.close();
			     	mOutStream = null;
		    	}
                
                if(Com_Mode==Com_BlueTooth)			//만일 블루투스 모드였다면
            	{
            		if(mSocket != null) {
            			TextLog.log.write(TAG, "BluetoothSocket close");
                		mSocket.close();
                		mSocket = null;
                	}
            	}
            	else
            	{
            		if(wSocket != null) {
                		wSocket.close();
                		wSocket = null;
                	}
				}

                
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "ConnectedThread.cancel(): close exception: " + e.toString());
			}
            
        }
    }
}
