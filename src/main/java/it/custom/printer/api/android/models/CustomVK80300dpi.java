/*
 * Configures the 300-resolution VK80 variant (page width 960, FE_RLE raster images, a six-pair
 * character table), marks features as unsupported and then loads them. Only cut is overridden: a
 * full cut writes the alternate print-mode and character-size commands, then the two-byte cut
 * sequence.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

/**
 * Printer class for Custom VK80 300dpi
 */
public class CustomVK80300dpi extends AbstractPrinter {

	public static final int productIds[] = { 0x212 };

	public static final int cutCommand[] = { 0x1B, 0x69 };

	/**
	 * Constructor. Initilizes the object.
	 *
	 * @param connection    a connection to printer
	 */
	public CustomVK80300dpi(int modelId, PrinterConnection connection) {

		super(modelId, connection);

		// Assigned before loadPrinterFeatures is called, so that call sees false.
		featuresSupported = false;
		printerName = "Custom VK80 300dpi";
		pageWidth = 960;
		resolution = 300;
		centered = false;
		imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		charTable = new int[][] { { 0, 0 }, { 1, 2 }, { 2, 3 }, { 3, 4 },
				{ 4, 5 }, { 5, 0x13 } };

		loadPrinterFeatures();
	}

	// from AbstractPrinter
	@Override
	public void cut(int mode) throws CustomException {
		if (mode == 0) {
			// Only mode 0 cuts, after the two mode commands. Mode 1 raises error 9 ("Partial Cut
			// Unsupported") and any other value raises error 2.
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
}
