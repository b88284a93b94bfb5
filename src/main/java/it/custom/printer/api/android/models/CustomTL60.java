/*
 * Configures the TL60 model (page width 448, resolution 204, FE_RLE raster images) and then loads
 * its features. It overrides cut for both full and partial cuts. Each cut writes the alternate
 * print-mode and character-size commands first, then either cutCommand or partialCutCommand.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

/**
 * Printer class for Custom TL60
 */
public class CustomTL60 extends AbstractPrinter {

	public static final int productIds[] = { 0xAD };

	public static final int cutCommand[] = { 0x1C, 0xC0, 0x34 };

	public static final int partialCutCommand[] = { 0x1B, 0x6D };

	/**
	 * Constructor. Initilizes the object.
	 *
	 * @param connection    a connection to printer
	 */
	public CustomTL60(int modelId, PrinterConnection connection) {

		super(modelId, connection);

		printerName = "Custom TL60";
		pageWidth = 448;
		resolution = 204;
		centered = false;
		imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		// Six pairs; unlike the TG models, there is no {6, 0x11} entry.
		charTable = new int[][] { { 0, 0 }, { 1, 2 }, { 2, 3 }, { 3, 4 },
				{ 4, 5 }, { 5, 0x13 } };



		// Called after every field is set, so it sees this model's values.
		loadPrinterFeatures();
	}

	// from AbstractPrinter
	@Override
	public void cut(int mode) throws CustomException {
		if (mode == 0) {
			// Mode 0 sends the full cut and mode 1 the two-byte partial cut, each after the same
			// two mode commands; any other value raises error 2.
			connection
					.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(cutCommand));
		} else if (mode == 1) {
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			connection.write(ByteUtils.toBytes(partialCutCommand));
		} else {
			throw new CustomException(
					2L);
		}
	}
}
