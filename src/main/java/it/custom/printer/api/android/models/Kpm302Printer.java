package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for KPM302/TK302 printer
 * <p>
 * Page width and resolution depend on the printer version reported in its features.
 */
public class Kpm302Printer extends AbstractPrinter {
    /**
     * Hex identifier number for KPM302/TK302 printer
     */
    public static final int[] productId = {0x75};
    public static final int[] fullCutCommand = {0x1C, 0xC0, 0x31, 0x1C, 0xC0, 0x30};

    /**
     * Creates a new Kpm302Printer
     *
     * @param modelId the model number that the printer reported
     * @param connection the connected connection
     */
    public Kpm302Printer(int modelId, PrinterConnection connection) {
        super(modelId, connection);

        //first we get the real printer's features
        featuresSupported = true;
        loadPrinterFeatures();

        // The 300 dpi variant uses a 960-dot width, which differs from the 976 used by Kpm180, and
        // the 200 dpi one uses 640.
        if (features.is300Dpi) {
            pageWidth = 960;
            resolution = 300;
            Logger.log("300 dpi printer version");
        } else {
            pageWidth = 640;
            resolution = 204;
            Logger.log("200 dpi printer version");
        }
        printerName = "Custom KPM302/TK302";

        centered = true;
        imageMode = CompressionMode.FE_RLE;

        // Unlike most models, loadPrinterFeatures is not called again after charTable is set,
        // because it already ran above.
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
        // Type 0 cuts fully, type 1 throws error 9 and any other value throws error 2.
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
