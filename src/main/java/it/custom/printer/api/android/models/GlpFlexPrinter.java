package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for Glp Flex printer
 */
public class GlpFlexPrinter extends AbstractPrinter
{
	/** Hex identifier number for GLP-flex printer */
	
	public static final int[] productId = { 0x23c };
	/**
	 * This is a single three-byte command, with no line feed ahead of it.
	 */
	public static final int[] fullCutCommand = { 0x1D, 'V', 0 };

	/**
	 * Creates a new GlpFlexPrinter printer
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public GlpFlexPrinter(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom GLP-Flex";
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
		 // Only a full cut is supported. Type 1 raises error 9 and any other type raises error 2,
		 // and neither writes anything.
		 switch (type)
		   {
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
