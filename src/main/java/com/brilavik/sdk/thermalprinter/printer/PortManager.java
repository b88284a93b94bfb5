/*
 * Moves bytes between the library and a printer over one of two links: the streams of a connected
 * Bluetooth socket, or the bulk endpoints of a claimed USB interface. The constructor that ran
 * decides the link, and send and receive branch on which field is non-null. Once close has run,
 * isOpen reports false and both methods throw port-not-opened. Failures surface as
 * PrinterException with timeout or not-connected codes.
 */
package com.brilavik.sdk.thermalprinter.printer;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.brilavik.sdk.thermalprinter.PrinterConstants;
import com.brilavik.sdk.thermalprinter.PrinterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The port to the printer: a Bluetooth SPP socket or a USB bulk connection.
 */
public class PortManager {

	/**
	 * Upper bound on what one receive call returns; any further pending data waits for the next
	 * call.
	 */
	private static final int RECEIVE_BUFFER_SIZE = 1024;

	private BluetoothSocket mSocket;
	private InputStream mInput;
	private OutputStream mOutput;

	private UsbDeviceConnection mUsbConnection;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mUsbOut;
	private UsbEndpoint mUsbIn;

	public PortManager(BluetoothSocket socket) throws IOException {
		mSocket = socket;
		mInput = socket.getInputStream();
		mOutput = socket.getOutputStream();
	}

	public PortManager(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint out, UsbEndpoint in) {
		mUsbConnection = connection;
		mUsbInterface = usbInterface;
		mUsbOut = out;
		mUsbIn = in;
	}

	/**
	 * Reports only whether close has run since construction, not whether the link still answers.
	 */
	public boolean isOpen() {
		return mSocket != null || mUsbConnection != null;
	}

	/**
	 * Sends the whole array; a failure or a USB transfer past the timeout throws.
	 */
	public void send(byte[] data, int timeoutMs) throws PrinterException {
		if (!isOpen()) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, PrinterConstants.PORT_CLOSE);
		}
		try {
			// On Bluetooth, timeoutMs is ignored: the stream write blocks until the bytes are
			// accepted or throws IOException.
			if (mSocket != null) {
				mOutput.write(data);
				mOutput.flush();
				return;
			}
			// A USB transfer may accept less than asked, so the remainder is resent; 3000 bytes
			// accepted 1024 at a time take three passes (1024, 1024, 952).
			for (int sent = 0; sent < data.length;) {
				int n = mUsbConnection.bulkTransfer(mUsbOut, Arrays.copyOfRange(data, sent, data.length), data.length - sent, timeoutMs);
				// A count of zero or less means nothing moved within timeoutMs.
				if (n <= 0) {
					throw new PrinterException(PrinterException.ERROR_TIMEOUT, PrinterConstants.SEND_TIMEOUT);
				}
				sent += n;
			}
		} catch (IOException e) {
			throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, PrinterConstants.FAILED_CONNECT);
		}
	}

	/**
	 * Returns what the printer has sent, waiting for it up to the timeout.
	 */
	public byte[] receive(int timeoutMs) throws PrinterException {
		if (!isOpen()) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, PrinterConstants.PORT_CLOSE);
		}
		byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
		// USB makes a single transfer; a zero-length answer returns an empty array instead of
		// throwing.
		if (mUsbConnection != null) {
			int n = mUsbConnection.bulkTransfer(mUsbIn, buffer, buffer.length, timeoutMs);
			if (n < 0) {
				throw new PrinterException(PrinterException.ERROR_TIMEOUT, PrinterConstants.RECEIVE_TIMEOUT);
			}
			return Arrays.copyOf(buffer, n);
		}
		try {
			long end = System.currentTimeMillis() + timeoutMs;
			// Polls available() every 10 ms so the wait can stop at the deadline instead of
			// blocking inside read.
			while (mInput.available() == 0) {
				if (System.currentTimeMillis() >= end) {
					throw new PrinterException(PrinterException.ERROR_TIMEOUT, PrinterConstants.RECEIVE_TIMEOUT);
				}
				Thread.sleep(10);
			}
			return Arrays.copyOf(buffer, mInput.read(buffer, 0, Math.min(buffer.length, mInput.available())));
		} catch (IOException e) {
			throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, PrinterConstants.FAILED_CONNECT);
		} catch (InterruptedException e) {
			// An interrupted wait is reported as a receive timeout.
			throw new PrinterException(PrinterException.ERROR_TIMEOUT, PrinterConstants.RECEIVE_TIMEOUT);
		}
	}

	public void close() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		if (mUsbConnection != null) {
			// The interface is released before the connection is closed; nulling both fields
			// afterwards makes repeat calls do nothing.
			mUsbConnection.releaseInterface(mUsbInterface);
			mUsbConnection.close();
		}
		mSocket = null;
		mUsbConnection = null;
	}
}
