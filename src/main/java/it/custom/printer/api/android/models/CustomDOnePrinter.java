package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for Custom D-one printer
 */
public class CustomDOnePrinter extends AbstractPrinter
{
	/** Hex identifier number for D-one printer */
	public static final int[] productId = {0x226};

	/**
	 * The full cut here is sent as two line feeds and nothing else.
	 */
	public static final int[] fullCutCommand = { 0x0A, 0x0A};

	/**
	 * Creates a new D-one printer
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public CustomDOnePrinter(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom D-one";
		pageWidth = 384;
		resolution = 203;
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
		// Type 0 is a full cut, 1 a partial cut, and anything else throws error 2.
		switch (type)
		{
		case 0:
			// The print mode and the character size are reset before the cut bytes, so that styles
			// left over from earlier text do not apply to them.
			connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
			connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));//fixed 0 size
			connection.write(ByteUtils.toBytes(fullCutCommand));
			break;
		case 1:
			// A partial cut is refused with error 9 before anything is written.
			throw new CustomException(9L, "Partial Cut Unsupported");
		default:
			throw new CustomException(2L);
		}
	}
}
