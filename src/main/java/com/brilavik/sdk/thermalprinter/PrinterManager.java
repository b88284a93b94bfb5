/*
 * Front end to a thermal printer: holds the connection settings (timeouts, international character
 * set, code page, model, port type) and one model-specific PrinterBase, which it creates on
 * connect. Each send, registration, status or response request first checks its arguments and that
 * a printer object exists, then forwards to that object. Settings changed before connect are
 * stored and handed to the printer's constructor; settings changed afterwards are stored and also
 * pushed to the live printer. Callers connect first, over Bluetooth by address or over USB through
 * an Activity, and finish with disconnect, which drops the instance. Until the next connect, every
 * forwarding call then throws ERROR_PORT_NOT_OPENED.
 */
package com.brilavik.sdk.thermalprinter;

import android.app.Activity;

import com.brilavik.sdk.thermalprinter.printer.DPU_S245;
import com.brilavik.sdk.thermalprinter.printer.DPU_S445;
import com.brilavik.sdk.thermalprinter.printer.PosPrinter;
import com.brilavik.sdk.thermalprinter.printer.PrinterBase;

import java.util.ArrayList;
import java.util.Locale;

public class PrinterManager {
	// Printer Model constants
	public static final int PRINTER_MODEL_DPU_S445 = 0x0119;
	public static final int PRINTER_MODEL_DPU_S245 = 0x011C;
	public static final int PRINTER_MODEL_RP_E10   = 0x0123;

	public static final int PRINTER_MODEL_DEFAULT  = PRINTER_MODEL_DPU_S245;


	// PortType
	public static final int PRINTER_TYPE_BLUETOOTH = 0;
	public static final int PRINTER_TYPE_USB       = 1;

	private static final int USB_SUPPORT_VERSION = 12;

	// Communication timeout [ms]
	private static final int SEND_TIMEOUT_MIN     = 100;
	private static final int SEND_TIMEOUT_DEFAULT = 10000;
	private static final int SEND_TIMEOUT_MAX     = 90000;

	private static final int RECEIVE_TIMEOUT_MIN     = 100;
	private static final int RECEIVE_TIMEOUT_DEFAULT = 10000;
	private static final int RECEIVE_TIMEOUT_MAX     = 90000;


	public static final int CODE_PAGE_KATAKANA = 0x01;
	public static final int CODE_PAGE_1252     = 0x10;
	public static final int CODE_PAGE_864      = 0x25;
	public static final int CODE_PAGE_1250     = 0x2D;
	public static final int CODE_PAGE_1251     = 0x2E;
	public static final int CODE_PAGE_1253     = 0x2F;
	public static final int CODE_PAGE_1254     = 0x30;

	/**
	 * The constructor picks between these two code page defaults by the device locale.
	 */
	private static final int CODE_PAGE_JAPAN_DEFAULT  = CODE_PAGE_KATAKANA;
	private static final int CODE_PAGE_OTHER_DEFAULT  = CODE_PAGE_1252;

	// international character set
	public static final int COUNTRY_USA       = 0x00;
	public static final int COUNTRY_FRANCE    = 0x01;
	public static final int COUNTRY_GERMANY   = 0x02;
	public static final int COUNTRY_ENGLAND   = 0x03;
	public static final int COUNTRY_DENMARK_1 = 0x04;
	public static final int COUNTRY_SWEDEN    = 0x05;
	public static final int COUNTRY_ITALY     = 0x06;
	public static final int COUNTRY_SPAIN     = 0x07;
	public static final int COUNTRY_JAPAN     = 0x08;
	public static final int COUNTRY_NORWAY    = 0x09;
	public static final int COUNTRY_DENMARK_2 = 0x0A;
	public static final int COUNTRY_SPAIN_2   = 0x0B;
	public static final int COUNTRY_LATIN_AMERICA = 0x0C;
	public static final int COUNTRY_ARABIA    = 0x11;

	private static final int INTERNATIONAL_CHARACTER_JAPAN_DEFAULT = COUNTRY_JAPAN;
	private static final int INTERNATIONAL_CHARACTER_OTHER_DEFAULT = COUNTRY_USA;

	// Printer response list
	public static final int  PRINTER_RESPONSE_REQUEST          = 0;
	public static final int  PRINTER_RESPONSE_USER_AREA        = 1;
	public static final int  PRINTER_RESPONSE_ARRANGE_USER_AREA = 2;
	public static final int  PRINTER_RESPONSE_NV_GRAPHICS = 3;
	public static final int  PRINTER_RESPONSE_KEY_CODE    = 4;
	public static final int  PRINTER_RESPONSE_BATTERY_STATUS = 5;


	/**
	 * Null until a connect call picks a model, and set back to null by a successful disconnect;
	 * while null, every forwarding method throws ERROR_PORT_NOT_OPENED.
	 */
	private PrinterBase mPrinter = null;

	private int mSendTimeout = SEND_TIMEOUT_DEFAULT;
	private int mReceiveTimeout = RECEIVE_TIMEOUT_DEFAULT;
	private int mInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;
	private int mCodePage = CODE_PAGE_OTHER_DEFAULT;
	private int mPrinterModel = PRINTER_MODEL_DEFAULT;
	private int mPortType = PRINTER_TYPE_BLUETOOTH;

	/**
	 * The code page handed to the DPU_S445 and DPU_S245 models. Only CODE_PAGE_KATAKANA and
	 * CODE_PAGE_1252 update it, so the other code pages are kept in mCodePage alone.
	 */
	private int mLastMobileCodePage;


	public PrinterManager() {
		// Locale.equals compares the whole locale, so only ja_JP gets the Japanese defaults; a
		// bare "ja" locale falls to the other branch.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			this.mInternationalCharacter = INTERNATIONAL_CHARACTER_JAPAN_DEFAULT;
			this.mCodePage = CODE_PAGE_JAPAN_DEFAULT;
		} else {
			this.mInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;
			this.mCodePage = CODE_PAGE_OTHER_DEFAULT;
		}

		// Starts equal to mCodePage, so a DPU model connected before any setCodePage call gets the
		// locale default.
		this.mLastMobileCodePage = this.mCodePage;
		this.mPrinterModel = PRINTER_MODEL_DEFAULT;
		this.mPortType  = PRINTER_TYPE_BLUETOOTH;
	}

	/**
	 * Bluetooth connection by address. A printer object that exists but reports itself
	 * disconnected is replaced rather than refused.
	 */
	public void connect(int printerModel, String address) throws PrinterException {

		if (address == null || address.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":address is null or 0.");
		}

		if (this.mPrinter != null && this.mPrinter.isConnect()) {
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION,
					PrinterConstants.PORT_OPEN);
		}

		// Model and port type are recorded before the switch, so an RP_E10 request rejected below
		// still leaves mPrinterModel at RP_E10 and the port type at Bluetooth.
		this.setPrinterModel(printerModel);
		this.setPortType(PrinterManager.PRINTER_TYPE_BLUETOOTH);

		switch (printerModel) {
		case PRINTER_MODEL_DPU_S445:
			// DPU models receive mLastMobileCodePage rather than mCodePage, so a code page outside
			// katakana and 1252 set earlier does not reach them.
			this.mPrinter = new DPU_S445(this.mSendTimeout, this.mReceiveTimeout,
					this.mInternationalCharacter, this.mLastMobileCodePage);
			break;

		case PRINTER_MODEL_DPU_S245:
			this.mPrinter = new DPU_S245(this.mSendTimeout, this.mReceiveTimeout,
					this.mInternationalCharacter, this.mLastMobileCodePage);
			break;

		case PRINTER_MODEL_RP_E10:
			throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED,
					PrinterConstants.PORT_CANNOT_USE);

		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":printerModel=" + printerModel);
		}

		// Connect
		this.mPrinter.connect(printerModel, address);
	}

	/**
	 * USB connection through an Activity; unlike the Bluetooth path, this one accepts all three
	 * models.
	 */
	public void connect(int printerModel, Activity activity) throws PrinterException {
		if (activity == null) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":activity is null.");
		}

		if (this.mPrinter != null && this.mPrinter.isConnect()) {
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION,
					PrinterConstants.PORT_OPEN);
		}

		this.setPrinterModel(printerModel);
		this.setPortType(PRINTER_TYPE_USB);

		switch (printerModel) {
		case PRINTER_MODEL_DPU_S445:
			this.mPrinter = new DPU_S445(this.mSendTimeout,
					this.mReceiveTimeout,
					this.mInternationalCharacter,
					this.mLastMobileCodePage);
			break;

		case PRINTER_MODEL_DPU_S245:
			this.mPrinter = new DPU_S245(this.mSendTimeout,
					this.mReceiveTimeout,
					this.mInternationalCharacter,
					this.mLastMobileCodePage);
			break;

		case PRINTER_MODEL_RP_E10:
			// PosPrinter receives mCodePage, so every accepted code page, including 864 and 1250
			// to 1254, reaches this model.
			this.mPrinter = new PosPrinter(this.mSendTimeout,
					this.mReceiveTimeout,
					this.mInternationalCharacter,
					this.mCodePage);
			break;

		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":printerModel=" + printerModel);
		}

		// Connect
		this.mPrinter.connect(printerModel, activity);
	}

	/**
	 * The reference is cleared only after the printer's disconnect returns; if that throws,
	 * mPrinter stays set.
	 */
	public void disconnect() throws PrinterException {
		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.disconnect();
		this.mPrinter = null;
	}

	public void sendText(String textData) throws PrinterException {
		// The data check comes before the port check, so empty text on a closed port reports
		// ERROR_DATA_SIZE_ZERO, not PORT_CLOSE.
		if (textData == null || textData.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					PrinterConstants.DATA_SIZE_ZERO);
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.sendText(textData);
	}

	public void sendBinary(byte[] binaryData) throws PrinterException {
		if (binaryData == null || binaryData.length == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					PrinterConstants.DATA_SIZE_ZERO);
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.sendBinary(binaryData);
	}

	public void sendDataFile(String fileName) throws PrinterException {
		if (fileName == null || fileName.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":fileName is null or 0.");
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.sendDataFile(fileName);
	}

	public void getStatus(int[] buffer) throws PrinterException {
		if (buffer == null || buffer.length == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":buffer is null or 0.");
		}

		// The first element is zeroed before the port check, so a caller sees 0 there even when
		// the call then throws because no printer exists.
		buffer[0] = 0;

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.getStatus(buffer);
	}

	public void abort() throws PrinterException {
		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.abort();
	}

	public void registerLogo(String fileName, int number) throws PrinterException {
		if (fileName == null || fileName.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":fileName is null or 0.");
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.registerLogo(fileName, number);
	}

	public void registerLogo(String fileName, String id) throws PrinterException {
		if (fileName == null || fileName.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":fileName is null or 0.");
		}
		if (id == null || id.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":id is null or 0.");
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}

		// Only the first two bytes of the id, in the platform default charset, are forwarded; "A1"
		// sends 0x41 and 0x31, "ABC" sends 'A' and 'B', and a single ASCII character gives one
		// byte and is rejected.
		byte[] temp = id.getBytes();
		if (temp.length < 2) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":id =" + id);
		}

		// The port check above runs first, so a too-short id on a closed port reports PORT_CLOSE.
		this.mPrinter.registerLogo(fileName, temp[0], temp[1]);
	}

	public void unregisterLogo(int number) throws PrinterException {
		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.unregisterLogo(number);
	}

	public void unregisterLogo(String id) throws PrinterException {
		if (id == null || id.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":id is null or 0.");
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}

		// Same two-byte rule as registerLogo: the first two bytes select the logo and any further
		// bytes are ignored.
		byte[] temp = id.getBytes();
		if (temp.length < 2) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":id =" + id);
		}

		this.mPrinter.unregisterLogo(temp[0], temp[1]);
	}

	public void registerStyleSheet(String fileName, int number) throws PrinterException {
		if (fileName == null || fileName.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":fileName is null or 0.");
		}

		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}
		this.mPrinter.registerStyleSheet(fileName, number);
	}

	public void unregisterStyleSheet(int number) throws PrinterException {
		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}

		this.mPrinter.unregisterStyleSheet(number);
	}

	public void resetPrinter() throws PrinterException {
		if (this.mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
					PrinterConstants.PORT_CLOSE);
		}

		// Reset is offered only on USB connections; mPortType is set by whichever connect overload
		// ran last.
		if (this.mPortType != PRINTER_TYPE_USB) {
			throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED,
					PrinterConstants.PORT_CANNOT_USE);
		}

		this.mPrinter.resetPrinter();
	}

	/**
	 * The response type depends on requestCode and is checked by the printer. On any
	 * PrinterException, including the argument and port checks here, an int[] has its first
	 * element zeroed and an ArrayList is cleared before the exception is rethrown; other types are
	 * left as they are.
	 */
	public void getPrinterResponse(int requestCode, Object response) throws PrinterException {

		try {
			if (response == null) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
						PrinterConstants.INVALID_PARAM + ":buffer is null or 0.");
			}

			if (this.mPrinter == null) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
						PrinterConstants.PORT_CLOSE);
			}

			this.mPrinter.getPrinterResponse(requestCode, response);
		} catch (PrinterException e) {
			if (response instanceof int[]) {
				int[] temp = (int[]) response;
				if (temp.length > 0) {
					temp[0] = 0;
				}
			} else if (response instanceof ArrayList<?>) {
				ArrayList<?> array = (ArrayList<?>) response;
				array.clear();
			}
			// Rethrows the original exception unchanged, so the caller still sees its error code.
			throw e;
		}

	}

	// Getter/Setter
	public int getSendTimeout() {
		return this.mSendTimeout;
	}
	/**
	 * The value actually stored, which may be the default, is what gets pushed to a live printer.
	 */
	public void setSendTimeout(int timeout) {
		if (timeout < SEND_TIMEOUT_MIN || timeout > SEND_TIMEOUT_MAX) {
			this.mSendTimeout = SEND_TIMEOUT_DEFAULT;
		} else {
			this.mSendTimeout = timeout;
		}

		if (this.mPrinter != null) {
			this.mPrinter.setSendTimeout(this.mSendTimeout);
		}
	}

	public int getReceiveTimeout() {
		return this.mReceiveTimeout;
	}
	public void setReceiveTimeout(int timeout) {
		if (timeout < RECEIVE_TIMEOUT_MIN || timeout > RECEIVE_TIMEOUT_MAX) {
			this.mReceiveTimeout = RECEIVE_TIMEOUT_DEFAULT;
		} else {
			this.mReceiveTimeout = timeout;
		}

		if (this.mPrinter != null) {
			this.mPrinter.setReceiveTimeout(this.mReceiveTimeout);
		}
	}

	public int getInternationalCharacter() {
		return this.mInternationalCharacter;
	}
	/**
	 * Unlisted values are ignored silently: no exception, and neither the stored value nor the
	 * printer changes.
	 */
	public void setInternationalCharacter(int value) {

		switch (value) {
		case COUNTRY_USA:
		case COUNTRY_FRANCE:
		case COUNTRY_GERMANY:
		case COUNTRY_ENGLAND:
		case COUNTRY_DENMARK_1:
		case COUNTRY_SWEDEN:
		case COUNTRY_ITALY:
		case COUNTRY_SPAIN:
		case COUNTRY_JAPAN:
		case COUNTRY_NORWAY:
		case COUNTRY_DENMARK_2:
		case COUNTRY_SPAIN_2:
		case COUNTRY_LATIN_AMERICA:
		case COUNTRY_ARABIA:
			this.mInternationalCharacter = value;
			break;

		default:
			return;
		}

		if (this.mPrinter != null) {
			this.mPrinter.setInternationalCharacter(value);
		}
	}

	/**
	 * For DPU models while connected, this returns mLastMobileCodePage, which can differ from
	 * mCodePage. For example, with a DPU_S245 connected and 0x10 in effect,
	 * setCodePage(CODE_PAGE_1251) stores 0x2E in mCodePage, yet this still returns 0x10.
	 */
	public int getCodePage() {
		if ((this.mPrinterModel == PRINTER_MODEL_DPU_S245 || this.mPrinterModel == PRINTER_MODEL_DPU_S445)
				&& isConnect()) {
			return this.mLastMobileCodePage;
		}

		return this.mCodePage;
	}

	public void setCodePage(int value) {
		switch (value) {
		// These two code pages are stored for both model families and sent to a live printer of
		// any model.
		case CODE_PAGE_KATAKANA:
		case CODE_PAGE_1252:
			this.mCodePage = value;
			this.mLastMobileCodePage = value;
			break;

		case CODE_PAGE_864:
		case CODE_PAGE_1250:
		case CODE_PAGE_1251:
		case CODE_PAGE_1253:
		case CODE_PAGE_1254:
			this.mCodePage = value;

			// For DPU models these code pages are only stored in mCodePage and never sent; since
			// mPrinterModel defaults to DPU_S245, this also applies before the first connect.
			if (this.mPrinterModel == PRINTER_MODEL_DPU_S245 || this.mPrinterModel == PRINTER_MODEL_DPU_S445) {
				return;
			}
			break;

		// Unknown values are ignored without an exception.
		default:
			return;
		}

		if (this.mPrinter != null) {
			this.mPrinter.setCodePage(this.mCodePage);
		}
	}

	public int getPrinterModel() {
		return this.mPrinterModel;
	}
	/**
	 * Rejects any value other than the three model constants before a connect overload builds a
	 * printer.
	 */
	private void setPrinterModel(int printerModel) throws PrinterException {
		switch (printerModel) {
		case PRINTER_MODEL_DPU_S445:
		case PRINTER_MODEL_DPU_S245:
		case PRINTER_MODEL_RP_E10:
			this.mPrinterModel = printerModel;
			break;

		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					PrinterConstants.INVALID_PARAM + ":printerModel=" + printerModel);
		}

	}

	public int getPortType() {
		return this.mPortType;
	}
	private void setPortType(int value) {
		this.mPortType = value;
	}


	/**
	 * False when no printer object exists; otherwise the printer's own connection state decides.
	 */
	public boolean isConnect() {
		if (this.mPrinter == null) {
			return false;
		}

		return this.mPrinter.isConnect();
	}

}
