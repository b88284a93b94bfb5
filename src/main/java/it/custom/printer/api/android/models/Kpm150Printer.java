package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for KPM150/B202H printer
 */
public class Kpm150Printer extends AbstractPrinter
{

	/** Hex identifier number for KPM150 printer */
	public static final int[] productId = { 0x203};


	/**
	 * The same byte sequence as the K3 full cut, but without the five leading line feeds.
	 */
	public static final int[] fullCutCommand = { 0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30 };

	/** 
	 * Creates a new Kpm150Printer
	 * @param modelId the model number that the printer reported
	 * @param connection the connected connection
	 */
	public Kpm150Printer(int modelId, PrinterConnection connection)
	{
		super(modelId, connection);
		printerName = "Custom KPM150H/B202H";
		pageWidth = 416;
		resolution = 204;
		// Unlike most models, images here are centred.
		centered = true;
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
	  // Type 1 is refused with error 9 and anything else with error 2; only type 0 writes.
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
