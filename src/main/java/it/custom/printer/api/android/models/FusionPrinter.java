package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for Custom Fusion printer
 */
public class FusionPrinter extends AbstractPrinter
{

	/** Hex identifier number for FUSION printer */
	public static final int[] productId = { 0x239};

	/**
	 * Both cut commands start with a line feed, so the last line is flushed before the blade
	 * moves.
	 */
	public static final int[] fullCutCommand = { 0x0A, 0x1B, 'i' };
	public static final int[] partialCutCommand = { 0x0A, 0x1B, 'm' };
	/**
	 * Creates a new Fusion printer
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public FusionPrinter(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom FUSION";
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
		// Type 0 is full and 1 is partial; any other value throws error 2 without writing
		// anything.
		switch (type)
		{
		case 0:
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));//fixed 0 size
			connection.write(ByteUtils.toBytes(fullCutCommand));
			break;
		case 1:
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));//fixed 0 size
			connection.write(ByteUtils.toBytes(partialCutCommand));
			break;
			default:
				throw new CustomException(2L);
		}
	}
}
