/*
 * Configures a model with a page width of 2368 at resolution 300, and turns cut, eject and present
 * calls into writes on the shared connection. Each accepted call sends the mode-select sequence,
 * the character-size sequence and then one command, in that order and as three writes. Cut accepts
 * only mode 0, while eject accepts modes 0 and 1, which use different arrays. Present checks a
 * millisecond duration, rounds it up to 8 ms units and sends that count as a trailing byte.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

public class Kpm216hiiEth300Model extends AbstractPrinter {
	
	public static final int[] modelCode = new int[] { 0xA2 };
	public static final int[] cutCommand = new int[] { 0x1B, 'i' };
	public static final int[] ejectCommand = new int[] { 0x1D, 'e', 5 };
	/**
	 * Same first two values as ejectCommand. Only the last value differs, here and in
	 * presentCommand.
	 */
	public static final int[] ejectAltCommand = new int[] { 0x1D, 'e', 2 };
	public static final int[] presentCommand = new int[] { 0x1D, 'e', 3 };

	public Kpm216hiiEth300Model(int modelId, PrinterConnection connection) {
		super(modelId, connection);
		
		this.printerName = "Acme KPM216HII-ETH 300dpi";
		this.pageWidth = 2368;
		this.resolution = 300;
		this.centered = false;
		this.imageMode = RasterImageEncoder.CompressionMode.FE_RLE;
		this.charTable = new int[][] {
			new int[] { 0x00, 0x00 }, { 0x01, 0x02 }, { 0x02, 0x03 }, { 0x03, 0x04 }, { 0x04, 0x05 }, { 0x05, 0x13 }
		};
		
		// Comes after every field assignment, so each field holds this model's value by then.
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
			// A partial cut throws code 9 and an unknown mode throws code 2. Neither sends
			// anything.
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
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			this.connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
			this.connection.write(ByteUtils.toBytes(ejectAltCommand));
			break;
		default:
			throw new CustomException(2L);
		}
	}
	
	@Override
	public void present(int millis) throws CustomException {
		ByteBuilder cmd = new ByteBuilder();
		// A duration of 0 or less throws code 2. This check also stops negatives: -7 would leave
		// remainder -7 and round up to 1 unit.
		if(millis <= 0) {
			throw new CustomException(2L);
		}
		
		// Rounds up to 8 ms units. For example, 25 ms gives 25 / 8 = 3, remainder 1, so 4 units.
		int millis_div8 = millis / 8;
		if(millis % 8 != 0) {
			millis_div8++;
		}
		
		// Limits the count to one byte: 255 units, or 2040 ms. A longer duration throws code 2.
		if(millis_div8 > 0xFF) {
			throw new CustomException(2L);
		}
		
		cmd.appendUnsigned(presentCommand);
		cmd.appendByte(millis_div8);
		
		this.connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
		this.connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
		this.connection.write(cmd.toByteArray());
	}

}
