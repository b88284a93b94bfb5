/*
 * Configures the TL60-EJ model (page width 448, resolution 204, FE_RLE raster images, a six-pair
 * table) and overrides cut, eject and present. Every operation writes the alternate print-mode and
 * character-size commands before its final sequence. eject and present also begin by writing
 * ejectCommand. present rounds a distance up to units of 8, sends it as a single byte after
 * presentCommand, and rejects values outside 1 to 2040.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

/**
 * Printer class for Custom TL60-EJ
 */
public class CustomTL60EJ extends AbstractPrinter {

	public static final int productIds[] = { 0xBE };

	public static final int ejectCommand[] = { 0x1D, 0x65, 0xFF, 0x01 };

	public static final int cutCommand[] = { 0x1C, 0xC0, 0x34 };

	public static final int retractCommand[] = { 0x1D, 0x65, 0x05 };

	public static final int presentCommand[] = { 0x1D, 0x65, 0x03 };

	/**
	 * Constructor. Initilizes the object.
	 *
	 * @param connection    a connection to printer
	 */
	public CustomTL60EJ(int modelId, PrinterConnection connection) {

		super(modelId, connection);

		printerName = "Custom TL60-EJ";
		pageWidth = 448;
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
			// Only mode 0 cuts; mode 1 raises error 9 with a message, and any other value raises
			// error 2.
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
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
		if (mode == 0) {
			// Mode 0 sends four separate writes: ejectCommand, the two mode commands, then
			// retractCommand with no extra argument. Mode 1 raises error 9 ("Retract Unsupported")
			// and any other value raises error 2.
			connection.write(ByteUtils.toBytes(ejectCommand));
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(retractCommand));
		} else if (mode == 1) {
			throw new CustomException(
					9L,
					"Retract Unsupported");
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

		// Zero and negative distances are rejected before anything is written.
		if (distance <= 0)
			throw new CustomException(
					2L);

		// Rounds up to whole units of 8: distance 20 gives 20/8 = 2 with remainder 4, so dots = 3;
		// distance 16 gives exactly 2.
		int dots = distance / 8;
		if ((distance % 8) != 0)
			dots++;

		// The count must fit in the single byte appended below, so the largest accepted distance
		// is 2040 (255 units); 2041 rounds up to 256 and is rejected.
		if (dots > 255)
			throw new CustomException(
					2L);

		// ejectCommand is written before the builder's contents, which are sent last, after the
		// two mode commands.
		connection.write(ByteUtils.toBytes(ejectCommand));
		builder.appendUnsigned(presentCommand);
		builder.appendByte(dots);
		connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
		connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
		connection.write(builder.toByteArray());
	}
}
