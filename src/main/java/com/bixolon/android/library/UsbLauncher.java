/*
 * Finds an attached USB printer by product id, claims its printer interface, sends byte commands
 * to it and reads its status reports on a background thread. connect() opens the first matching
 * device through setUsbInterface, which claims the interface and picks bulk endpoints in
 * setDevice. It then starts the thread that runs run() and registers a receiver that reopens or
 * drops the device on attach and detach broadcasts. run() reads into the caller's mBuffer and
 * forwards changed status reports to BxlService until mState leaves STATE_RUNNING or a wait fails.
 * disconnect() reverses these steps.
 */
package com.bixolon.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.nio.ByteBuffer;

public class UsbLauncher implements Runnable
{
	private static final String				TAG				= "BXLSERVICE";
	/**
	 * Largest chunk per bulk transfer; for example, 40000 bytes go out as 16384, 16384 and 7232.
	 */
	static final int						MAX_TRANSFER_LENGTH = 16384;

	// constants
	private static final int				STATE_DONE		= 0;
	private static final int				STATE_RUNNING	= 1;

	private UsbManager						mUsbManager;
	private Activity						mActivity;
	private Handler							mHandler;
	private byte[]							mBuffer;
	private int								mProductId;

	// set by setUsbInterface
	private UsbDevice						mDevice;
	private UsbDeviceConnection				mConnection;
	private UsbInterface					mInterface;
	private UsbEndpoint						mEndpointIn, mEndpointOut;

	// reference to the status thread
	private Thread							mThread;

	// STATE_RUNNING while the status thread runs, STATE_DONE after disconnect()
	private int								mState;

	/**
	 * ENABLE_LSB is sent right after the status thread starts, and DISABLE_LSB first thing in
	 * disconnect().
	 */
	private final byte[]					ENABLE_LSB = {0x1d, 0x61, 0x0f};
	private final byte[]					DISABLE_LSB = {0x1d, 0x61, 0x00};

	// reacts to attaching or detaching of the printer
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				TextLog.log.write(TAG, "ACTION_USB_DEVICE_ATTACHED");
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only a device with the configured product id is opened; setUsbInterface first
				// drops whatever connection is current.
				if (device.getProductId() == mProductId) {
					UsbInterface intf = findUsbInterface(device);
					if (intf != null) {
						TextLog.log.write(TAG, "Found USB interface " + intf);
						setUsbInterface(device, intf);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				TextLog.log.write(TAG, "ACTION_USB_DEVICE_DETACHED");
				String deviceName = ((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getDeviceName();
				// Matching by device name means only the detach of the open printer clears the
				// connection.
				if (mDevice != null && mDevice.getDeviceName().equals(deviceName)) {
					TextLog.log.write(TAG, "USB interface removed");
					setUsbInterface(null, null);
				}
			}
		}
	};

	// stores the USB manager, the UI references, the status buffer and the product id to look for
	public UsbLauncher(UsbManager mUsbManager, Activity mActivity, Handler mHandler, byte[] mBuffer, int mProductId) {
		this.mUsbManager = mUsbManager;
		this.mActivity = mActivity;
		this.mHandler = mHandler;
		this.mBuffer = mBuffer;
		this.mProductId = mProductId;
	}

	// connect and start data transfer
	// returns true on success
	public boolean connect() {
		boolean result = false;
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (device.getProductId() == mProductId) {
				if (setUsbInterface(device, findUsbInterface(device))) {
					result = true;
					break;
				}
			}
		}

		// start the status thread
		if (result) {
			// The thread is started only after mConnection and mEndpointIn are set, since run()
			// builds its request from them.
			mThread = new Thread(this);
			mThread.start();

			// enable status back
			sendCommand(ENABLE_LSB);
		}

		// Once connected, mUsbReceiver follows the printer being attached and detached, until
		// disconnect().
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (result)
			mActivity.registerReceiver(mUsbReceiver, filter);

		return result;
	}

	// disconnect and stop data transfer
	public void disconnect() {
		// disable status back
		sendCommand(DISABLE_LSB);
		mActivity.unregisterReceiver(mUsbReceiver);

		setUsbInterface(null, null);
		mState = STATE_DONE;
		mThread = null;
	}

	// sets UsbInterface, returns false if not succeeded
	// setUsbInterface(null) stops the current interface
	private boolean setUsbInterface(UsbDevice device, UsbInterface intf) {
		boolean result = false;

		if (mConnection != null) {
			if (mInterface != null) {
				mConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mConnection.close();
			mDevice = null;
			mConnection = null;
		}
		if (device != null && intf != null) {
			UsbDeviceConnection connection = mUsbManager.openDevice(device);
			if (connection != null) {
				TextLog.log.write(TAG, "open succeeded");
				if (connection.claimInterface(intf, true)) {
					TextLog.log.write(TAG, "claim interface succeeded");
					mDevice = device;
					mConnection = connection;
					mInterface = intf;
					setDevice(mDevice);
					TextLog.log.write(TAG, "call start");
					result = true;
				} else {
					TextLog.log.write(TAG, "claim interface failed");
					connection.close();
				}
			} else {
				TextLog.log.write(TAG, "open failed");
			}
		}
		return result;
	}

	// returns the printer interface (class 7, subclass 1, protocol 2) of the device, or null
	private static UsbInterface findUsbInterface(UsbDevice device) {
		TextLog.log.write(TAG, "findUsbInterface " + device);
		UsbInterface result = null;
		int count = device.getInterfaceCount();
		for (int i = 0; i < count; i++) {
			UsbInterface intf = device.getInterface(i);
			TextLog.log.write("intf.getInterfaceClass(): "+intf.getInterfaceClass()+"\n"+"intf.getInterfaceSubclass(): "+intf.getInterfaceSubclass()+"\n"+"intf.getInterfaceProtocol(): "+intf.getInterfaceProtocol());
			// The first interface with class 7, subclass 1 and protocol 2 is returned.
			if (intf.getInterfaceClass() == 7 && intf.getInterfaceSubclass() == 1 && intf.getInterfaceProtocol() == 2) {
				result = intf;
				break;
			}
		}
		return result;
	}

	// picks the bulk IN and OUT endpoints of the claimed interface
	private void setDevice(UsbDevice device) {
		TextLog.log.write(TAG, "setDevice " + device);
		UsbEndpoint epIN = null;
		UsbEndpoint epOUT = null;

		// If an interface has several bulk endpoints in one direction, the last one found is kept.
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = mInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					epOUT = ep;
				} else {
					epIN = ep;
				}
			}
		}
		if (epOUT == null || epIN == null) {
			throw new IllegalArgumentException("not all endpoints found");
		}

		mEndpointOut = epOUT;
		mEndpointIn = epIN;
	}

	// Sends data to the bulk OUT endpoint in chunks, returns the number of bytes sent.
	public int sendCommand(byte[] data) {
		int result = 0;

		try {
			TextLog.log.write("sendCommand(" + data.length + ")");
			synchronized (this) {
				int length = 0;
				if (mConnection != null) {
					// A negative bulkTransfer result ends the loop and adds nothing to length.
					while (result >= 0 && length < data.length) {
						int maxWrite = data.length - length;
						if (maxWrite >= MAX_TRANSFER_LENGTH) {
							maxWrite = MAX_TRANSFER_LENGTH;
						}
						byte[] writeBuff = new byte[maxWrite];
						for (int i = 0; i < maxWrite; i++)
							writeBuff[i] = data[i + length];

						TextLog.log.write(TAG, "start bulkTransfer");
						// A timeout of 0 is passed to bulkTransfer.
						result = mConnection.bulkTransfer(mEndpointOut, writeBuff, maxWrite, 0);

						length += Math.max(result, 0);
						TextLog.log.write(TAG, "bulkTransfer(mEndpointOut): " + result + "(total: " + length + ")");
					}
					result = length;
				}
			}
		} catch (Exception e) {
			TextLog.log.write(TAG, e.toString());
			result = 0;
		}

		return result;
	}

	// formats the bytes as space separated hex values for logging
	private String toHexString(byte[] byteArray) {
		String result = null;

		if (byteArray != null) {
			StringBuffer sb = new StringBuffer();

			for(int i = 0; i < byteArray.length; i++) {
				// Values are not zero padded, and negative bytes are sign extended: 0x0f gives "f"
				// and (byte) 0x90 gives "ffffff90".
				String s = Integer.toHexString(byteArray[i]);

				sb.append(s);
				if (i < byteArray.length - 1)
					sb.append(" ");
			}
			result = sb.toString();
		}

		return result;
	}

	private int mResponseWaitTime;
	/**
	 * Holds the last status forwarded, and is used to drop repeats. Bytes 1 and 2 start at zero,
	 * so a first report of 0x14 0x00 0x00 0x0f counts as a repeat and is not forwarded.
	 */
	byte[] storebuffer = new byte[4];
	{
		storebuffer[0] = 0x14;
		storebuffer[3] = 0x0f;
	}
	/**
	 * Milliseconds to sleep after each handled report; it is 0 until set.
	 */
	void setResponseWaitTime(int msec) {
		mResponseWaitTime = msec;
	}

	// not synced, it will be stopped by changing mState
	@Override
	public void run() {
		// Reads land directly in the caller's mBuffer, so its contents are overwritten on every
		// read.
		ByteBuffer ioBuffer = ByteBuffer.wrap(mBuffer);

        UsbRequest request = new UsbRequest();
		request.initialize(mConnection, mEndpointIn);

		mState = STATE_RUNNING;

		int i;

        while (mState == STATE_RUNNING) {
			request.queue(ioBuffer, ioBuffer.capacity());

        	if (mConnection == null || mConnection.requestWait() != request) {
				TextLog.log.write(TAG, "requestWait failed, exiting");
				break;
			}

			// Log the received status.
			TextLog.log.write(TAG, "got status " + toHexString(ioBuffer.array()));
			TextLog.log.write(TAG, "test storebuffer " + toHexString(storebuffer));
			TextLog.log.write(TAG, "length" + storebuffer.length);

			// A report is treated as status when bit 0x10 of byte 0 is set and byte 3 is 0x0f; for
			// example, 0x14 ... 0x0f passes. Any other read sets BxlService.recievedState instead.
			// mBuffer needs at least 4 bytes, or these reads throw.
			if ((ioBuffer.get(0) & 0x10) == 0x10 && ioBuffer.get(3) == 0x0f) {
				// Compare responed data as last response.
				if(storebuffer[0] == ioBuffer.get(0) && storebuffer[1] == ioBuffer.get(1) && storebuffer[2] == ioBuffer.get(2)){
					// A repeated status re-queues at once, skipping the sleeps and the zeroing.
					continue;
				}
				else{
					storebuffer[0] = ioBuffer.get(0);
					storebuffer[1] = ioBuffer.get(1);
					storebuffer[2] = ioBuffer.get(2);
					storebuffer[3] = ioBuffer.get(3);
				}

				// storebuffer itself is handed over, so the receiver sees the array this loop
				// keeps changing.
				BxlService.transmitLastStatusBack(storebuffer, mHandler, mActivity);

				// clear the buffer
				ioBuffer.clear();
			}
			else {
				BxlService.recievedState = true;
			}
			TextLog.log.write(TAG, "mResponseWaitTime: " + mResponseWaitTime);
			try {
				Thread.sleep(mResponseWaitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			TextLog.log.write(TAG, "UsbLauncher: clear buffer");
			// ByteBuffer.clear() resets only the position and limit, so the bytes are zeroed here.
			// A shorter next response then cannot leave stale bytes at the fixed offsets checked
			// above.
			for (i = 0; i < ioBuffer.capacity(); i++)
				ioBuffer.put(i, (byte) 0);

			/*
			 *  Wait a moment before the next status request.
			 */
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				TextLog.log.write(TAG, e.toString());
			}
		}
		// Only the request is closed here; the connection is closed by setUsbInterface.
		request.close();
	}
}
