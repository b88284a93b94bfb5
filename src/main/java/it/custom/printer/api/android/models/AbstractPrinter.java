/*
 * Drives a printer that may also have a ticket scanner. It turns high-level calls into command
 * bytes written over a PrinterConnection, and reads the device's replies back. Public print
 * methods check printerAvailable and then hand off to private helpers. Each helper validates its
 * input, confirms the device answers a status query, encodes the text, bitmap or barcode, writes
 * it, and usually polls status until printing starts and stops or a timer runs out. Scanner
 * methods check scannerAvailable and collect variable-length replies by polling read() until the
 * line stays quiet. Status reads are cached for 500 ms in shared fields, and loadPrinterFeatures
 * must run before any method that dereferences features.
 */
package it.custom.printer.api.android.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;
import it.custom.printer.api.android.PrinterStatus;
import it.custom.printer.api.android.ScannerCardData;
import it.custom.printer.api.android.ScannerImage;
import it.custom.printer.api.android.ScannerStatus;
import it.custom.printer.api.android.barcode.Barcode2DEncoder;
import it.custom.printer.api.android.barcode.BarcodeEncoder;
import it.custom.printer.api.android.codepage.CodePageEncoder;
import it.custom.printer.api.android.codepage.FontCommands;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.info.VersionInfo;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.raster.RasterImageEncoder;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.PrinterFeatures;

/**
 * Apart from the two constructor arguments, the public configuration fields are never assigned in
 * this class and keep their Java defaults until set elsewhere. printFormattedText calls
 * printerName.contains, so printerName must be non-null before any text is printed.
 */
abstract class AbstractPrinter extends CustomPrinter {
    public static final String apiVersion = VersionInfo.version;
    protected int modelId;
    public String printerName;
    /**
     * Passed to the raster encoder for every image, barcode and void print.
     */
    public int resolution;
    /**
     * Width limit compared with bitmap widths and with barcode byte widths times 8. It is also the
     * upper bound for text justification and fitToWidth.
     */
    public int pageWidth;
    /**
     * Compression mode given to RasterImageEncoder by every image and barcode path in this class.
     */
    public RasterImageEncoder.CompressionMode imageMode;
    public boolean centered;
    protected PrinterConnection connection = null;
    /**
     * Font used by the printText and printTextLF overloads that take no font. The overloads that
     * take a font replace it, but only after printing has not thrown.
     */
    protected PrinterFont currentFont = new PrinterFont();
    public int[][] charTable;
    /**
     * Paired with cachedStatus. Starting at 0 makes the first call see a large elapsed time, so
     * the first status request always goes to the device.
     */
    protected long lastStatusTime = 0L;
    /**
     * The cache hit path returns this array itself, so a caller that changes the returned bytes
     * changes the cache.
     */
    protected byte[] cachedStatus = new byte[4];
    /**
     * Paired with cachedScannerStatus for the scanner status cache, with the same 500 ms window
     * and the same first-call behaviour.
     */
    protected long lastScannerStatusTime = 0L;
    protected byte[] cachedScannerStatus = new byte[4];
    /**
     * This stays null until loadPrinterFeatures runs. After that call it is always non-null,
     * because a failed read falls back to an empty PrinterFeatures.
     */
    protected PrinterFeatures features = null;
    /**
     * Only printBarcodeVerified reads this. A null value makes it throw code 9, and otherwise
     * barcodeType must appear in the array.
     */
    protected int[] supportedBarcodes = null;
    protected int lastBarcodeType = -1;
    /**
     * Page width handed to the raster encoder for void prints, in place of pageWidth.
     */
    public int voidWidth;
    /**
     * Decides whether loadPrinterFeatures asks the device at all or goes straight to an empty
     * PrinterFeatures.
     */
    public boolean featuresSupported = false;
    /**
     * Guard flag checked at the start of every public print method; when false they log and throw
     * code 9.
     */
    public boolean printerAvailable = true;
    /**
     * Guard flag for the scanner methods, which throw code 9 when it is false.
     */
    public boolean scannerAvailable = false;

    public AbstractPrinter(int modelId, PrinterConnection connection) {
        this.modelId = modelId;
        this.connection = connection;
    }

    /**
     * Fetches a scanned image in two exchanges. The first command (US_BYTE_B plus the type byte)
     * returns a 4-byte size. The second (US_BYTE_UPPER_B plus the type) streams the image itself.
     * Up to the first 50 bytes are copied into header, and the whole buffer is decoded with
     * BitmapFactory, which gives null for bytes it cannot decode. If the stream goes silent for
     * 2.5 s the loop stops early, and the unfilled tail stays zero when decoded.
     */
    private Bitmap readScannerImage(int type, boolean withHeader, byte[] header) throws CustomException {
        if (withHeader) {
            // OR-ing 0x30 into the type changes the type byte sent: type 1 becomes 0x31 and type 2
            // becomes 0x32.
            type |= 0x30;
        }

        // Clearing first keeps stale input from being taken as the 4 size bytes read just after
        // the command.
        this.connection.clearReadBuffer();
        // This int array is reused below for the second command, which overwrites its prefix and
        // its type slot.
        int[] data = new int[PrinterCommands.US_BYTE_B.length + 1];
        System.arraycopy(PrinterCommands.US_BYTE_B, 0, data, 0, PrinterCommands.US_BYTE_B.length);
        data[(PrinterCommands.US_BYTE_B.length)] = ByteUtils.toByte(type);
        this.connection.write(ByteUtils.toByteArray(data));
        byte[] fileSizeBytes = this.connection.readBytes(4);
        int fileSize = ByteUtils.toInt(fileSizeBytes);
        Logger.debug("File Size :" + fileSize);
        // A size of zero passes this check. The do-while body then runs once, copies nothing since
        // copyLen is at most 0, and exits, so decodeByteArray gets zero bytes.
        if (fileSize < 0) {
            Logger.error("Wrong Image Size");
            throw new CustomException(4L);
        }
        int oldTimeout = this.connection.readTimeout;
        // The read timeout is raised to 2000 ms for the transfer and restored from oldTimeout once
        // the loop ends.
        this.connection.readTimeout = 2000;
        byte[] buffer = new byte[fileSize];
        int bufferIndex = 0;
        long currentTime = System.currentTimeMillis();

        System.arraycopy(PrinterCommands.US_BYTE_UPPER_B, 0, data, 0, PrinterCommands.US_BYTE_UPPER_B.length);
        data[PrinterCommands.US_BYTE_UPPER_B.length] = ByteUtils.toByte(type);
        this.connection.write(ByteUtils.toByteArray(data));
        // Every non-empty chunk resets the silence timer, and a failed read is treated like an
        // empty one. copyLen caps each copy at the space left, so bytes beyond fileSize are
        // dropped and bufferIndex can never pass fileSize.
        do {
            byte[] tmp = null;
            try {
                tmp = this.connection.read();
            } catch (Exception ex) {
            }
            if ((tmp != null) && (tmp.length != 0)) {
                currentTime = System.currentTimeMillis();
                int copyLen = Math.min(tmp.length, fileSize - bufferIndex);
                System.arraycopy(tmp, 0, buffer, bufferIndex, copyLen);
                bufferIndex += copyLen;
            } else if (System.currentTimeMillis() - currentTime > 2500L) {
                break;
            }
        }
        while (bufferIndex != fileSize);

        this.connection.readTimeout = oldTimeout;

        // header must hold at least min(50, fileSize) bytes; scannerGetImage passes a 50-byte
        // array.
        System.arraycopy(buffer, 0, header, 0, Math.min(50, fileSize));

        return BitmapFactory.decodeByteArray(buffer, 0, fileSize);
    }

    /**
     * Picks one of four feeder commands: SET_3 or SET_2 when the device has Veriprint, SET_1 or
     * SET_0 otherwise, for mode 1 or 0 respectively. Any other mode throws code 2. features must
     * already be loaded, or the hasVeriprint read fails.
     */
    private void sendScanMode(int mode)
            throws CustomException {
        if (this.features.hasVeriprint) {
            if (mode == 1) {
                this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_F_SET_3));
            } else if (mode == 0) {
                this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_F_SET_2));
            } else {
                throw new CustomException(2L);
            }
        } else if (mode == 1) {
            this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_F_SET_1));
        } else if (mode == 0) {
            this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_F_SET_0));
        } else {
            throw new CustomException(2L);
        }
    }

    /**
     * Checks run in order: null bitmap gives code 1, a missing or closed connection gives code 3,
     * and no status answer gives code 4. isPrinterOnline can retry for about 5 s before failing.
     * The bitmap then goes to RasterImageEncoder with the caller's justification, offsets, mode
     * and width, and a final argument of -1.
     */
    private void printBitmap(Bitmap bitmap, int resolution, int justification,
                             int x, int y, RasterImageEncoder.CompressionMode mode, int pageWidth,
                             boolean centeredMode, boolean checkEnd) throws CustomException {
        if (bitmap == null) {
            throw new CustomException(1L);
        }
        if ((this.connection == null) || (this.connection.isClosed())) {
            throw new CustomException(3L);
        }
        if (!isPrinterOnline()) {
            throw new CustomException(4L);
        }
        RasterImageEncoder.printBitmap(this.connection,
                mode, bitmap,
                resolution,
                justification, x,
                y, pageWidth,
                centeredMode, -1);

        Logger.debug("Image data sent");

        // Drops whatever the device sent back during the image transfer, so the status polls below
        // read only status replies.
        this.connection.clearReadBuffer();

        if (checkEnd) {
            // Waits up to 3 s for printing to start, then up to 10 s for it to end
            long timeout = System.currentTimeMillis();
            boolean wasPrinting = false;
            do {
                long now = System.currentTimeMillis();
                if (timeout + 10000L < now) {
                    break;
                }
                // If no spooling or paper-rolling flag appears within 3 s, the loop gives up. Once
                // one appears, the timer resets, so the 10 s limit counts from print start.
                // Example: start seen 1.2 s after the call, so polling may go on until 11.2 s
                // after the call. Status errors are ignored and polling continues every 10 ms.
                if ((!wasPrinting) && (timeout + 3000L < now)) {
                    break;
                }
                try {
                    PrinterStatus status = queryPrinterStatus();
                    if (wasPrinting) {
                        if ((!status.stsSPOOLING)
                                && (!status.stsPAPERROLLING)) {
                            break;
                        }
                    } else if ((status.stsSPOOLING)
                            || (status.stsPAPERROLLING)) {
                        wasPrinting = true;
                        timeout = System.currentTimeMillis();
                        Logger.debug("Print Start...");
                    }
                } catch (Exception ex) {
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            } while (true);
        }
        Logger.debug("Print End");
    }

    /**
     * Builds a 2D barcode bitmap from text with Barcode2DEncoder, passing pageWidth and y. The
     * bitmap must be non-null and between 1 and this.pageWidth wide; the field is used here, not
     * the parameter. x is sent as the justification argument to the raster encoder. Unlike
     * printBitmap there is no 3 s start limit: the wait ends 10 s after the call if printing never
     * starts, or 10 s after it starts, polling every 50 ms.
     */
    private void printBarcode2DBitmap(String text, int pageWidth, int x, int y)
            throws CustomException {
        if (text == null) {
            Logger.error("Wrong Data / Text");
            throw new CustomException(2L);
        }
        if ((this.connection == null) || (this.connection.isClosed())) {
            throw new CustomException(3L);
        }
        if (!isPrinterOnline()) {
            throw new CustomException(4L);
        }
        Bitmap bitmap = new Barcode2DEncoder().createBitmap(text, pageWidth,
                y);
        Logger.debug("Barcode image created");

        this.connection.clearReadBuffer();

        if (bitmap == null) {
            Logger.error("Wrong Barcode Image");
            throw new CustomException(2L,
                    "Barcode 2D Creation Error");
        }
        if ((bitmap.getWidth() == 0)
                || (bitmap.getWidth() > this.pageWidth)) {
            Logger.error("Wrong Barcode Image Width");
            throw new CustomException(2L);
        }
        RasterImageEncoder.printBitmap(this.connection,
                this.imageMode, bitmap,
                this.resolution, x, 0,
                0, this.pageWidth,
                this.centered, 0);

        // The bitmap is recycled as soon as it has been sent, before status polling, and is not
        // used again.
        bitmap.recycle();
        long timeout = System.currentTimeMillis();
        boolean wasPrinting = false;
        do {
            if (timeout + 10000L < System.currentTimeMillis()) {
                break;
            }
            try {
                PrinterStatus status = queryPrinterStatus();
                if (wasPrinting) {
                    if ((!status.stsSPOOLING)
                            && (!status.stsPAPERROLLING)) {
                        break;
                    }
                } else if ((status.stsSPOOLING)
                        || (status.stsPAPERROLLING)) {
                    wasPrinting = true;
                    timeout = System.currentTimeMillis();
                    Logger.debug("Print Start...");
                }
            } catch (Exception ex) {
            }
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        } while (true);
        Logger.debug("Print End");
    }

    /**
     * Validates the layout and then writes three parts in order: font setup, encoded text, and the
     * default font restored afterwards. fitToWidth is -1 for no fit, or 1 to pageWidth.
     * justification is 0 to pageWidth, and together they must not exceed pageWidth. Example:
     * pageWidth 576, justification 100 and fit 500 give 600, so code 2 is thrown. With fit -1 the
     * used width is 0, so any justification up to 576 passes. No online check runs here.
     */
    private void printFormattedText(String text, int justification,
                                    int fitToWidth, PrinterFont requestedFont, int pageWidth,
                                    int[][] charTable) throws CustomException {
        if (requestedFont == null) {
            throw new CustomException(5L);
        }
        if ((this.connection == null) || (this.connection.isClosed())) {
            throw new CustomException(3L);
        }
        if ((fitToWidth != -1)
                && ((fitToWidth <= 0) || (fitToWidth > pageWidth))) {
            throw new CustomException(2L);
        }
        if ((justification < 0) || (justification > pageWidth)) {
            throw new CustomException(2L);
        }
        int widthUsed = fitToWidth == -1 ? 0 : fitToWidth;
        if (justification + widthUsed > pageWidth) {
            throw new CustomException(2L);
        }
        // A printerName containing "S'Print" selects buildFontInit instead of buildFontSettings
        // and skips the default font that other printers receive after the text.
        boolean GCPPrinter = this.printerName.contains("S'Print");

        // The order matters: CRLF is replaced first, so it becomes a single newline instead of
        // two. Example: "a\r\nb\n\rc\rd" becomes "a\nb\nc\nd".
        text = text.replaceAll("\\r\\n", "\n");
        text = text.replaceAll("\\n\\r", "\n");
        text = text.replaceAll("\\r", "\n");

        byte[] fontBytes;
        if (!GCPPrinter) {
            fontBytes = FontCommands.buildFontSettings(requestedFont,
                    justification, fitToWidth);
        } else {
            fontBytes = FontCommands.buildFontInit(requestedFont,
                    justification, fitToWidth);
        }

        this.connection.write(fontBytes);

        // Characters are mapped through charTable, together with the font's international
        // character set number and name.
        byte[] textBytes = CodePageEncoder.encodeString(
                text, charTable,
                requestedFont.getInternationalCharSet(),
                requestedFont.getInternationalCharSetString());

        this.connection.write(textBytes);

        PrinterFont defaultFont = new PrinterFont();
        byte[] defaultFontBytes;
        if (!GCPPrinter) {
            // For non-S'Print printers, a fresh PrinterFont is sent with justification 0 and the
            // same fitToWidth, so the requested style is not left active after the call.
            defaultFontBytes = FontCommands.buildFontSettings(defaultFont,
                    0, fitToWidth);
            this.connection.write(defaultFontBytes);
        }
    }

    /**
     * BarcodeEncoder produces raster rows plus the human-readable text, returned through btHRI[0].
     * Bar width in dots is byteWidth times 8; for example, 60 bytes gives 480 dots, which must not
     * exceed pageWidth. HRI mode 1 prints the text bitmap before the bars, 2 after them, and 3
     * both before and after. Other non-zero values build the text bitmap but print only the bars.
     * The wait afterwards matches the 2D barcode wait: up to 10 s, restarted when printing starts.
     */
    private void printBarcodeData(byte[] data, int dataLen, int barcodeType,
                                  int barcodeHRI, int position, int barcodeRatio,
                                  int barcodeHeight)
            throws CustomException {
        if (data == null) {
            Logger.error("Wrong data / text");
            throw new CustomException(2L);
        }

        if ((this.connection == null) || (this.connection.isClosed())) {
            throw new CustomException(3L);
        }

        if (!isPrinterOnline()) {
            throw new CustomException(4L);
        }

        Bitmap hriBitmap = null;

        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

        // One-element array used as an output slot that encode fills with the HRI text.
        String[] btHRI = new String[1];

        ByteBuilder rasterData = barcodeEncoder.encode(this.connection,
                data, dataLen, btHRI, barcodeType, barcodeRatio);

        Logger.debug("Barcode data sent");

        this.connection.clearReadBuffer();

        if ((rasterData.getByteWidth() << 3) > this.pageWidth) {
            Logger.error("Wrong Barcode Width");
            throw new CustomException(2L);
        }
        if ((rasterData == null) || (rasterData.getByteWidth() == 0)) {
            Logger.error("Wrong Barcode Data Output");
            throw new CustomException(2L);
        }
        if (barcodeHRI != 0) {
            // The HRI bitmap is made exactly as wide as the bars in dots, so the same pageWidth
            // bound applies to it.
            hriBitmap = barcodeEncoder.createHriBitmap(
                    btHRI[0], rasterData.getByteWidth() << 3,
                    barcodeHeight);
            if ((hriBitmap.getWidth() == 0)
                    || (hriBitmap.getWidth() > this.pageWidth)) {
                Logger.error("Wrong HRI Image Width");
                throw new CustomException(2L);
            }
        }

        if ((barcodeHRI == 1) || (barcodeHRI == 3)) {
            RasterImageEncoder.printBitmap(this.connection,
                    this.imageMode, hriBitmap,
                    this.resolution, position, 0,
                    0, this.pageWidth,
                    this.centered, 4);
        }

        // The bars use barcodeHeight as their printed height. Both the bars and the HRI images get
        // position as justification and a final argument of 4.
        RasterImageEncoder.printData(this.connection,
                this.imageMode, rasterData,
                this.resolution, barcodeHeight,
                position, this.pageWidth,
                this.centered, 4);

        if ((barcodeHRI == 2) || (barcodeHRI == 3)) {
            RasterImageEncoder.printBitmap(this.connection,
                    this.imageMode, hriBitmap,
                    this.resolution, position, 0,
                    0, this.pageWidth,
                    this.centered, 4);
        }

        if (hriBitmap != null) {
            hriBitmap.recycle();
        }

        boolean wasPrinting = false;
        long timeout = System.currentTimeMillis();
        do {
            if (timeout + 10000L < System.currentTimeMillis()) {
                break;
            }
            try {
                PrinterStatus status = queryPrinterStatus();
                if (wasPrinting) {
                    if ((!status.stsSPOOLING)
                            && (!status.stsPAPERROLLING)) {
                        break;
                    }
                } else if ((status.stsSPOOLING)
                        || (status.stsPAPERROLLING)) {
                    wasPrinting = true;
                    timeout = System.currentTimeMillis();
                    Logger.debug("Print Start...");
                }
            } catch (Exception ex) {
            }
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        } while (true);
        Logger.debug("Print End");
    }

    /**
     * Sends the barcode to the device's own barcode command instead of rastering it, then waits
     * for the device's check result. It first sets height, width, justification and HRI, each as a
     * command followed by one byte. Justification 0, -1 and -2 map to bytes 0, 1 and 2. HRI 3
     * sends the same byte as 2. Only types -6 and -9 have commands, and the type must also be in
     * supportedBarcodes. The settings are written before the type command is chosen. It returns
     * true only on the ACK reply; NAK or 10 s with neither gives false.
     */
    private boolean printBarcodeVerified(byte[] data, int dataLen,
                                         int barcodeType, int barcodeHRI, int justification,
                                         int barcodeWidth, int barcodeHeight) throws CustomException {
        if (data == null) {
            Logger.error("Wrong data / text");
            throw new CustomException(2L);
        }
        if ((this.connection == null) || (this.connection.isClosed())) {
            throw new CustomException(3L);
        }
        if (!isPrinterOnline()) {
            throw new CustomException(4L);
        }
        if (this.supportedBarcodes == null) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        boolean barcodeSupported = false;
        for (int i = 0; i < this.supportedBarcodes.length; i++) {
            if (this.supportedBarcodes[i] == barcodeType) {
                barcodeSupported = true;
                break;
            }
        }
        if (!barcodeSupported) {
            Logger.error("This printer doesn't support this barcode");
            throw new CustomException(2L);
        }
        byte[] btTemp = new byte[1];

        this.connection.write(ByteUtils.toByteArray(PrinterCommands.SET_BARCODE_HEIGHT));
        // Only the low 8 bits reach the device; for example, a height of 300 is sent as 44.
        btTemp[0] = ByteUtils.toByte(barcodeHeight & 0xFF);

        this.connection.write(btTemp);
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.SET_BARCODE_WIDTH));
        btTemp[0] = ByteUtils.toByte(barcodeWidth & 0xFF);

        this.connection.write(btTemp);
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.SET_JUSTIFY_ALT));
        if (justification == 0) {
            btTemp[0] = 0;
        } else if (justification == -1) {
            btTemp[0] = 1;
        } else if (justification == -2) {
            btTemp[0] = 2;
        } else {
            Logger.error("Barcode Justification error");
            throw new CustomException(2L);
        }
        this.connection.write(btTemp);

        this.connection.write(ByteUtils.toByteArray(PrinterCommands.SET_BARCODE_HRI));
        if (barcodeHRI == 0) {
            btTemp[0] = 0;
        } else if (barcodeHRI == 1) {
            btTemp[0] = 1;
        } else if (barcodeHRI == 2) {
            btTemp[0] = 2;
        } else if (barcodeHRI == 3) {
            btTemp[0] = 2;
        } else {
            Logger.error("Barcode HRI error");
            throw new CustomException(2L);
        }
        this.connection.write(btTemp);

        this.connection.clearReadBuffer();

        if (barcodeType == -6) {
            this.connection.write(ByteUtils.toByteArray(PrinterCommands.BARCODE_CMD_E));
        } else if (barcodeType == -9) {
            this.connection.write(ByteUtils.toByteArray(PrinterCommands.BARCODE_CMD_I));
        } else {
            Logger.error("Barcode not supported error");
            throw new CustomException(2L);
        }

        // Frame layout is one length byte followed by the data. A dataLen above 255 wraps in the
        // length byte, for example 260 becomes 4, while all dataLen bytes are still sent.
        byte[] dataSend = new byte[dataLen + 1];
        dataSend[0] = ByteUtils.toByte(dataLen & 0xFF);

        // i and j advance together, so data[0] to data[dataLen-1] land at dataSend[1] onward. data
        // must hold at least dataLen bytes.
        int i = 0;
        for (int j = 0; j < dataLen; j++) {
            dataSend[(i + 1)] = data[j];

            i++;
        }
        this.connection.write(dataSend);

        Logger.debug("Print End");
        try {
            // A fixed 1 s pause comes before the device is polled for the check result.
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        // Waits for the verification answer: ACK (6) means read OK, NAK (21) means read failed
        long timeout = System.currentTimeMillis();
        boolean exitCondition = false;
        boolean quality = false;
        do {
            if (timeout + 10000L < System.currentTimeMillis()) {
                Logger.debug("Self read exit for timeout");

                break;
            }
            try {
                byte[] readData = this.connection.read();
                if (readData != null) {
                    // The first ACK or NAK byte within a chunk decides the result; all other bytes
                    // are skipped.
                    for (byte readByte : readData) {
                        if (readByte == 6) {
                            Logger.debug("Self read OK");
                            exitCondition = true;
                            quality = true;

                            break;
                        }
                        if (readByte == 21) {
                            Logger.debug("Self read NOT OK");
                            exitCondition = true;
                            quality = false;

                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }
            if (!exitCondition) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
            }
        } while (!exitCondition);
        Logger.debug("Wait Answer End");
        if (!quality) {
            Logger.debug("Self read fails");
            return false;
        }
        return true;
    }

    /**
     * Uncached status request used by the print wait loops, so each 10 or 50 ms poll sees fresh
     * device state instead of a copy up to 500 ms old. The 6-byte reply is trimmed to bytes 2 to
     * 5, and the cache fields are left untouched.
     */
    private byte[] queryStatusBytes() throws CustomException {
        clearReadBuffer();
        byte[] bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.REALTIME_STATUS), 6);
        if (bytes == null) {
            throw new CustomException(4L);
        }
        byte[] statusBytes = new byte[4];
        System.arraycopy(bytes, 2, statusBytes, 0, 4);

        String statusLine = "";
        for (int i = 0; i < statusBytes.length; i++) {
            statusLine = statusLine + " " + ByteUtils.formatByte(statusBytes[i]);
        }
        Logger.debug("Status : " + statusLine);
        return statusBytes;
    }

    private PrinterStatus queryPrinterStatus() throws CustomException {
        byte[] statusBytes = queryStatusBytes();
        clearReadBuffer();
        long value = ByteUtils.toStatusValue(statusBytes);
        Logger.debug("Status :" + ByteUtils.formatLong(value));
        return PrinterStatus.FillPrinterStatusFromPrinterFullStatus(value);
    }

    /**
     * Sends CUSTOM_MODE and gathers the reply until 500 ms pass with no new bytes, keeping at most
     * 1024 bytes. Later bytes are dropped but still reset the timer. No bytes at all throws code
     * 4; otherwise the collected bytes are handed to PrinterFeatures.parseStatus.
     */
    private PrinterFeatures readPrinterFeatures() throws CustomException {
        PrinterFeatures status = new PrinterFeatures();

        int bufferLen = 1024;
        byte[] buffer = new byte[bufferLen];

        int bufferIndex = 0;
        this.connection.clearReadBuffer();
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.CUSTOM_MODE));
        long start = System.currentTimeMillis();
        do {
            byte[] buff = null;
            try {
                buff = this.connection.read();
            } catch (Exception ex) {
            }
            if ((buff == null) || (buff.length == 0)) {
                if (System.currentTimeMillis() - start > 500L) {
                    if (bufferIndex == 0) {
                        Logger.error("No Get Features Answer");

                        throw new CustomException(4L);
                    }
                    status.parseStatus(buffer, bufferIndex);

                    return status;
                }
            } else {
                start = System.currentTimeMillis();
                int copyLen = Math.min(buff.length, bufferLen - bufferIndex);
                System.arraycopy(buff, 0, buffer, bufferIndex,
                        copyLen);
                bufferIndex += copyLen;
            }
        } while (true);
    }

    /**
     * Same two-step size-then-stream transfer as the scanner image, using US_O_255 for the size
     * and US_O_PROFILE_255 for the data. A size of 0 throws code 1 and a negative size throws code
     * 4. It stops after 2.5 s of silence, with the read timeout raised to 2000 ms during the
     * transfer, and no header is kept.
     */
    private Bitmap readVeriprintImage() throws CustomException {
        this.connection.clearReadBuffer();
        this.connection.write(
                ByteUtils.toByteArray(PrinterCommands.US_O_255));
        byte[] fileSizeBytes = this.connection.readBytes(4);
        int fileSize = ByteUtils.toInt(
                fileSizeBytes);
        Logger.debug("File Size :" + fileSize);
        if (fileSize == 0) {
            Logger.error("Veriprint Image not available");
            throw new CustomException(1L);
        }
        if (fileSize < 0) {
            Logger.error("Wrong Veriprint Image Size");
            throw new CustomException(4L);
        }
        int oldTimeout = this.connection.readTimeout;
        this.connection.readTimeout = 2000;
        byte[] buffer = new byte[fileSize];
        int bufferIndex = 0;
        long currentTime = System.currentTimeMillis();

        this.connection.write(ByteUtils.toByteArray(
                PrinterCommands.US_O_PROFILE_255));

        do {
            byte[] buff = null;
            try {
                buff = this.connection.read();
            } catch (Exception ex) {
            }
            if ((buff == null) || (buff.length == 0)) {
                if (System.currentTimeMillis() - currentTime > 2500L) {

                    break;
                }
            } else {
                currentTime = System.currentTimeMillis();

                int copyLen = Math.min(buff.length, fileSize - bufferIndex);
                System.arraycopy(buff, 0, buffer, bufferIndex,
                        copyLen);
                bufferIndex += copyLen;
            }
        }
        while (bufferIndex != fileSize);

        this.connection.readTimeout = oldTimeout;

        return BitmapFactory.decodeByteArray(buffer, 0, fileSize);
    }

    @Override
    public void clearReadBuffer() throws CustomException {
        this.connection.clearReadBuffer();
    }

    @Override
    public void close() throws CustomException {
        this.connection.close();
    }

    /**
     * In this class, cut always ends by throwing code 9. The printerAvailable check only adds an
     * error log first.
     */
    @Override
    public void cut(int mode) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        throw new CustomException(9L);
    }

    /**
     * Like cut, eject always throws code 9 here, with an extra log line when printerAvailable is
     * false.
     */
    @Override
    public void eject(int mode) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        throw new CustomException(9L);
    }

    /**
     * Writes numFeeds copies of the first LINE_FEED byte in a single write; for example, 3 gives a
     * 3-byte array. Zero or negative counts throw code 2.
     */
    @Override
    public void feed(int numFeeds) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        if (numFeeds <= 0) {
            throw new CustomException(2L,
                    "Number of Feeds must be > 0");
        }
        byte[] data = new byte[numFeeds];
        for (int i = 0; i < numFeeds; i++) {
            data[i] = ByteUtils.toByte(
                    PrinterCommands.LINE_FEED[0]);
        }
        this.connection.write(data);
    }

    @Override
    public String getAPIVersion() throws CustomException {
        return "2.47";
    }

    @Override
    public int getCommPortType() throws CustomException {
        if (this.connection == null) {
            throw new CustomException(3L);
        }
        return this.connection.getCommPortType();
    }

    /**
     * The 4-byte reply is turned into a String using the platform default charset.
     */
    @Override
    public String getFirmwareVersion() throws CustomException {
        clearReadBuffer();
        byte[] bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.PRINTER_ID_FIRMWARE), 4);
        return new String(bytes);
    }

    @Override
    public int getPageWidth() {
        return this.pageWidth;
    }

    /**
     * Goes through the cached buffer, so calls within 500 ms of the last device read decode the
     * same bytes without I/O.
     */
    @Override
    public PrinterStatus getPrinterFullStatus() throws CustomException {
        byte[] statusBytes = getPrinterFullStatusBuffer();
        clearReadBuffer();
        long value = ByteUtils.toStatusValue(statusBytes);
        Logger.debug("Status :" + ByteUtils.formatLong(value));
        return PrinterStatus.FillPrinterStatusFromPrinterFullStatus(value);
    }

    /**
     * On a fresh read, the time is recorded after the reply arrives and the four bytes are copied
     * into cachedStatus. The fresh array is returned, while cache hits return cachedStatus itself.
     */
    @Override
    public byte[] getPrinterFullStatusBuffer() throws CustomException {
        // Reuses the last status read if it is less than 500 ms old
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastStatusTime < 500L) {
            String statusLine = "";
            for (int i = 0; i < cachedStatus.length; i++) {
                statusLine = statusLine + " "
                        + ByteUtils.formatByte(cachedStatus[i]);
            }
            Logger.debug("Status(F) :" + statusLine);
            return this.cachedStatus;
        }
        clearReadBuffer();
        byte[] bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.REALTIME_STATUS), 6);
        if (bytes == null) {
            throw new CustomException(4L);
        }
        byte[] statusBytes = new byte[4];
        System.arraycopy(bytes, 2, statusBytes, 0, 4);

        String statusLine = "";
        for (int i = 0; i < statusBytes.length; i++) {
            statusLine = statusLine + " " + ByteUtils.formatByte(statusBytes[i]);
        }
        Logger.debug("Status :" + statusLine);

        this.lastStatusTime = System.currentTimeMillis();
        System.arraycopy(statusBytes, 0, this.cachedStatus, 0, 4);
        return statusBytes;
    }

    @Override
    public int getPrinterId() throws CustomException {
        clearReadBuffer();
        return this.connection.getPrinterId();
    }

    @Override
    public String getPrinterInfo() {
        return this.connection.getInfo();
    }

    @Override
    public String getPrinterName() {
        return this.printerName;
    }

    @Override
    public long getReadTimeout() throws CustomException {
        return this.connection.readTimeout;
    }

    @Override
    public int getResolution() {
        return this.resolution;
    }

    @Override
    public long getWriteTimeout() throws CustomException {
        return this.connection.writeTimeout;
    }

    @Override
    public boolean isPrintAvailable() {
        return this.printerAvailable;
    }

    /**
     * Tries up to 50 times, 100 ms apart, which is about 5 s plus I/O time. It returns true on the
     * first status that decodes to a non-null PrinterStatus, whatever its flags say. Only
     * CustomException is swallowed. Because of the status cache, a successful read in the last 500
     * ms makes this return true at once.
     */
    @Override
    public boolean isPrinterOnline() throws CustomException {
        int tryCount = 0;
        do {
            try {
                PrinterStatus status = getPrinterFullStatus();
                if (status != null) {
                    return true;
                }
            } catch (CustomException ex) {
            }
            tryCount++;
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            if (tryCount >= 50) {
                break;
            }
        }
        while (true);
        return false;
    }

    @Override
    public boolean isScannerAvailable() {
        return this.scannerAvailable;
    }

    /**
     * Before loadPrinterFeatures runs, features is null. The resulting NullPointerException is
     * caught here, so the method logs an error and returns false instead of throwing.
     */
    @Override
    public boolean isVeriprintAvailable() {
        try {
            if (!this.features.hasVeriprint) {
                Logger.error("No veriprint Found...");
                return false;
            }
            return true;
        } catch (Exception ex) {
        }
        Logger.error("Error during Get Printer Features...");
        return false;
    }

    /**
     * When features are supported, the read is tried up to 5 times. On total failure, or when
     * features are not supported, an empty PrinterFeatures is used, so later feature checks see
     * default flags and not null.
     */
    public void loadPrinterFeatures() {
        // Stops at the first successful read, so at most 5 feature requests are sent.
        if (this.featuresSupported) {
            boolean ok = false;
            for (int i = 0; i < 5; i++) {
                try {
                    this.features = readPrinterFeatures();
                    ok = true;
                    break;
                } catch (Exception ex) {
                }
            }
            if (ok) {
                Logger.debug("GET PRINTER FEATURES... OK");
            } else {
                Logger.debug("GET PRINTER FEATURES... FAILS");

                this.features = new PrinterFeatures();
            }
        } else {
            Logger.debug("This printer doesn't supports GET PRINTER FEATURES...");

            this.features = new PrinterFeatures();
        }
    }

    /**
     * Sends data[0] to data[size-1]; size greater than data.length throws code 2 from writeData.
     */
    public void writeBytes(byte[] data, int size) throws CustomException {
        writeData(data, 0, size);
    }

    public void writeInts(int[] data, int size) throws CustomException {
        writeData(data, 0, size);
    }


    /**
     * The read buffer is cleared before the count is asked for.
     */
    public int getBytesAvailable() throws CustomException {
        clearReadBuffer();
        return this.connection.getBytesAvailable();
    }

    /**
     * Single exchange point for status, firmware, image ID and threshold queries: one write
     * followed by a read of length bytes from the connection.
     */
    protected byte[] sendCommandAndRead(byte[] data, int length)
            throws CustomException {
        return this.connection.writeAndRead(data, length);
    }

    /**
     * present always throws code 9 in this class, logging first when printerAvailable is false.
     */
    @Override
    public void present(int seconds) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        throw new CustomException(9L);
    }

    @Override
    public void printBarcode(String text, int barcodeType, int barcodeHRI,
                             int position, int barcodeRatio, int barcodeHeight)
            throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        // The length counts the bytes in the platform default charset.
        int len = text.getBytes().length;

        // text.getBytes is called twice, once for the length and once for the data. Both use the
        // same charset, so the length matches the array passed.
        printBarcodeData(text.getBytes(), len, barcodeType,
                barcodeHRI, position,
                barcodeRatio, barcodeHeight);
    }

    @Override
    public void printBarcode(byte[] data, int dataLen, int barcodeType,
                             int barcodeHRI, int position, int barcodeRatio,
                             int barcodeHeight) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        printBarcodeData(data, dataLen, barcodeType,
                barcodeHRI, position,
                barcodeRatio, barcodeHeight);
    }

    /**
     * Argument order carries through unchanged: dataLen becomes the x value used as raster
     * justification, and position becomes the y handed to Barcode2DEncoder.createBitmap.
     */
    @Override
    public void printBarcode2D(String data, int pageWidth, int dataLen,
                               int position) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        printBarcode2DBitmap(data, pageWidth, dataLen, position);
    }

    @Override
    public void printBarcode2D(byte[] data, int pageWidth, int dataLen,
                               int position, int barcodeHeight) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        // The bytes are decoded with the platform default charset. barcodeHeight is not passed on.
        printBarcode2DBitmap(new String(data), pageWidth, dataLen,
                position);
    }

    @Override
    public void printImage(Bitmap bitmap) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        // Uses the stored mode, width and centering with justification 0, x 1 and y 0, and waits
        // for the print to finish.
        printBitmap(bitmap, this.resolution, 0, 1, 0,
                this.imageMode,
                this.pageWidth, this.centered,
                true);
    }

    @Override
    public void printImage(Bitmap bitmap, int justification,
                           int x, int y) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }
        printBitmap(bitmap, this.resolution, justification, x, y,
                this.imageMode,
                this.pageWidth, this.centered,
                true);
    }

    @Override
    public void printText(String data) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        // Prints with currentFont and no line feed, leaving currentFont unchanged.
        printFormattedText(data, 0, -1, this.currentFont,
                this.pageWidth,
                this.charTable);
    }

    @Override
    public void printText(String data, int justification, int fitToWidth,
                          PrinterFont font) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        printFormattedText(data, justification, fitToWidth, font,
                this.pageWidth,
                this.charTable);

        // Reached only if printing did not throw, so a failed print keeps the previous current
        // font.
        this.currentFont = font;
    }

    @Override
    public void printText(String data, PrinterFont font) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        printFormattedText(data, 0, -1, font, this.pageWidth,
                this.charTable);

        this.currentFont = font;
    }

    @Override
    public void printTextLF(String data) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        printFormattedText(data, 0, -1, this.currentFont,
                this.pageWidth,
                this.charTable);

        // feed(1) repeats the availability check and writes one line-feed byte after the text.
        feed(1);
    }

    @Override
    public void printTextLF(String data, int justification, int fitToWidth,
                            PrinterFont font) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        printFormattedText(data, justification, fitToWidth, font,
                this.pageWidth,
                this.charTable);
        this.currentFont = font;

        feed(1);
    }

    @Override
    public void printTextLF(String data, PrinterFont font) throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }
        printFormattedText(data, 0, -1, font, this.pageWidth,
                this.charTable);
        this.currentFont = font;

        feed(1);
    }

    /**
     * Each byte becomes its unsigned value, so byte -1 becomes 255. It returns null, not an empty
     * array, when the connection gives nothing.
     */
    @Override
    public int[] readData() throws CustomException {
        byte[] bytesRead = this.connection.read();
        if ((bytesRead != null) && (bytesRead.length != 0)) {
            int[] intRead = new int[bytesRead.length];
            for (int i = 0; i < bytesRead.length; i++) {
                intRead[i] = ByteUtils.toUnsigned(bytesRead[i]);
            }
            return intRead;
        }
        return null;
    }

    @Override
    public void scannerCleanBuffers() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_H));
    }

    @Override
    public void scannerEject(int ticketNum) throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        // Only 49 and 50 are accepted; the value is appended as the single byte after US_W_CMD.
        if ((ticketNum != 49) && (ticketNum != 50)) {
            throw new CustomException(2L,
                    "Param value not supported");
        }
        int[] data = new int[PrinterCommands.US_W_CMD.length + 1];
        System.arraycopy(PrinterCommands.US_W_CMD, 0, data, 0, PrinterCommands.US_W_CMD.length);
        data[PrinterCommands.US_W_CMD.length] = ticketNum;
        this.connection.write(ByteUtils.toByteArray(data));
    }

    @Override
    public void scannerFeeder(int value) throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");
            throw new CustomException(9L);
        }
        if ((value != 1) && (value != 0)) {
            throw new CustomException(2L, "Param value not supported");
        }
        sendScanMode(value);
    }

    /**
     * Gated on a fresh or cached scanner status: still searching throws code 1, and no barcode
     * found throws code 11. After US_U_CMD it reads with a 100 ms read timeout until 500 ms of
     * silence, keeping up to 1024 bytes. The reply must start with ACK, then a length byte, then
     * that many data bytes. Example: 06 03 p q r returns the 3 bytes p q r. A shorter reply throws
     * code 4.
     */
    @Override
    public byte[] scannerGetBarcode() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        ScannerStatus status = scannerGetFullStatus();
        if (status.stsSCANNERSEARCHING) {
            Logger.error("Scanner still in searching...");

            throw new CustomException(1L);
        }
        if (!status.stsSCANNERBARCODEFOUND) {
            Logger.error("No Barcode Found...");

            throw new CustomException(11L);
        }
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_U_CMD));

        byte[] readBuffer = new byte[1024];
        int readBufferIndex = 0;
        long readBufferTime = System.currentTimeMillis();
        int oldTimeout = this.connection.readTimeout;

        this.connection.readTimeout = 100;
        do {
            byte[] buff = null;
            try {
                buff = this.connection.read();
            } catch (Exception ex) {
            }
            if ((buff == null) || (buff.length == 0)) {
                if (System.currentTimeMillis() - readBufferTime > 500L) {

                    break;
                }
                buff = null;
            } else {
                readBufferTime = System.currentTimeMillis();
                int copyLen = Math.min(buff.length, readBuffer.length - readBufferIndex);
                System.arraycopy(buff, 0, readBuffer, readBufferIndex,
                        copyLen);
                readBufferIndex += copyLen;

                buff = null;
            }
        }
        while (true);
        this.connection.readTimeout = oldTimeout;

        Logger.debug("Buffer Read Size:" + readBufferIndex);
        if (readBufferIndex == 0) {
            Logger.error("Barcode Read Error...(1)");

            throw new CustomException(4L);
        }
        // Checked before the length test; a single non-ACK byte gives code 11, not code 4.
        if (readBuffer[0] != 6) {
            Logger.error("No Barcode Data Read...");

            throw new CustomException(11L);
        }
        if (readBufferIndex < 2) {
            Logger.error("Barcode Read Error...(2)");

            throw new CustomException(4L);
        }
        int bufferUsed = ByteUtils.toUnsigned(readBuffer[1]);

        Logger.debug("Data Buffer Read Size:" + bufferUsed);
        if (readBufferIndex < bufferUsed + 2) {
            Logger.error("Barcode Read Error...(3)");

            throw new CustomException(4L);
        }
        byte[] dataReaded = new byte[bufferUsed];

        System.arraycopy(readBuffer, 2, dataReaded, 0, bufferUsed);

        return dataReaded;
    }

    /**
     * Uses the same status gating and quiet-line read as scannerGetBarcode, after sending
     * US_G_CMD. The first byte must be non-zero, and bytes 1 and 2 hold a little-endian length.
     * Example: 0x10 and 0x01 give 16 + 256 = 272 data bytes, so at least 275 bytes must have
     * arrived. The returned ScannerCardData receives the whole frame, including its 3 header
     * bytes.
     */
    @Override
    public ScannerCardData scannerGetCardData() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");
            throw new CustomException(9L);
        }
        ScannerStatus status = scannerGetFullStatus();
        if (status.stsSCANNERSEARCHING) {
            Logger.error("Scanner still in searching...");

            throw new CustomException(1L);
        }
        if (!status.stsSCANNERCARDFOUND) {
            Logger.error("No Card Found...");

            throw new CustomException(11L);
        }
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_G_CMD));

        byte[] readBuffer = new byte[1024];
        int readBufferIndex = 0;
        long readBufferTime = System.currentTimeMillis();
        int oldTimeout = this.connection.readTimeout;

        this.connection.readTimeout = 100;
        do {
            byte[] buff = null;
            try {
                buff = this.connection.read();
            } catch (Exception ex) {
            }
            if ((buff == null) || (buff.length == 0)) {
                if (System.currentTimeMillis() - readBufferTime > 500L) {

                    break;
                }
                buff = null;
            } else {
                readBufferTime = System.currentTimeMillis();
                int copyLen = Math.min(buff.length, readBuffer.length - readBufferIndex);
                System.arraycopy(buff, 0, readBuffer, readBufferIndex,
                        copyLen);
                readBufferIndex += copyLen;

                buff = null;
            }
        }
        while (true);
        this.connection.readTimeout = oldTimeout;

        Logger.debug("Buffer Read Size:" + readBufferIndex);
        if (readBufferIndex == 0) {
            Logger.error("Card Read Error...(1)");

            throw new CustomException(4L);
        }
        if (readBuffer[0] == 0) {
            Logger.error("No Card Data Read...");

            throw new CustomException(11L);
        }
        if (readBufferIndex < 3) {
            Logger.error("Card Read Error...(2)");

            throw new CustomException(4L);
        }
        int bufferUsed = ByteUtils.toUnsigned(readBuffer[1]);
        bufferUsed |= ByteUtils.toUnsigned(readBuffer[2]) << 8;

        Logger.debug("Data Buffer Read Size:" + bufferUsed);
        if (readBufferIndex < bufferUsed + 3) {
            Logger.error("Card Read Error...(3)");

            throw new CustomException(4L);
        }
        byte[] dataReaded = new byte[bufferUsed + 3];

        System.arraycopy(readBuffer, 0, dataReaded, 0, bufferUsed + 3);

        return new ScannerCardData(dataReaded);
    }

    @Override
    public ScannerStatus scannerGetFullStatus() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        byte[] statusBytes = scannerGetFullStatusBuffer();
        clearReadBuffer();
        long value = ByteUtils.toScannerStatusValue(statusBytes);
        Logger.debug("Scanner Status :" + ByteUtils.formatLong(value));

        return ScannerStatus.FillScannerStatusFromScannerFullStatus(value);
    }

    /**
     * Uses REALTIME_PRINTER_STATUS with a 6-byte reply and keeps bytes 2 to 5, caching them for
     * 500 ms. Only the first byte is logged.
     */
    @Override
    public byte[] scannerGetFullStatusBuffer() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");
            throw new CustomException(9L);
        }
        // Reuses the last scanner status read if it is less than 500 ms old
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastScannerStatusTime < 500L) {
            String statusLine = "";
            for (int i = 0; i < this.cachedScannerStatus.length; i++) {
                statusLine = statusLine + " "
                        + ByteUtils.formatByte(this.cachedScannerStatus[i]);
            }
            Logger.debug("Scanner Status(F) :" + statusLine);
            return this.cachedScannerStatus;
        }
        clearReadBuffer();
        byte[] bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.REALTIME_PRINTER_STATUS), 6);
        if (bytes == null) {
            throw new CustomException(4L);
        }
        byte[] statusBytes = new byte[4];
        System.arraycopy(bytes, 2, statusBytes, 0, 4);

        String statusLine = " " + ByteUtils.formatByte(statusBytes[0]);
        Logger.debug("Scanner Status :" + statusLine);
        this.lastScannerStatusTime = System.currentTimeMillis();
        System.arraycopy(statusBytes, 0, this.cachedScannerStatus, 0, 4);
        return statusBytes;
    }

    /**
     * Checks run in order: image ID 0 gives code 1, neither gray nor B/W image created gives code
     * 1, still searching gives code 1, and imageID other than 1 or 2 gives code 2. All but the
     * last cost device queries. Any exception from building the ScannerImage is turned into code
     * 2.
     */
    @Override
    public ScannerImage scannerGetImage(int imageID, boolean withHeaderBMP)
            throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        if (scannerGetImageScannedID() == 0) {
            Logger.error("No Image Available...(1)");
            throw new CustomException(
                    1L,
                    "Image not available (Image ID == 0)");
        }
        ScannerStatus status = scannerGetFullStatus();
        if ((!status.stsSCANNERGRAYCREATED)
                && (!status.stsSCANNERBWCREATED)) {
            Logger.error("No Image Available...(2)");
            throw new CustomException(
                    1L,
                    "Gray or BW Image not available");
        }
        if (status.stsSCANNERSEARCHING) {
            Logger.error("Scanner still in searching...");
            throw new CustomException(1L);
        }
        if ((imageID != 1) && (imageID != 2)) {
            Logger.error("Image type " + imageID + " not recognized");
            throw new CustomException(2L, "Param value not supported");
        }
        byte[] headerBMP = new byte[50];
        Bitmap bitmap = readScannerImage(imageID,
                withHeaderBMP, headerBMP);
        try {
            return new ScannerImage(bitmap, headerBMP);
        } catch (Exception ex) {
        }
        throw new CustomException(2L, "Param value not supported");
    }

    @Override
    public int scannerGetImageScannedID() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");
            throw new CustomException(9L);
        }
        clearReadBuffer();
        byte[] bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.US_J_CMD), 2);
        if (bytes == null) {
            throw new CustomException(4L);
        }
        // The two reply bytes form a little-endian number; for example, 0x05 and 0x01 give 5 + 256
        // = 261.
        int imageID = ByteUtils.toUnsigned(bytes[0]);
        imageID += (ByteUtils.toUnsigned(bytes[1]) << 8);

        Logger.debug("Image ID :" + imageID);
        return imageID;
    }

    /**
     * Checks only the Veriprint feature flag, not scannerAvailable, so features must be loaded
     * first.
     */
    @Override
    public Bitmap scannerGetImageVeriprint() throws CustomException {
        if (!this.features.hasVeriprint) {
            Logger.error("No veriprint Found...");

            throw new CustomException(9L);
        }
        return readVeriprintImage();
    }

    /**
     * Two one-byte queries, US_H_R then US_S_R. It returns [hardware, software], each 0 to 255.
     * Only the first query is preceded by a buffer clear. A missing or wrong-length reply throws
     * code 4.
     */
    @Override
    public int[] scannerGetThresholds() throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");
            throw new CustomException(9L);
        }
        clearReadBuffer();
        byte[] bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.US_H_R), 1);
        if ((bytes == null) || (bytes.length != 1)) {
            throw new CustomException(4L);
        }
        int hwThreshold = ByteUtils.toUnsigned(bytes[0]);
        Logger.debug("HW Threshold:" + hwThreshold);

        bytes = sendCommandAndRead(ByteUtils.toByteArray(PrinterCommands.US_S_R), 1);
        if ((bytes == null) || (bytes.length != 1)) {
            throw new CustomException(4L);
        }
        int softwareThreshold = ByteUtils.toUnsigned(bytes[0]);
        Logger.debug("SW Threshold:" + softwareThreshold);
        return new int[]{hwThreshold, softwareThreshold};
    }

    @Override
    public boolean scannerPrintBarcodeAndVerify(String text, int barcodeType,
                                                int barcodeHRI, int position, int barcodeRatio, int barcodeHeight)
            throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");
            throw new CustomException(9L);
        }

        this.connection.clearReadBuffer();

        if (!this.features.hasVeriprint) {
            Logger.error("No veriprint Found...");

            throw new CustomException(9L);
        }
        // len is the char count of text, while the bytes come from getBytes. The two counts agree
        // when every char encodes to one byte in the default charset. barcodeRatio goes into the
        // barcodeWidth slot.
        int len = text.length();
        return printBarcodeVerified(text.getBytes(), len,
                barcodeType, barcodeHRI,
                position, barcodeRatio,
                barcodeHeight);
    }

    @Override
    public boolean scannerPrintBarcodeAndVerify(byte[] data, int dataLen,
                                                int barcodeType, int barcodeHRI, int justification,
                                                int barcodeWidth, int barcodeHeight)
            throws CustomException {
        if (!this.printerAvailable) {
            Logger.error("This device doesn't support printer functions");

            throw new CustomException(9L);
        }

        this.connection.clearReadBuffer();

        if (!this.features.hasVeriprint) {
            Logger.error("No veriprint Found...");

            throw new CustomException(9L);
        }
        return printBarcodeVerified(data, dataLen, barcodeType,
                barcodeHRI, justification,
                barcodeWidth,
                barcodeHeight);
    }

    /**
     * Sends US_224_CMD with a 3-byte little-endian size and then the ticket data. Example: 70000
     * bytes gives size bytes 0x70, 0x11, 0x01. It waits up to 2 s for a single-byte reply, where
     * ACK means accepted. Unless onlyRAM is set, US_227_CMD follows, with the same wait and
     * checks.
     */
    @Override
    public boolean scannerProgramTickets(byte[] ticketData, boolean onlyRAM)
            throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        if ((ticketData == null) || (ticketData.length == 0)) {
            Logger.error("File buffer error");
            throw new CustomException(2L,
                    "Param value file empty");
        }
        int fileSize = ticketData.length;
        clearReadBuffer();

        int[] intByte = new int[PrinterCommands.US_224_CMD.length + 3];
        System.arraycopy(PrinterCommands.US_224_CMD, 0, intByte, 0, PrinterCommands.US_224_CMD.length);
        intByte[(PrinterCommands.US_224_CMD.length)] = (fileSize & 0xFF);
        intByte[(PrinterCommands.US_224_CMD.length + 1)] = (fileSize >> 8 & 0xFF);
        intByte[(PrinterCommands.US_224_CMD.length + 2)] = (fileSize >> 16 & 0xFF);

        this.connection.write(ByteUtils.toByteArray(
                intByte));
        this.connection.write(ticketData);

        long currentTime = System.currentTimeMillis();
        int oldTimeout = this.connection.readTimeout;

        this.connection.readTimeout = 100;

        byte[] buff = null;
        do {
            try {
                buff = this.connection.read();
            } catch (Exception ex) {
            }
            if ((buff != null) && (buff.length != 0)) {
                break;
            }
        }
        while (System.currentTimeMillis() - currentTime <= 2000L);

        this.connection.readTimeout = oldTimeout;

        if (buff == null) {
            Logger.error("No answer from the device");

            throw new CustomException(4L);
        }
        // A silent device leaves buff as a zero-length array rather than null, so that case also
        // ends here with code 4.
        if (buff.length != 1) {
            Logger.error("Wrong answer from the device");

            throw new CustomException(4L);
        }
        if (buff[0] != 6) {
            Logger.error("Program Ticket answer Error:" + buff[0]);

            return false;
        }
        if (onlyRAM) {
            return true;
        }
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_227_CMD));
        buff = null;
        currentTime = System.currentTimeMillis();
        oldTimeout = this.connection.readTimeout;

        this.connection.readTimeout = 100;
        do {
            try {
                buff = this.connection.read();
            } catch (Exception ex) {
            }
            if ((buff != null) && (buff.length != 0)) {
                break;
            }
        }
        while (System.currentTimeMillis() - currentTime <= 2000L);

        this.connection.readTimeout = oldTimeout;

        if (buff == null) {
            Logger.error("No answer from the device Programming Ticket into FLASH");

            throw new CustomException(4L);
        }
        if (buff.length != 1) {
            Logger.error("Wrong answer from the device Programming Ticket into FLASH");

            throw new CustomException(4L);
        }
        if (buff[0] != 6) {
            Logger.error("Program Ticket into FLASH answer Error:" + buff[0]);

            return false;
        }
        return true;
    }

    @Override
    public void scannerSetEndScanMovement(int ticketNum) throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        // Only 48, 49 and 50 are accepted; the value is appended after US_E_CMD.
        if ((ticketNum != 48) && (ticketNum != 49) && (ticketNum != 50)) {
            throw new CustomException(2L,
                    "Param value not supported");
        }
        int[] data = new int[PrinterCommands.US_E_CMD.length + 1];
        System.arraycopy(PrinterCommands.US_E_CMD, 0, data, 0, PrinterCommands.US_E_CMD.length);
        data[PrinterCommands.US_E_CMD.length] = ticketNum;
        this.connection.write(ByteUtils.toByteArray(data));
    }

    @Override
    public void scannerSetSearchType(int searchType, boolean printType)
            throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        // Only the low two bits are kept; for example, a searchType of 5 is sent as 1.
        int type = searchType & 0x3;
        Logger.debug("Search Type :" + type);

        int[] data = new int[PrinterCommands.US_A_CMD.length + 2];
        System.arraycopy(PrinterCommands.US_A_CMD, 0, data, 0, PrinterCommands.US_A_CMD.length);
        // printType selects which of the two literal bytes follows US_A_CMD, just before the
        // search type byte.
        if (printType) {
            data[(PrinterCommands.US_A_CMD.length)] = 87;
        } else {
            data[(PrinterCommands.US_A_CMD.length)] = 119;
        }
        data[(PrinterCommands.US_A_CMD.length + 1)] = type;
        this.connection.write(ByteUtils.toByteArray(data));
    }

    /**
     * Both values must be 0 to 255. The current thresholds are read first, and only the values
     * that differ are written, so a call with unchanged values sends no write commands.
     */
    @Override
    public void scannerSetThresholds(int hwThreshold, int softwareThreshold)
            throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        if ((hwThreshold < 0) || (hwThreshold > 255)) {
            Logger.error("Param value HW out of range:" + hwThreshold);
            throw new CustomException(2L,
                    "Param value HW out of range");
        }
        if ((softwareThreshold < 0) || (softwareThreshold > 255)) {
            Logger.error("Param value SW out of range:" + softwareThreshold);

            throw new CustomException(2L,
                    "Param value SW out of range");
        }
        int[] readedThresholds = scannerGetThresholds();
        if (readedThresholds[0] != hwThreshold) {
            int[] intByte = new int[PrinterCommands.US_H_W.length + 1];
            System.arraycopy(PrinterCommands.US_H_W, 0, intByte, 0, PrinterCommands.US_H_W.length);
            intByte[(PrinterCommands.US_H_W.length)] = hwThreshold;
            this.connection.write(ByteUtils.toByteArray(
                    intByte));
        }
        if (readedThresholds[1] != softwareThreshold) {
            int[] intByte = new int[PrinterCommands.US_S_W.length + 1];
            System.arraycopy(PrinterCommands.US_S_W, 0, intByte, 0, PrinterCommands.US_S_W.length);
            intByte[(PrinterCommands.US_S_W.length)] = softwareThreshold;
            this.connection.write(ByteUtils.toByteArray(
                    intByte));
        }
    }

    /**
     * Requires a finished search with a barcode found, and the void printer feature. It then sends
     * US_I_CMD and US_P_CMD, rasters the bitmap at voidWidth, and ends with US_LOWER_P. Unlike the
     * print methods, it does not wait for printing to finish.
     */
    @Override
    public void scannerVoidBarcode(Bitmap bitmap) throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        ScannerStatus status = scannerGetFullStatus();
        if (status.stsSCANNERSEARCHING) {
            Logger.error("Scanner still in searching...");

            throw new CustomException(1L);
        }
        if (!status.stsSCANNERBARCODEFOUND) {
            Logger.error("No Barcode Found...");

            throw new CustomException(11L);
        }
        if (!this.features.hasVoidPrinter) {
            Logger.error("No Void printer Found...");

            throw new CustomException(9L);
        }
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_I_CMD));
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_P_CMD));

        RasterImageEncoder.printBitmap(this.connection,
                this.imageMode, bitmap,
                this.resolution, 0, 1,
                0, this.voidWidth,
                this.centered, -1);
        Logger.debug("Image data sent");

        this.connection.clearReadBuffer();

        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_LOWER_P));
    }

    @Override
    public void scannerVoidTicket(Bitmap bitmap, int feedLen)
            throws CustomException {
        if (!this.scannerAvailable) {
            Logger.error("This device doesn't support scanner functions");

            throw new CustomException(9L);
        }
        if (!this.features.hasVoidPrinter) {
            Logger.error("No Void printer Found...");

            throw new CustomException(9L);
        }
        if (feedLen != 0) {
            // The length is multiplied by 8 and sent as two little-endian bytes; for example, 40
            // becomes 320, sent as 64 then 1. A value of 0 skips the feed command entirely.
            feedLen <<= 3;

            int[] data = new int[PrinterCommands.US_Q_CMD.length + 2];
            System.arraycopy(PrinterCommands.US_Q_CMD, 0, data, 0, PrinterCommands.US_Q_CMD.length);
            data[(PrinterCommands.US_Q_CMD.length)] = (feedLen & 0xFF);
            data[(PrinterCommands.US_Q_CMD.length + 1)] = (feedLen >> 8 & 0xFF);

            this.connection.write(ByteUtils.toByteArray(data));
        }
        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_P_CMD));

        RasterImageEncoder.printBitmap(this.connection,
                this.imageMode, bitmap,
                this.resolution, 0, 1,
                0, this.voidWidth,
                this.centered, -1);
        Logger.debug("Image data sent");

        this.connection.clearReadBuffer();

        this.connection.write(ByteUtils.toByteArray(PrinterCommands.US_LOWER_P));
    }

    @Override
    public void setReadTimeout(int timeout) throws CustomException {
        // Accepts 50 to 30000 inclusive; anything else throws code 2 and leaves the timeout
        // unchanged.
        if ((timeout < 50) || (timeout > 30000)) {
            throw new CustomException(2L);
        }
        this.connection.readTimeout = timeout;
    }

    @Override
    public void setWriteTimeout(int timeout) throws CustomException {
        if ((timeout < 50) || (timeout > 30000)) {
            throw new CustomException(2L);
        }
        this.connection.writeTimeout = timeout;
    }

    @Override
    public void writeData(byte[] data) throws CustomException {
        writeData(data, 0, data.length);
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws CustomException {
        // Example: a 10-byte array with offset 4 and length 7 needs 11 bytes, so code 2 is thrown.
        // The checked range is copied into a new array before the single write.
        if (length + offset > data.length) {
            throw new CustomException(2L,
                    "Number of bytes > buffer size");
        }
        byte[] dataSend = new byte[length];
        int i = 0;
        for (int j = offset; i < length; j++) {
            dataSend[i] = data[j];

            i++;
        }
        this.connection.write(dataSend);
    }

    @Override
    public void writeData(int[] data) throws CustomException {
        writeData(data, 0, data.length);
    }

    @Override
    public void writeData(int[] data, int offset, int length) throws CustomException {
        // The whole int array is converted to bytes first, and the offset and length are then
        // applied to the converted array.
        writeData(ByteUtils.toByteArray(data), offset, length);
    }
}
