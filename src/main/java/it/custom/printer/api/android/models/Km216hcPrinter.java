/*
 * Drives a KM216HC model. The constructor fills the base-class fields (1600-dot page width, 200
 * resolution, FE_RLE compression and the character-table map) and then calls
 * loadPrinterFeatures(). cut and eject both reset print mode and character size before sending one
 * more command. cut accepts only type 0 and sends fullCutCommand; eject accepts only type 0 and
 * sends partialCutCommand. Both reject type 1 with code 9 and a message, and any other type with
 * code 2, writing nothing in those cases.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.raster.RasterImageEncoder.CompressionMode;

/**
 * Api for KM216HC printer
 */
public class Km216hcPrinter extends AbstractPrinter {
    /**
     * Hex identifier number for KM216HC printer
     */
    public static final int[] productId = {0xAA, 0x215};
    public static final int[] fullCutCommand = {0x1B, 0x69};
    /**
     * This sequence is sent only by eject, never by cut.
     */
    public static final int[] partialCutCommand = {0x1D, 0x65, 0x05};


    /**
     * Creates a new Km216hcPrinter
     *
     * @param modelId the model number that the printer reported
     * @param connection the connected connection
     */
    public Km216hcPrinter(int modelId, PrinterConnection connection)
    {
        super(modelId, connection);
        printerName = "Custom KM216HC 200dpi";
        pageWidth = 1600;
        resolution = 200;
        centered = false;
        imageMode = CompressionMode.FE_RLE;

        // Maps reference table ids 0 to 5 to the printer's own ids; for example, reference 5
        // becomes printer table 19.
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
        loadPrinterFeatures();

    }

    @Override
    public void cut(int type) throws CustomException {
        // Only type 0 writes anything; type 1 is rejected with code 9 instead of falling back to
        // another command.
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


    @Override
    public void eject(int type) throws CustomException
    {

        // The three writes are separate calls, so if a later one throws, the earlier mode and size
        // commands have already been sent.
        switch (type) {
            case 0:
                connection.write(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE_ALT));
                connection.write(ByteUtils.toBytes(PrinterCommands.SET_CHAR_SIZE_ALT));//fixed 0 size
                connection.write(ByteUtils.toBytes(partialCutCommand));
                break;
            case 1:
                throw new CustomException(9L, "Retract Unsupported");
            default:
                throw new CustomException(2L);
        }

    }
}
