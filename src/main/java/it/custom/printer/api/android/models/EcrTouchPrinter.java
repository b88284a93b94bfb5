package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for Custom ECR Touch printer
 */
public class EcrTouchPrinter extends AbstractPrinter
{

	/** Hex identifier number for ECR Touch printer */
	public static final int[] productId = { 0x209, 0x210};

	/**
	 * A line feed goes ahead of the full cut, but the partial cut below has none.
	 */
	public static final int[] fullCutCommand = { 0x0A, 0x1B, 'i' };
	public static final int[] partialCutCommand = { 0x1B, 'm' };
	/**
	 * Creates a new ECR Touch printer
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public EcrTouchPrinter(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom ECR Touch";
		pageWidth = 448;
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
		// Both cut types first reset the print mode and the character size, then send their own
		// command.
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
