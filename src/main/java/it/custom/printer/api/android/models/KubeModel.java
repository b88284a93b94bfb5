/*
 * Configures a model with a page width of 608 at resolution 204, and maps two cut modes onto
 * writes on the shared connection. Mode 0 sends cutCommand and mode 1 sends ejectCommand. In both
 * modes the command is written after the mode-select and character-size sequences, and each of the
 * three is its own write. Any other mode throws code 2 with nothing sent.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

public class KubeModel extends AbstractPrinter {
	
	/**
	 * Six model codes share this one configuration.
	 */
	public static final int[] modelCode = new int[] { 0x5F, 0x65, 0x94, 0xA3, 0xA6, 0xB3 };
	public static final int[] cutCommand = new int[] { 0x0A, 0x0A, 0x0A, 0x0A, 0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30 };
	/**
	 * Holds the same ten values as cutCommand except the seventh, so the two cut modes send
	 * sequences that differ in one position.
	 */
	public static final int[] ejectCommand = new int[] { 0x0A, 0x0A, 0x0A, 0x0A, 0x1C, 0xC0, 0x32, 0x1C, 0xC0, 0x30 };

	public KubeModel(int modelId, PrinterConnection connection) {
		super(modelId, connection);
		
		this.printerName = "Acme KUBE";
		this.pageWidth = 608;
		this.resolution = 204;
		this.centered = false;
		this.imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		this.charTable = new int[][] {
			new int[] { 0x00, 0x00 }, { 0x01, 0x02 }, { 0x02, 0x03 }, { 0x03, 0x04 }, { 0x04, 0x05 }, { 0x05, 0x13 }
		};
		
		// Called after all fields are set.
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
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			// Mode 1 is handled by cut here, not by a separate eject method, and it sends
			// ejectCommand.
			this.connection.write(ByteUtils.toBytes(ejectCommand));
			break;
		default:
			throw new CustomException(2L);
		}
	}

}
