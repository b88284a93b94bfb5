/*
 * Configures a model with a page width of 576 at resolution 204 and maps two cut modes onto
 * connection writes. Mode 0 sends cutCommand and mode 1 sends ejectCommand. Each is preceded by
 * the mode-select and character-size sequences, and all three are written separately. Any other
 * mode throws code 2 before anything is written.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

public class Q1Q3Model extends AbstractPrinter {
	
	public static final int[] modelCode = new int[] { 0x8E };
	public static final int[] cutCommand = new int[] { 0x0A, 0x0A, 0x0A, 0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30 };
	/**
	 * Nine values, the same as cutCommand except the sixth, so mode 0 and mode 1 differ in a
	 * single position.
	 */
	public static final int[] ejectCommand = new int[] { 0x0A, 0x0A, 0x0A, 0x1C, 0xC0, 0x32, 0x1C, 0xC0, 0x30 };

	public Q1Q3Model(int modelId, PrinterConnection connection) {
		super(modelId, connection);
		
		this.printerName = "Acme Q1/Q3";
		this.pageWidth = 576;
		this.resolution = 204;
		this.centered = false;
		this.imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		this.charTable = new int[][] {
			new int[] { 0x00, 0x00 }, { 0x01, 0x02 }, { 0x02, 0x03 }, { 0x03, 0x04 }, { 0x04, 0x05 }, { 0x05, 0x13 }
		};
		
		// Runs last, after every field assignment above.
		this.loadPrinterFeatures();
	}
	
	@Override
	public void cut(int mode) throws CustomException {
		switch(mode) {
		case 0:
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			this.connection.write(ByteUtils.toBytes(cutCommand));
			break;
		case 1:
			// Mode 1 repeats the two setup writes and then sends ejectCommand in place of
			// cutCommand.
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			this.connection.write(ByteUtils.toBytes(ejectCommand));
			break;
		default:
			// Only modes 0 and 1 are accepted.
			throw new CustomException(2L);
		}
	}

}
