package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for K80 printer
 */
public class K80Printer extends AbstractPrinter
{
	/** Hex identifier number for K80 printer */
	public static final int[] productId = { 0x237};

	/**
	 * There is no line feed ahead of this command, so the paper is not pushed forward first.
	 */
	public static final int[] fullCutCommand = { 0x1B, 0x69 };


	/**
	 * Creates a new K80Printer printer
	 *
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public K80Printer(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom K80";
		pageWidth = 640;
		resolution = 204;
		centered = false;

		imageMode = CompressionMode.FE_RLE;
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
		// Only type 0 is accepted. Type 1 raises the same generic error 2 as any other value, not
		// the partial-cut error 9.
		switch (type)
		{
			case 0:
				connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
				connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));//fixed 0 size
				connection.write(ByteUtils.toBytes(fullCutCommand));
				break;
			default:
				throw new CustomException(2L);
		}
	}
}
