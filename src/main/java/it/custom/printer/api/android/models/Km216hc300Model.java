/*
 * Configures one printer model with a page width of 2368 at resolution 300, and turns cut and
 * eject requests into writes on the shared connection. Both operations accept only mode 0. For
 * mode 0 they write the mode-select sequence, then the character-size sequence, then this model's
 * own command, each as a separate write. Mode 1 and any other mode throw before a single byte is
 * sent.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

public class Km216hc300Model extends AbstractPrinter {
	
	/**
	 * The second code is above 0xFF, so these codes are kept as ints rather than bytes.
	 */
	public static final int[] modelCode = new int[] {0xAB, 0x216};
	public static final int[] cutCommand = new int[] { 0x1B, 'i' };
	public static final int[] ejectCommand = new int[] { 0x1D, 'e', 5 };
	
	public Km216hc300Model(int modelId, PrinterConnection connection) {
		super(modelId, connection);
		
		this.printerName = "Acme KM216HC 300dpi";
		this.pageWidth = 2368;
		this.resolution = 300;
		this.centered = false;
		this.imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		this.charTable = new int[][] {
			new int[] { 0x00, 0x00 }, { 0x01, 0x02 }, { 0x02, 0x03 }, { 0x03, 0x04 }, { 0x04, 0x05 }, { 0x05, 0x13 }
		};
		
		// Called last, so every field above already holds this model's value when it runs.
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
			// Mode 1 fails with code 9 and an explanatory message, and nothing has been written
			// yet. Any other mode falls to the default and fails with code 2.
			throw new CustomException(9L, "Partial Cut Unsupported");
		default:
			throw new CustomException(2L);
		}
	}
	
	@Override
	public void eject(int mode) throws CustomException {
		switch(mode) {
		case 0:
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			this.connection.write(ByteUtils.toBytes(ejectCommand));
			break;
		case 1:
			// Retract (mode 1) is refused with code 9 before any write, in the same way as a
			// partial cut.
			throw new CustomException(9L, "Retract Unsupported");
		default:
			throw new CustomException(2L);
		}
	}

}
