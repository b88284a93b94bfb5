/*
 * Drives the S'Print model through a PrinterConnection: the constructor fills in the
 * AbstractPrinter settings, and the class overrides cut, the full status query and the ID query.
 * getPrinterFullStatusBuffer sends a status query and keeps only the first reply byte.
 * decodeStatus then spreads that byte over a four-byte buffer, which is logged as hex and
 * returned. getPrinterId reads one reply byte the same way and converts it to an int.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder;

/**
 * Printer class for Custom S'Print
 */
public class CustomSPrint extends AbstractPrinter {

	public static final int productIds[] = { 0x50, 0x54, 0x60, 0x61 };

	public static final int cutCommand[] = { 0x0A, 0x0A };

	/**
	 * Constructor. Initilizes the object.
	 *
	 * @param connection    a connection to printer
	 */
	public CustomSPrint(int modelId, PrinterConnection connection) {

		super(modelId, connection);

		printerName = "Custom S'Print";
		pageWidth = 384;
		resolution = 204;
		centered = false;
		imageMode = RasterImageEncoder.CompressionMode.SINGLE_LINE;

		// Runs after every field above is assigned, so anything it reads from them already holds
		// this model's values.
		loadPrinterFeatures();
	}

	// from AbstractPrinter
	@Override
	public void cut(int mode) throws CustomException {
		if (mode == 0) {
			// The cut bytes are written alone; this model sends no print-mode or character-size
			// commands first.
			connection.write(ByteUtils.toBytes(cutCommand));
		} else if (mode == 1) {
			// Only mode 0 cuts; mode 1 raises error 9 with a message, and any other value raises
			// error 2.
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
	public byte[] getPrinterFullStatusBuffer() throws CustomException {
		
		String status = "";
		byte[] printerData = new byte[4];
		
		// Clearing before the query discards stale input so that rawStatus[0] answers this query;
		// the second clear drops anything left over afterwards.
		clearReadBuffer();
		byte[] rawStatus = sendCommandAndRead(
				ByteUtils.toBytes(PrinterCommands.STATUS_QUERY), 1);
		clearReadBuffer();
		// Only the first reply byte is decoded, whatever else came back.
		rawStatus = decodeStatus(rawStatus[0]);

		for(int i=0;i<4; i++){
			status += " " + ByteUtils.toHex(rawStatus[i]);
			printerData[i] = (byte)rawStatus[i];
		}
		
		Logger.log("Status :" + status);
		
		return printerData;
	}

	// from AbstractPrinter
	@Override
	public int getPrinterId() throws CustomException {
		clearReadBuffer();
		byte[] rawId = sendCommandAndRead(
				ByteUtils.toBytes(PrinterCommands.PRINTER_ID_MODEL), 1);
		return ByteUtils.toInt(rawId[0]);
	}
	
	
	/*
	 * Maps the single raw status byte onto the four-byte full status buffer.
	 */
	
	private byte[] decodeStatus(byte b){
		
		byte status[] = new byte[4];
		
		// Example: b = 0x04 has bits 0x03 clear and a bit of 0x0C set, so status[0] becomes 0x01;
		// b = 0x05 leaves it 0. b = 0x60 makes status[2] = 0x01 | 0x08 = 0x09. status[1] and
		// status[3] stay zero, and bits 0x10 and 0x80 are ignored.
		status[0] = (byte)(((b & 0x03) == 0 && (b & 0x0C) != 0) ? (status[0] | 0x01) : status[0]);
		status[2] = (byte)((b & 0x20)!=0 ? (status[2] | 0x01) : status[2]);
		status[2] = (byte)((b & 0x40)!=0 ? (status[2] | 0x08) : status[2]);
		
		return status;
	}	


}
