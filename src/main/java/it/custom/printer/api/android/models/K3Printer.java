/*
 * Drives a K3 model by filling in the AbstractPrinter fields (name, 576-dot page width, 204
 * resolution, FE_RLE image compression and the character-table map) and by sending a cut sequence
 * chosen by type. The constructor sets every field before it calls loadPrinterFeatures(), so they
 * already hold this model's values when that call runs. cut writes the print-mode and
 * character-size commands first, then one of the two cut sequences.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for K3 printer
 */
public class K3Printer extends AbstractPrinter
{
	/** Hex identifier number for K3 printer */
	public static final int[] productId = { 0x20A };




	/**
	 * The full and partial sequences differ only in their eighth byte, '1' against '2'. Both start
	 * with five 0x0A bytes.
	 */
	public static final int[] fullCutCommand = { 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x1C, 0xC0, '1', 0x1C, 0xC0, '0' };
	public static final int[] partialCutCommand = { 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x1C, 0xC0, '2', 0x1C, 0xC0, '0' };

	/**
	 * Creates a new K3Printer printer
	 *
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public K3Printer(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom K3";
		pageWidth = 576;
		resolution = 204;
		centered = false;
		imageMode = CompressionMode.FE_RLE;
		// Each row pairs a reference table id with the id this printer uses. For example,
		// reference 5 maps to printer table 19, and reference ids 0 to 5 are covered.
		charTable = new int[][]
				{
						//{reference table id, printer table id}
						{0,  0   },
						{1,  2   },
						{2,  3   },
						{3,  4   },
						{4,  5   },
						{5,  19  },
				};
		loadPrinterFeatures();
	}
	
	@Override
  public void cut(int type) throws CustomException
  {
    // Type 0 sends the full cut and type 1 the partial cut, each after the same two reset writes.
    // Any other type throws code 2 before anything is written.
    switch (type)
    {
      case 0:
        connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
        connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
        connection.write(ByteUtils.toBytes(fullCutCommand));
        break;
      case 1:
        connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
        connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));
        connection.write(ByteUtils.toBytes(partialCutCommand));
        break;
      default:
        throw new CustomException(2L);
    }
  }
}
