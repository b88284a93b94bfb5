/*
 * Holds one printer's port and settings and runs the jobs that do not depend on the model, leaving
 * the command bytes and answer parsing to subclasses. A job gets its bytes from getTextBinaryData
 * or getPrinterCommand and sends them through sendBinary to the PortManager. For status and
 * responses, analyzeReceiveData then reads the answer into the caller's int array. connect opens a
 * Bluetooth or USB port and then calls initializePrinter; disconnect and abort drop the port,
 * after which sends throw port-not-opened. Setters only store values.
 */
package com.brilavik.sdk.thermalprinter.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.brilavik.sdk.thermalprinter.PrinterConstants;
import com.brilavik.sdk.thermalprinter.PrinterException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The base of every printer: the port, the settings, and the jobs that each model builds from
 * its own commands.
 */
public abstract class PrinterBase {

	/** Serial Port Profile UUID */
	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Printer command numbers (getPrinterCommand) and response types (analyzeReceiveData) */
	protected static final int PRINTER_CMD_AUTO_STATUS_RESPONSE = 1;
	protected static final int PRINTER_CMD_EXECUTE_RESPONSE_REQUEST = 2;
	protected static final int PRINTER_CMD_USER_AREA_RESPONSE = 3;
	protected static final int PRINTER_CMD_PRINT_RASTER_BIT_IMAGE = 200;

	/**
	 * Null until a connect succeeds, and null again after disconnect; isConnect and sendBinary
	 * test it.
	 */
	protected PortManager mPortManager = null;
	protected int mSendTimeout;
	protected int mReceiveTimeout;
	protected int mInternationalCharacter;
	protected int mCodePage;
	protected int mReceiveOffset = 0;
	protected byte[] mReceiveData = new byte[6];

	public PrinterBase(int sendTimeout, int receiveTimeout, int internationalCharacter, int codePage) {
		this.mSendTimeout = sendTimeout;
		this.mReceiveTimeout = receiveTimeout;
		this.mInternationalCharacter = internationalCharacter;
		this.mCodePage = codePage;
	}

	/**
	 * Called by connect right after the port opens and by resetPrinter, so it must send through
	 * mPortManager.
	 */
	public abstract void initializePrinter() throws PrinterException;

	public abstract byte[] getTextBinaryData(String text) throws PrinterException;

	/**
	 * For the raster command, arg1 is the width and arg2 the height in dots. The result must be
	 * the header alone, because sendDataFile appends the pixel rows to it.
	 */
	public abstract byte[] getPrinterCommand(int commandNo, int arg1, int arg2, int arg3);

	/**
	 * Runs after the request has been sent: it reads the answer from the port and writes the
	 * result into response.
	 */
	protected abstract void analyzeReceiveData(int[] response, int responseType) throws PrinterException;

	protected abstract boolean checkImageFileSize(int command, int arg2, int arg3);

	public abstract void registerLogo(String filepath, int logoId, int option) throws PrinterException;

	public abstract void unregisterLogo(int logoId, int option) throws PrinterException;

	public abstract void registerStyleSheet(String filepath, int stylesheetId) throws PrinterException;

	public abstract void unregisterStyleSheet(int stylesheetId) throws PrinterException;

	public abstract boolean checkLogoId(int logoId);

	public boolean isConnect() {
		return mPortManager != null && mPortManager.isOpen();
	}

	/**
	 * Opens a Bluetooth SPP socket to the address, then initializes the printer.
	 */
	public void connect(int printerModel, String address) throws PrinterException {
		// A missing adapter or a malformed address raises a RuntimeException, which is caught like
		// an I/O error. Any socket already made is closed, and the caller sees
		// device-not-connected.
		BluetoothSocket socket = null;
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			// Stored before initializePrinter, which sends through it; if initialization throws,
			// the port stays open.
			mPortManager = new PortManager(socket);
		} catch (IOException | RuntimeException e) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e2) {
				// nothing more to close
			}
			throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, PrinterConstants.FAILED_CONNECT);
		}
		initializePrinter();
	}

	/**
	 * Opens the first attached USB printer with a bulk out endpoint, then initializes it.
	 */
	public void connect(int printerModel, Activity activity) throws PrinterException {
		UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// Devices are tried in the iteration order of the device list's HashMap, which is not
		// fixed, so with two printers attached either may be chosen.
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface usbInterface = device.getInterface(i);
				UsbEndpoint out = null;
				UsbEndpoint in = null;
				// Within one interface, the last bulk endpoint found in each direction is kept;
				// endpoints of other transfer types are passed over.
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
							out = endpoint;
						} else {
							in = endpoint;
						}
					}
				}
				// An interface with no out endpoint, or a device without permission, is skipped
				// without being opened; permission is not requested here.
				UsbDeviceConnection connection = out == null || !manager.hasPermission(device) ? null : manager.openDevice(device);
				if (connection != null && connection.claimInterface(usbInterface, true)) {
					mPortManager = new PortManager(connection, usbInterface, out, in);
					initializePrinter();
					return;
				}
			}
		}
		throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, PrinterConstants.FAILED_CONNECT);
	}

	/**
	 * Repeat calls do nothing. Afterwards isConnect is false and sends throw port-not-opened.
	 */
	public void disconnect() throws PrinterException {
		if (mPortManager != null) {
			mPortManager.close();
			mPortManager = null;
		}
	}

	public void sendText(String text) throws PrinterException {
		sendBinary(getTextBinaryData(text));
	}

	public void sendBinary(byte[] data) throws PrinterException {
		if (mPortManager == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, PrinterConstants.PORT_CLOSE);
		}
		mPortManager.send(data, mSendTimeout);
	}

	/**
	 * Prints an image file as a raster bit image: dark pixels are 1, eight to a byte, most
	 * significant bit first, each line padded to whole bytes.
	 */
	public void sendDataFile(String fileName) throws PrinterException {
		// The file test comes first, so a missing path reports not-found rather than invalid.
		if (!new File(fileName).isFile()) {
			throw new PrinterException(PrinterException.ERROR_FILE_NOT_FOUND, PrinterConstants.FILE_NOT_FOUND);
		}
		Bitmap image = BitmapFactory.decodeFile(fileName);
		if (image == null) {
			throw new PrinterException(PrinterException.ERROR_FILE_INVALID, PrinterConstants.FILE_INVALID);
		}
		int width = image.getWidth();
		int height = image.getHeight();
		if (!checkImageFileSize(PRINTER_CMD_PRINT_RASTER_BIT_IMAGE, width, height)) {
			throw new PrinterException(PrinterException.ERROR_OVER_MAX_IMAGE, PrinterConstants.IMAGE_DATA_OVER);
		}
		byte[] command = getPrinterCommand(PRINTER_CMD_PRINT_RASTER_BIT_IMAGE, width, height, 0);
		// Each row is padded to whole bytes: 100 dots take 13 bytes, and the bits for dots 100-103
		// stay 0, which prints white.
		int lineBytes = (width + 7) / 8;
		byte[] data = new byte[command.length + lineBytes * height];
		System.arraycopy(command, 0, data, 0, command.length);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = image.getPixel(x, y);
				// A pixel is dark when its RGB sum is below 384: grey 127 sums to 381 and prints,
				// grey 128 sums to 384 and does not. Alpha is not checked, so a transparent pixel
				// whose colour bits are zero prints dark.
				if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) {
					// Pixel x=10 sets mask 0x20 in byte 1 of its row; the zero-filled array leaves
					// light pixels as 0.
					data[command.length + y * lineBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		sendBinary(data);
	}

	public void getStatus(int[] buffer) throws PrinterException {
		// The request goes out first; the model's analyzeReceiveData then waits for the answer and
		// stores it in buffer.
		sendBinary(getPrinterCommand(PRINTER_CMD_AUTO_STATUS_RESPONSE, 0, 0, 0));
		analyzeReceiveData(buffer, PRINTER_CMD_AUTO_STATUS_RESPONSE);
	}

	/**
	 * Stops the job by closing the port.
	 */
	public void abort() throws PrinterException {
		disconnect();
	}

	public void resetPrinter() throws PrinterException {
		// Resends the model's initialization, which is how a changed international character
		// reaches PosPrinter.
		initializePrinter();
	}

	/**
	 * Request code 0 (execution response; response[0] holds the sequence) and 1 (user area
	 * remaining capacity) map to the response types the models analyze; others are invalid.
	 */
	public void getPrinterResponse(int requestCode, Object response) throws PrinterException {
		// Request 0 maps to type 2 and request 1 to type 3. Anything else maps to 0 and is
		// refused, so request 5 throws invalid parameter.
		int type = requestCode == 0 ? PRINTER_CMD_EXECUTE_RESPONSE_REQUEST
				: requestCode == 1 ? PRINTER_CMD_USER_AREA_RESPONSE : 0;
		if (type == 0 || !(response instanceof int[])) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":requestCode=" + requestCode);
		}
		// response needs at least one element, since result[0] is read and passed as arg1.
		int[] result = (int[]) response;
		sendBinary(getPrinterCommand(type, result[0], 0, 0));
		analyzeReceiveData(result, type);
	}

	public void registerLogo(String filepath, int logoId) throws PrinterException {
		registerLogo(filepath, logoId, 0);
	}

	public void unregisterLogo(int logoId) throws PrinterException {
		unregisterLogo(logoId, 0);
	}

	public void setSendTimeout(int timeout) {
		this.mSendTimeout = timeout;
	}

	public void setReceiveTimeout(int timeout) {
		this.mReceiveTimeout = timeout;
	}

	/**
	 * Only stored; PosPrinter sends it only from initializePrinter, that is, on connect or
	 * resetPrinter.
	 */
	public void setInternationalCharacter(int value) {
		this.mInternationalCharacter = value;
	}

	public void setCodePage(int value) {
		this.mCodePage = value;
	}
}
