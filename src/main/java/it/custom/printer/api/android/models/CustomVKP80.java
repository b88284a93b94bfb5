/*
 * Configures the VKP80 model, which matches three product IDs (page width 608, resolution 204,
 * FE_RLE raster images, a six-pair table), and overrides cut, eject and present. Each operation
 * writes the alternate print-mode and character-size commands, then its own sequence. cut accepts
 * only mode 0, while eject accepts modes 0 and 1. present converts a distance into a one-byte
 * count of 8-unit steps sent after retractCommand.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

/**
 * Printer class for Custom VKP80
 */
public class CustomVKP80 extends AbstractPrinter {

	public static final int productIds[] = { 0x5D, 0x7E, 0x95 };

	public static final int cutCommand[] = { 0x1B, 0x69 };

	public static final int ejectCommand[] = { 0x1D, 0x65, 0x05 };

	public static final int partialCutCommand[] = { 0x1D, 0x65, 0x02 };

	public static final int retractCommand[] = { 0x1D, 0x65, 0x03 };

	/**
	 * Constructor. Initilizes the object.
	 *
	 * @param connection    a connection to printer
	 */
	public CustomVKP80(int modelId, PrinterConnection connection) {

		super(modelId, connection);

		printerName = "Custom VKP80";
		pageWidth = 608;
		resolution = 204;
		centered = false;
		imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		charTable = new int[][] { { 0, 0 }, { 1, 2 }, { 2, 3 }, { 3, 4 },
				{ 4, 5 }, { 5, 0x13 } };

		// Called after every field is set, so it sees this model's values.
		loadPrinterFeatures();
	}

	// from AbstractPrinter
	@Override
	public void cut(int mode) throws CustomException {
		if (mode == 0) {
			// Only mode 0 cuts here; mode 1 raises error 9 with a message, and any other value
			// raises error 2.
			connection
					.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(cutCommand));
		} else if (mode == 1) {
			throw new CustomException(
					9L,
					"Partial Cut Unsupported");
		} else {
			throw new CustomException(
					2L);
		}
	}

	// from AbstractPrinter
	@Override
	public void eject(int mode) throws CustomException {
		// Mode 0 writes ejectCommand and mode 1 writes the partialCutCommand sequence, each after
		// the two mode commands; any other value raises error 2.
		if (mode == 0) {
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(ejectCommand));
		} else if (mode == 1) {
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(partialCutCommand));
		} else {
			throw new CustomException(
					2L);
		}
	}

	// from AbstractPrinter
	@Override
	public void present(int distance) throws CustomException {
		ByteBuilder builder;

		builder = new ByteBuilder();

		// Zero or negative distances are rejected before anything is written.
		if (distance <= 0)
			throw new CustomException(
					2L);

		// Rounds up to whole units of 8: distance 2040 gives exactly 255, while distance 7 gives 0
		// plus a remainder, so dots = 1.
		int dots = distance / 8;
		if ((distance % 8) != 0)
			dots++;

		// The count travels as one byte, so a distance of 2041 or more (256 or more units) is
		// rejected.
		if (dots > 255)
			throw new CustomException(
					2L);

		// The count follows retractCommand in the same write, which goes out last, after the two
		// mode commands.
		builder.appendUnsigned(retractCommand);
		builder.appendByte(dots);
		connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
		connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
		connection.write(builder.toByteArray());
	}
}
