package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for KPM180/TK180 printer
 * <p>
 * Page width and resolution depend on the printer version reported in its features.
 */
public class Kpm180Printer extends AbstractPrinter
{
	/**
	 * Hex identifier number for KPM180/TK180 printer
	 */
	public static final int[] productId = {0x208};
	public static final int[] fullCutCommand = {0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30};

	/**
	 * Creates a new Kpm180Printer
	 *
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public Kpm180Printer(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);

		//first we get the real printer's features
		featuresSupported = true;
		loadPrinterFeatures();

		// If the flag is set, the printer is the 300 dpi version and gets a 976-dot width;
		// otherwise it gets 640 dots at 204 dpi.
		if (features.is300Dpi)
		{
			pageWidth = 976;
			resolution = 300;
			Logger.log("300 dpi printer version");
		} else
		{
			pageWidth = 640;
			resolution = 204;
			Logger.log("200 dpi printer version");
		}
		printerName = "Custom KPM180H/TK180";

		centered = true;
		imageMode = CompressionMode.FE_RLE;

		charTable = new int[][]
				{
						//{reference table id, printer table id}
						{0, 0},
						{1, 2},
						{2, 3},
						{3, 4},
						{4, 5},
						{5, 19},
				};

	}

	@Override
	public void cut(int type) throws CustomException {
		// Only a full cut is available, and partial cuts raise error 9.
		switch (type) {
			case 0:
				connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
				connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));//fixed 0 size
				connection.write(ByteUtils.toBytes(fullCutCommand));
				break;
			case 1:
				throw new CustomException(9L, "Partial Cut Unsupported");
			default:
				throw new CustomException(2L);
		}
	}

}
