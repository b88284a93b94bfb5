/*
 * Implements the printer model on PrinterBase using ESC/POS byte sequences. initializePrinter
 * resets the printer and selects the international character set, text is encoded in the JDK
 * charset that matches mCodePage, and images get a raster bit image header. Status is the only
 * answer it reads. The other response types, and all logo and stylesheet calls, are refused with
 * PrinterException. PrinterBase's connect, getStatus and sendDataFile reach these overrides
 * through the inherited port.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterConstants;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;

import java.io.UnsupportedEncodingException;

/**
 * This class represents the RP-E10 POS printer (ESC/POS, over USB).
 */
public class PosPrinter extends PrinterBase {

	/** Command/Initialize printer */
	private static final byte[] INITIALIZE_PRINTER = {0x1b, 0x40};
	/** Command/Select international character */
	private static final byte[] SELECT_INTERNATIONAL_CHARACTER = {0x1b, 0x52};
	/** Command/Transmit printer status */
	private static final byte[] TRANSMIT_STATUS = {0x10, 0x04, 0x01};
	/** Command/Print raster bit image */
	private static final byte[] PRINT_RASTER_BIT_IMAGE = {0x1d, 0x76, 0x30, 0x00};
	/** Max number of printer dots */
	private static final int MAX_PRINT_SPAN = 576;

	/**
	 * Only stores the settings; nothing is sent until connect runs initializePrinter.
	 */
	public PosPrinter(int sendTimeout, int receiveTimeout, int internationalCharacter, int codePage) {
		super(sendTimeout, receiveTimeout, internationalCharacter, codePage);
	}

	/**
	 * Two separate sends: the reset goes first so it cannot wipe the ESC R selection that follows.
	 * The stored value is cut to its low byte, so 300 is sent as 44.
	 */
	@Override
	public void initializePrinter() throws PrinterException {
		mPortManager.send(INITIALIZE_PRINTER, mSendTimeout);
		mPortManager.send(new byte[] {SELECT_INTERNATIONAL_CHARACTER[0], SELECT_INTERNATIONAL_CHARACTER[1],
				(byte) mInternationalCharacter}, mSendTimeout);
	}

	/**
	 * An unlisted code page, or a charset missing from the runtime, throws an encode failure.
	 * Characters the chosen charset cannot map are replaced, not reported.
	 */
	@Override
	public byte[] getTextBinaryData(String text) throws PrinterException {
		String charsetName;
		switch (mCodePage) {
		case PrinterManager.CODE_PAGE_KATAKANA: charsetName = "SJIS"; break;
		case PrinterManager.CODE_PAGE_1252: charsetName = "Cp1252"; break;
		case PrinterManager.CODE_PAGE_864: charsetName = "Cp864"; break;
		case PrinterManager.CODE_PAGE_1250: charsetName = "Cp1250"; break;
		case PrinterManager.CODE_PAGE_1251: charsetName = "Cp1251"; break;
		case PrinterManager.CODE_PAGE_1253: charsetName = "Cp1253"; break;
		case PrinterManager.CODE_PAGE_1254: charsetName = "Cp1254"; break;
		default:
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, PrinterConstants.FAILED_ENCODE);
		}
		try {
			return text.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, PrinterConstants.FAILED_ENCODE);
		}
	}

	/**
	 * The status case returns the shared constant array, which callers must not modify.
	 */
	@Override
	public byte[] getPrinterCommand(int commandNo, int arg1, int arg2, int arg3) {
		switch (commandNo) {
		case PRINTER_CMD_AUTO_STATUS_RESPONSE:
			return TRANSMIT_STATUS;
		case PRINTER_CMD_PRINT_RASTER_BIT_IMAGE:
			// Width is given in dots and rounded up to whole bytes; both counts go low byte first.
			// Width 576 and height 300 give 72, 0, 44, 1.
			int widthBytes = (arg1 + 7) / 8;
			return new byte[] {PRINT_RASTER_BIT_IMAGE[0], PRINT_RASTER_BIT_IMAGE[1], PRINT_RASTER_BIT_IMAGE[2],
					PRINT_RASTER_BIT_IMAGE[3], (byte) (widthBytes % 256), (byte) (widthBytes / 256),
					(byte) (arg2 % 256), (byte) (arg2 / 256)};
		// Unknown commands yield no bytes, so getPrinterResponse sends nothing before
		// analyzeReceiveData refuses the type.
		default:
			return new byte[] {};
		}
	}

	/**
	 * Only the status answer (one byte) is known to this printer.
	 */
	@Override
	protected void analyzeReceiveData(int[] response, int responseType) throws PrinterException {
		if (responseType != PRINTER_CMD_AUTO_STATUS_RESPONSE) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, PrinterConstants.INVALID_PARAM);
		}
		byte[] buffer = new byte[0];
		// Empty reads are retried. A zero-byte USB transfer returns empty and loops again, while a
		// Bluetooth wait past the timeout throws.
		while (buffer.length == 0) {
			buffer = mPortManager.receive(mReceiveTimeout);
		}
		// The last byte received is the status, widened to 0-255: an answer ending in 0x92 stores
		// 146.
		response[0] = buffer[buffer.length - 1] & 0xff;
	}

	@Override
	protected boolean checkImageFileSize(int command, int arg2, int arg3) {
		// Width must fit the 576-dot line and height must fit the two-byte count, so an image 577
		// dots wide is refused.
		return command == PRINTER_CMD_PRINT_RASTER_BIT_IMAGE && arg2 <= MAX_PRINT_SPAN && arg3 <= 65535;
	}

	/**
	 * This model keeps no logos or stylesheets: these four methods always throw access denied, and
	 * checkLogoId reports every id as unknown.
	 */
	@Override
	public void registerLogo(String filepath, int logoId, int option) throws PrinterException {
		throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
	}

	@Override
	public void unregisterLogo(int logoId, int option) throws PrinterException {
		throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
	}

	@Override
	public void registerStyleSheet(String filepath, int stylesheetId) throws PrinterException {
		throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
	}

	@Override
	public void unregisterStyleSheet(int stylesheetId) throws PrinterException {
		throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
	}

	@Override
	public boolean checkLogoId(int logoId) {
		return false;
	}
}
