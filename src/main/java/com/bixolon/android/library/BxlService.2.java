package com.bixolon.android.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import java.net.Socket;
import java.util.Locale;
import java.util.Set;

/**
 * Shared connection state for the Bluetooth, WiFi (TCP) and USB links. Com_Mode records the open
 * link: 0 none, 1 Bluetooth, 2 WiFi, 3 USB. Results are plain ints: 0 success, 401 connect
 * failure, 402 write error, 403 no valid reply, 201 missing argument.
 */
public class BxlService {
	/**
	 * Static, so every BxlService instance shares it. It is set false before waiting for a reply
	 * and read as true once a reply has arrived.
	 */
	static boolean recievedState = true;
	private static final byte[] MSR_SETTING_VALUE_COMMAND = {0x1b, 0x4d, 0x49};

	private int MsgType;
	private Activity mActivity;
	private Handler mHandler;

	/** Bluetooth */
	private BluetoothAdapter mAdapter = null;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;

	/** Thread */
	private ConnectThread mConnectThread = null;
	
	private ConnectedThread mConnectedThread = null;

	/** WiFi */
	private Socket wSocket = null;
	private boolean connectState = false;
	/**
	 * The receive buffer is also handed to UsbLauncher, so USB replies land in the same array.
	 */
	private byte[] recvBuffer = new byte[3074];
	private int recvBytes;
	private String reAddr = new String();
	private int rePort = 0;
	/**
	 * Checked against 604 when a reconnect fails; in that case MsgType becomes 2 and recievedState
	 * false.
	 */
	private int m_lState = 600;
	private boolean logenable = true;

	/** USB */
	private UsbLauncher mUsbLauncher;
	private Activity mUsbActivity;
	private UsbManager mUsbManager;
	private Handler mUsbHandler;
	private int mProductId;

	/** Common */
	private int Com_Mode = 0;
	private boolean mKeepConnection;
	private int nWaitTimeforDisconnect = 3000;
	private boolean bTerminate = false;
	private String mstrEncoding;

	/**
	 * Connects over Bluetooth to the first paired device whose address starts with one of the
	 * listed prefixes. That first match decides the result; later matches are never tried.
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

		TextLog.log.o("BXLSERVICE", "Bluetooth connect");
		
		int[] msg = {0};
		
		if (Com_Mode == 2) { //WIFI STATE
			TextLog.log.o("BXLSERVICE", "fail : Opened Connection of the WiFi_TCP ");
			msg[0] = 401;
			return msg[0];
		} else {
			// Any earlier connect or reader thread is stopped first, so only one socket and one
			// reader thread exist at a time.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				// bTerminate is set, then there is a 100 ms pause before cancel(), so the reader
				// can see the flag before its socket closes.
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			mAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mAdapter == null) {
				TextLog.log.o("BXLSERVICE", "Device does not support Bluetooth");
				Com_Mode = 0;
				msg[0] = 401;
				return msg[0];
			} else {
				if (!mAdapter.isEnabled()) {
					TextLog.log.o("BXLSERVICE", "Bluetooth is disable...trun on bluetooth.");
					Com_Mode = 0;
					msg[0] = 401;
					return msg[0];
				} else {
					Set<BluetoothDevice> pairedDevices = mAdapter
							.getBondedDevices();

					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							String mac_addr = device.getAddress();
							// INPUT PRINTER PAIRED
							if (mac_addr.startsWith("00:06")
									|| mac_addr.startsWith("00:19")
									|| mac_addr.startsWith("74:F0")) {
								TextLog.log.o("BXLSERVICE", "Bluetooth ConnectThread new ConnectThread(device)...");

								mConnectThread = new ConnectThread(device);
								mConnectThread.setDaemon(true);
								mConnectThread.start();
								int i;
								// Polls every 10 ms for up to 499 rounds, about 5 seconds. The
								// connect thread ending with mSocket set means success; ending
								// with mSocket null means it failed.
								for (i = 1; i < 500; i++) {
									SystemClock.sleep(10);
									if (mConnectThread.isAlive() == false && mSocket != null) {
										TextLog.log.o("BXLSERVICE", "Bluetooth connect success");
										recvBytes = 0;
										bTerminate = false;
										// The reader thread is only created after the socket
										// exists, because it is built from mSocket.
										mConnectedThread = new ConnectedThread(mSocket); 

										mConnectedThread.setDaemon(true);
										mConnectedThread.start(); 

										connectState = true;
										Com_Mode = 1;
										msg[0] = 0;
										return msg[0];
									} else if (mConnectThread.isAlive() == false && mSocket == null) {
										TextLog.log.o("BXLSERVICE", "Bluetooth connect exception");
										msg[0] = 401;
										return msg[0];
									} else {
										if(logenable)
											TextLog.log.o("BXLSERVICE", "Bluetooth connect waiting...." + 10*i + "msec");
									}
								}
								// Reached only when the loop ran out while the connect thread was
								// still alive.
								if (i >= 500) {
									TextLog.log.o("BXLSERVICE", "Bluetooth connect timeout");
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
		
		// Also reached when no devices are paired or none match the prefixes.
		TextLog.log.o("BXLSERVICE", "Bluetooth does not exist");
		msg[0] = 401;
		return msg[0];
	}

	/**
	 * Connects to the given Bluetooth address, then sends MSR_SETTING_VALUE_COMMAND and waits for
	 * a reply to confirm the link. Com_Mode is 1 after any reply, including the 403 case.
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

		if (Com_Mode == 2) { //WIFI STATE
			TextLog.log.o("BXLSERVICE", "fail : Opened Connection of the WiFi_TCP ");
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

				TextLog.log.o("BXLSERVICE", "GetStatus_write_ERROR");
				return msg[0];
			}

			int i;
			// Cleared after the write succeeds, so the wait below only accepts a reply to this
			// command.
			recievedState = false;

			// Checks 11 times with a 100 ms sleep after each check, about 1.1 seconds in total.
			for (i = 0; i <= 10; i++) {
				if (recievedState == true && recvBytes != 0) {
					// A valid reply is exactly 4 bytes: 0x37, 0x80, any value, 0x00. Every value
					// of the third byte, listed or not, gives the same success result.
					if (recvBytes == 4 && recvBuffer[0] == 0x37
							&& recvBuffer[1] == (byte) 0x80
							&& recvBuffer[3] == 0x00) {
						switch (recvBuffer[2]) {
						case 0x41:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						case 0x42:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						case 0x43:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						case 0x44:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						case 0x45:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						case 0x46:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						case 0x47:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						default:
							recvBytes = 0;
							Com_Mode = 1;
							msg[0] = 0;
							return msg[0];
						}
					} else {
						recvBytes = 0;
						Com_Mode = 1;
						msg[0] = 403;
						return msg[0];
					}

				}

				SystemClock.sleep(100);
			}

			// Unable to read; close the socket and get out
			connectState = false;
			// recievedState is restored to true so later calls are not left waiting on this failed
			// exchange.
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
			TextLog.log.o("BXLSERVICE", "Unable to read; close the socket and get out");
			return msg[0];
		}

	}

	/**
	 * Opens the Bluetooth link only, with no reply check. It allows 5 checks one second apart, so
	 * the connect thread gets about 5 seconds.
	 */
	public synchronized int _Connect(String BtAddr) {
		int[] msg = { 0 };

		TextLog.log.o("BXLSERVICE", "Bluetooth connect");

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
			TextLog.log.o("BXLSERVICE", "Device does not support Bluetooth");
			msg[0] = 401;
			return msg[0];
		}

		// getRemoteDevice throws IllegalArgumentException on a malformed address instead of
		// returning null.
		mDevice = mAdapter.getRemoteDevice(BtAddr);
		if (mDevice == null) {
			TextLog.log.o("BXLSERVICE", "Device does not support Bluetooth");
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
					TextLog.log.o("BXLSERVICE", "Bluetooth connect success");
					recvBytes = 0;
					bTerminate = false;
					mConnectedThread = new ConnectedThread(mSocket);
					mConnectedThread.setDaemon(true);
					mConnectedThread.start();

					connectState = true;
					Com_Mode = 1;
					msg[0] = 0;
					return msg[0];
				} else {
					Log.e("bxldebug","timeout........... fail "+i);
				}
			}

			TextLog.log.o("BXLSERVICE", "Bluetooth connect timeout");
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			msg[0] = 401;
			return msg[0];
		}
	}

	/**
	 * Connects over WiFi with keep-alive enabled, so PrintText does not disconnect after each job.
	 * Both handler and activity must be non-null, or 201 is returned.
	 */
	public synchronized int Connect(String ipAddr, int port,
			Activity paramActivity, Handler handler) {
		if (handler == null) {
			return 201;
		}
		mHandler = handler;
		if (paramActivity == null) {
			return 201;
		}
		mActivity = paramActivity;

		mKeepConnection = true;

		int result = Connect(ipAddr, port);
		
		if (result == 0) {
			int printerModel = GetPrinterModel();
			// For these four models only, an extra 3-byte command is sent after connecting. If
			// that write succeeds, recievedState is cleared.
			if (printerModel == 3100||
					printerModel == 3120||
					printerModel == 3500||
					printerModel == 3520) {
				if (write(new byte[] { 0x1D, 0x61, 0x0F }) == 0)
					recievedState = false;
			}
		}
		return result;
	}

	public synchronized int Connect(String ipAddr, int port) {

		TextLog.init(null, 4);// Log init should execute first to
											// use Log properly
		TextLog.log.o("BXLSERVICE", "Wifi connect");
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.interrupt();
			bTerminate = true;
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		// This runs after the old threads are stopped, so a call while Bluetooth is open still
		// tears down the Bluetooth threads before returning 401.
		if (Com_Mode == 1) {
			TextLog.log.o("BXLSERVICE", "fail : Opened Connection of the BlueTooth ");
			return 401;
		}
		
		mConnectThread = new ConnectThread(ipAddr, port);
		mConnectThread.setDaemon(true);

		if (wSocket == null) {
			TextLog.log.o("BXLSERVICE", "WiFi Connetion Error" + "_Connect(String BtAddr)");
			return 401;
		} else {
			TextLog.log.o("BXLSERVICE", "WiFi connect success");
			recvBytes = 0;
			bTerminate = false;
			mConnectedThread = new ConnectedThread(wSocket);
			mConnectedThread.setDaemon(true);
			bTerminate = false;
			mConnectedThread.start(); 
			
			try{
				// The thread has already started at this point, so setDaemon throws
				// IllegalThreadStateException. The catch only logs the thread state.
				mConnectedThread.setDaemon(true);
			}catch(IllegalThreadStateException e){
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE", mConnectedThread.getState().toString());
			}

			connectState = true;
			Com_Mode = 2;
			// The address and port are kept so ReConnect can reuse them.
			reAddr = ipAddr;
			rePort = port;
			
		
		}
		return 0;
	}

	/**
	 * Not synchronized, unlike the other Connect methods. The manager, activity, handler and
	 * product id are kept so ReConnect can repeat this call.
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
			Com_Mode = 3;
			connectState = true;
			return 0;
		} else {
			mUsbLauncher = null;
			return 401;
		}
	}

	/**
	 * Repeats the last connection type. With Com_Mode 0 it does nothing and returns 0.
	 */
	public synchronized int ReConnect() {
		int msg = 0;
		TextLog.log.o("BXLSERVICE", "ReConnect");
		
		// Reconnect Selected Bluetooth
		if (Com_Mode == 1) {
			msg = Connect();
		}
		// Reconnect Selected WIFI
		else if (Com_Mode == 2) {
			msg = Connect(reAddr, rePort);
		}
		
		// Reconnect Selected USB
		else if (Com_Mode == 3) {
			msg = Connect(mUsbManager, mUsbActivity, mUsbHandler, mProductId);
		}
		
		return msg;
	}

	/**
	 * Over WiFi, the link is reopened if needed and the 3-byte command with 0x00 is sent before
	 * closing. USB returns at once, with no wait.
	 */
	public synchronized int Disconnect() {

		if (Com_Mode == 3) {
			if (mUsbLauncher != null) {
				mUsbLauncher.disconnect();
				mUsbLauncher = null;
			}
			return 0;
		}else if (Com_Mode == 2) {
			if (connectState == false) {
				if (ReConnect() == 0) {

				} else {
					if (m_lState == 604) {
						recievedState = false;
						MsgType = 2;
					}
					TextLog.log.o("BXLSERVICE", "GetStatus_Bluetooth reconnect fail");
					return 401;
				}
			}
			byte[] tempBuffer = { 0x1D, 0x61, 0x00 };
			if (write(tempBuffer) == 0) {
				recievedState = true;
			}
		}

		// The wait defaults to 3000 ms and can be changed with setnWaitTimeforDisconnect.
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
		int msg = 0;

		TextLog.log.o("BXLSERVICE", "Bluetooth disconnect");
		bTerminate = true;
		mKeepConnection = false;
		if (Com_Mode == 3) {
			msg = 103;
		} else {
			TextLog.log.o("BXLSERVICE", "Bluetooth disconnect : sleep= " + WaitTime);
			if (Com_Mode == 1)
				mywait(100);

			if (WaitTime > 0) {
				try {
					Thread.sleep(WaitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					TextLog.log.o("BXLSERVICE", e.getMessage());
				}
			}

			if (mConnectedThread != null) {
				mConnectedThread.interrupt();

				bTerminate = true;

				if (Com_Mode == 1)
					mywait(100);

				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			if (mConnectThread != null) {
				mConnectThread.interrupt();
				if (Com_Mode == 1)
					mywait(100);

				mConnectThread.cancel();
				mConnectThread = null;
			}

			if (Com_Mode == 1)
				mywait(100);

			// WiFi keeps Com_Mode 2 after disconnecting. This lets ReConnect, and so PrintText,
			// reopen the same address and port later.
			if (Com_Mode != 2)
				Com_Mode = 0;
			msg = 0;
		}

		return msg;
	}

	/*
	 * Check encoding table
	 */
	public String getEncoding() {
		Locale curLocale = Locale.getDefault();

		String lang = curLocale.getLanguage();
		String country = curLocale.getCountry();

		TextLog.log.o("BXLSERVICE", "Current language :" + lang + ", country :" + country);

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
	 * Reconnects first if the link is down. Over WiFi without keep-alive, it disconnects with no
	 * wait after printing.
	 */
	public int PrintText(String InBuf, int nFontType, int nFontStyle,
			int nSpacing) {

		int result = 0;
		if (connectState == false) {

			if (ReConnect() == 0) {
			} else {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		result = PrintText(InBuf, nFontType, nFontStyle, nSpacing, mstrEncoding);

		if (Com_Mode == 2) {
			if (mKeepConnection == false)
				Disconnect(0);
		}

		return result;
	}

}
