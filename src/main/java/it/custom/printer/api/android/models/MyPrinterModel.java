/*
 * Configures a model with a page width of 384 at resolution 203 that supports only a full cut. A
 * cut in mode 0 writes the mode-select sequence, the character-size sequence and cutCommand in
 * that order, as three writes. Mode 1 throws code 9 and other modes throw code 2, both with
 * nothing sent.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

public class MyPrinterModel extends AbstractPrinter {
	
	/**
	 * The second code exceeds one byte, which is why int is used.
	 */
	public static final int[] modelCode = new int[] { 0x99, 0x231 };
	/**
	 * Written only in mode 0, and only after the two setup sequences.
	 */
	public static final int[] cutCommand = new int[] { 0x0A, 0x0A };

	public MyPrinterModel(int modelId, PrinterConnection connection) {
		super(modelId, connection);
		
		this.printerName = "Acme MyPrinter";
		this.pageWidth = 384;
		this.resolution = 203;
		this.centered = false;
		this.imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		this.charTable = new int[][] {
			new int[] { 0x00, 0x00 }, { 0x01, 0x02 }, { 0x02, 0x03 }, { 0x03, 0x04 }, { 0x04, 0x05 }, { 0x05, 0x13 }
		};
		
		// Called after every field assignment.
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
			// Partial cut is refused with code 9, with no bytes sent.
			throw new CustomException(9L, "Partial Cut Unsupported");
		default:
			throw new CustomException(2L);
		}
	}

}
