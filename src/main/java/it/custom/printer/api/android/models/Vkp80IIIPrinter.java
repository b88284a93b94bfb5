/*
 * Printer model for id 517 that fixes its page geometry and character table in the constructor and
 * overrides cut, eject and present. Each override sends the same sequence as separate writes to
 * the connection: commandPrefix, then PrinterCommands.SELECT_PRINT_MODE_ALT and SET_CHAR_SIZE_ALT,
 * then its own command bytes. Unsupported arguments throw CustomException before anything is
 * written.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

public class Vkp80IIIPrinter extends AbstractPrinter {
	public static final int modelIds[] = {517};
	public static final int[] commandPrefix = {0x1d, 0x65, 0xff, 1};
	public static final int[] fullCutCommand = {0x1b, 0x69};
	public static final int[] ejectAndFeedCommand = {0x1d, 0x65, 5};
	public static final int[] ejectCommand = {0x1d, 0x65, 2};
	public static final int[] presentCommand = {0x1d, 0x65, 3};

	public Vkp80IIIPrinter(int rawModel, PrinterConnection connection) {
		super(rawModel, connection);
		this.printerName = "Custom VKP80III";
		this.pageWidth = 608;
		this.resolution = 204;
		this.centered = false;
		this.imageMode = CompressionMode.FE_RLE;
		// Six rows of two ints; the first row is all zeros because new int[2] is zero-filled.
		this.charTable = new int[][]{
			new int[2],
			{1, 2},
			{2, 3},
			{3, 4},
			{4, 5},
			{5, 19}
		};
		// Runs after every field above has been assigned.
		loadPrinterFeatures();
	}

	@Override
	public void cut(int type) throws CustomException {
		if (type == 0) {
			connection.write(ByteUtils.toBytes(commandPrefix));
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(fullCutCommand));
		} else if (type == 1) {
			// Code 9 marks partial cut as unsupported; any type other than 0 and 1 gets code 2.
			throw new CustomException(9L, "Partial Cut Unsupported");
		} else {
			throw new CustomException(2L);
		}
	}

	@Override
	public void eject(int type) throws CustomException {
		if (type == 0) {
			connection.write(ByteUtils.toBytes(commandPrefix));
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(ejectAndFeedCommand));
		} else if (type == 1) {
			connection.write(ByteUtils.toBytes(commandPrefix));
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(ejectCommand));
		} else {
			throw new CustomException(2L);
		}
	}

	@Override
	public void present(int delayInMilliseconds) throws CustomException {
		ByteBuilder presentBuffer = new ByteBuilder();
		// The delay is checked before any write, so a rejected delay sends nothing to the printer.
		if (delayInMilliseconds <= 0) {
			throw new CustomException(2L);
		}
		// rounded up to units of 8
		int n = delayInMilliseconds / 8;
		// Rounds up: 20 ms gives 20/8 = 2 with remainder 4, so n = 3, while 16 ms gives exactly 2.
		if (delayInMilliseconds % 8 != 0) {
			n++;
		}
		// The count must fit in one byte, so the largest accepted delay is 2040 ms (n = 255); 2041
		// ms gives 256 and is rejected.
		if (n > 255) {
			throw new CustomException(2L);
		}
		connection.write(ByteUtils.toBytes(commandPrefix));
		presentBuffer.appendUnsigned(presentCommand);
		presentBuffer.appendByte(n);
		connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
		connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
		connection.write(presentBuffer.toByteArray());
	}
}
