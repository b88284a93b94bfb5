/*
 * Printer handle returned by CustomAndroidAPI, defining the public operations and the integer
 * codes they take: barcode symbologies, position of the human-readable text, alignment, image
 * scaling, cut, eject, transport type and scanner modes. In this class every method body is empty
 * or returns a fixed default (0, false, an empty string or null), and no state is kept. The
 * connection and printer id from CustomAndroidAPI go to PrinterFactory.openPrinter, not to this
 * constructor. No code passed to these methods is range-checked in this class.
 */
package it.custom.printer.api.android;

import android.graphics.Bitmap;

public class CustomPrinter
{
    /**
     * Two-dimensional symbologies use -101 to -104, apart from the linear codes -1 to -10, so one
     * int can name either family without the ranges overlapping.
     */
    public static final int BARCODE_TYPE_QRCODE = -101;
    public static final int BARCODE_TYPE_PDF417 = -102;
    public static final int BARCODE_TYPE_DATAMATRIX = -103;
    public static final int BARCODE_TYPE_AZTEC = -104;
    
    public static final int BARCODE_TYPE_CODABAR = -1;
    public static final int BARCODE_TYPE_UPCA = -2;
    public static final int BARCODE_TYPE_UPCE = -3;
    public static final int BARCODE_TYPE_EAN13 = -4;
    public static final int BARCODE_TYPE_EAN8 = -5;
    public static final int BARCODE_TYPE_CODE39 = -6;
    public static final int BARCODE_TYPE_ITF = -7;
    public static final int BARCODE_TYPE_CODE93 = -8;
    public static final int BARCODE_TYPE_CODE128 = -9;
    public static final int BARCODE_TYPE_CODE32 = -10;
    
    /**
     * Values act as bits, bit 0 for top and bit 1 for bottom, so TOPBOTTOM (3) equals TOP |
     * BOTTOM.
     */
    public static final int BARCODE_HRI_NONE = 0x00;
    public static final int BARCODE_HRI_TOP = 0x01;
    public static final int BARCODE_HRI_BOTTOM = 0x02;
    public static final int BARCODE_HRI_TOPBOTTOM = 0x03;
    
    /**
     * Same values as the image alignment codes below: left 0, centre -1, right -2.
     */
    public static final int BARCODE_ALIGN_TO_LEFT = 0x00;
    public static final int BARCODE_ALIGN_TO_RIGHT = -2;
    public static final int BARCODE_ALIGN_TO_CENTER = -1;
    
    public static final int IMAGE_ALIGN_TO_LEFT = 0x00;
    public static final int IMAGE_ALIGN_TO_RIGHT = -2;
    public static final int IMAGE_ALIGN_TO_CENTER = -1;
    
    public static final int IMAGE_SCALE_NONE = 0x00;
	public static final int IMAGE_SCALE_TO_FIT = 0x01;
	public static final int IMAGE_SCALE_TO_WIDTH = 0x02;
	
	public static final int CUT_TOTAL = 0;
    public static final int CUT_PARTIAL = 1;
    
    /**
     * Transport codes; getCommPortType in this class returns 0, which equals COMMTYPE_BLUETOOTH.
     */
    public static final int COMMTYPE_BLUETOOTH = 0x00;
    public static final int COMMTYPE_ETHERNET = 0x01;
    public static final int COMMTYPE_USB = 0x02;
    public static final int COMMTYPE_COM = 0x03;
	
	public CustomPrinter()
    {
		
	}
	
	/**
	 * Does nothing in this class, which keeps no connection of its own to release.
	 */
	public void close() throws CustomException
	{
		
	}
	
	public void clearReadBuffer() throws CustomException
	{
		
	}
	public int getCommPortType() throws CustomException
	{
		return 0;
	}
	
	/**
	 * The timeout getters return 0 and the setters discard their argument, so a value set here is
	 * not read back; note the getters return long while the setters take int.
	 */
	public long getReadTimeout() throws CustomException
	{
		return 0;		
	}
	
	public long getWriteTimeout() throws CustomException
	{
		return 0;
	}
	
	public void setReadTimeout(int readTimeout) throws CustomException
	{
		
	}
	
	public void setWriteTimeout(int writeTimeout) throws CustomException
	{
		
	}
		
	/**
	 * Instance method returning an empty string, separate from the static
	 * CustomAndroidAPI.getAPIVersion, which returns VersionInfo.version.
	 */
	public String getAPIVersion() throws CustomException
	{
		return "";		
	}
	
	public String getFirmwareVersion() throws CustomException
	{
		return "";
	}
	
	public int getPrinterId() throws CustomException
	{
		return 0;		
	}
	
	public String getPrinterName()
	{
		return "";		
	}
	
	/**
	 * Returns null, as do the other status, buffer and data getters in this class, so callers must
	 * check before dereferencing.
	 */
	public PrinterStatus getPrinterFullStatus() throws CustomException
	{
		return null;		
	}
	
	public byte [] getPrinterFullStatusBuffer() throws CustomException
	{
		return null;
	}
	
	/**
	 * Returns false here, as do the three availability checks below, so code gating on them skips
	 * those features with this class.
	 */
	public boolean isPrinterOnline() throws CustomException
	{
		return false;		
	}
	
	public int getPageWidth()
	{
		return 0;
	}
	
	public int getResolution()
	{
		return 0;
	}

	public String getPrinterInfo()
	{
		return "";
	}
	
	public boolean isPrintAvailable()
	{
		return false;
	}
	
	public boolean isVeriprintAvailable()
	{
		return false;
	}
	
	public boolean isScannerAvailable()
	{
		return false;
	}
	
	/**
	 * The text overloads differ in whether a font, a mode and a feed count are given; each
	 * printTextLF overload takes the same arguments as the printText one it matches.
	 */
	public void printText(String Text, PrinterFont Font) throws CustomException
	{
		
	}
	
	public void printText(String Text) throws CustomException
	{
		
	}
	
	public void printText(String Text, int mode, int feedLines, PrinterFont Font) throws CustomException
	{
		
	}
	
	public void printTextLF(String Text, PrinterFont Font) throws CustomException
	{
		
	}
	
	public void printTextLF(String Text) throws CustomException
	{
		
	}
	
	public void printTextLF(String Text, int mode, int feedLines, PrinterFont Font) throws CustomException
	{
		
	}
	
	public void printImage(Bitmap Image) throws CustomException
	{
		
	}
	
	public void printImage(Bitmap Image, int leftFeed, int scaleToWidth, int width) throws CustomException
	{
		
	}
	
	/**
	 * String and byte[] forms of the linear barcode call; only the byte[] form takes a rotation,
	 * and the same split holds for printBarcode2D.
	 */
	public void printBarcode(String BarcodeData, int barcodeType, int moduleSide, int barcodeHeight, int Hri, int leftFeed) throws CustomException
	{
		
	}
	
	public void printBarcode(byte [] BarcodeData, int barcodeType, int moduleSide, int barcodeHeight, int Hri, int leftFeed, int Rotation) throws CustomException
	{
		
	}
	
	public void printBarcode2D(String barcodeData, int barcodeType, int moduleSide, int leftFeed) throws CustomException
	{
		
	}
	
	public void printBarcode2D(byte [] barcodeData, int barcodeType, int moduleSide, int leftFeed, int Rotation) throws CustomException
	{
		
	}
	
	public void feed(int feedLines) throws CustomException
	{
		
	}
	
	public void cut(int mode) throws CustomException
	{
		
	}
	
	public void eject(int mode) throws CustomException
	{
		
	}
	
	/**
	 * Eject codes 0 and 1; the scanner eject codes below use 50 and 49, so the two sets are not
	 * interchangeable.
	 */
	public static final int EJ_EJECT = 0;
    public static final int EJ_RETRACT = 1;
	
	public int [] readData() throws CustomException
	{
		return null;
	}
	
	public void present(int nTracciaus) throws CustomException
	{
		
	}
	
	/**
	 * Four writeData overloads: a whole int[] or byte[], or a slice where bufferLen comes before
	 * startOffset in the argument order.
	 */
	public void writeData(int [] bBuffer) throws CustomException
	{
		
	}
	
	public void writeData(byte [] bBuffer) throws CustomException
	{
		
	}
	
	public void writeData(byte [] bBuffer, int bufferLen, int startOffset) throws CustomException
	{
		
	}
	
	public void writeData(int [] iBuffer, int bufferLen, int startOffset) throws CustomException
	{
		
	}	
	
	//scanner ticket function
	
	public static final int SCANNER_IMAGE_GRAY_256 = 1;
	/**
	 * Black-and-white mode is 2, one above the 256-level grey mode declared just before.
	 */
	public static final int SCANNER_IMAGE_BW = 2;
	/**
	 * End-of-scan codes run from 48 to 50; retract 49 and eject 50 share their values with
	 * SCANNER_EJ_RETRACT and SCANNER_EJ_EJECT.
	 */
	public static final int SCANNER_AUTOM_HOLD = 48;
	public static final int SCANNER_AUTOM_RETRACT = 49;
	public static final int SCANNER_AUTOM_EJECT = 50;
	public static final int SCANNER_EJ_RETRACT = 49;
	public static final int SCANNER_EJ_EJECT = 50;
	public static final int SCANNER_FEEDER_DISABLE = 0;
	public static final int SCANNER_FEEDER_ENABLE = 1;
	/**
	 * Search types work as bits: card 1, barcode 2, and CARD_AND_BARCODE 3 is their OR.
	 */
	public static final int SCANNER_SEARCH_NONE = 0;
	public static final int SCANNER_SEARCH_TYPE_CARD = 1;
	public static final int SCANNER_SEARCH_TYPE_BARCODE = 2;
	public static final int SCANNER_SEARCH_TYPE_CARD_AND_BARCODE = 3;
	
	/**
	 * Returns null in this class; a ScannerImage, when one is built, carries the bitmap and the
	 * values taken from its header.
	 */
	public ScannerImage scannerGetImage(int rotation, boolean getImage) throws CustomException
	{
		return null;
	}
	
	public void scannerSetThresholds(int surf1, int surf2) throws CustomException
	{
		
	}
	
	public int[] scannerGetThresholds() throws CustomException
	{
		return null;
	}
	
	public void scannerSetEndScanMovement(int mode) throws CustomException
	{
		
	}
	
	public void scannerEject(int mode) throws CustomException
	{
		
	}
	
	public void scannerCleanBuffers() throws CustomException
	{
		
	}
	
	public byte[] scannerGetFullStatusBuffer() throws CustomException
	{
		return null;
	}
	
	public void scannerFeeder(int mode) throws CustomException
	{
		
	}
	
	public int scannerGetImageScannedID() throws CustomException
	{
		return 0;
	}
	
	public void scannerVoidTicket(Bitmap _Image, int rotation) throws CustomException 
	{
		
	}
	
	public void scannerVoidBarcode(Bitmap _Image) throws CustomException 
	{
		
	}
	
	public Bitmap scannerGetImageVeriprint() throws CustomException 
	{
		return null;
	}
	
	public ScannerStatus scannerGetFullStatus() throws CustomException 
	{
		return null;
	}
	
	public void scannerSetSearchType(int searchType, boolean rotate) throws CustomException
	{
		
	}
	
	public byte[] scannerGetBarcode() throws CustomException
	{
		return null;
	}
	
	public ScannerCardData scannerGetCardData() throws CustomException 
	{
		return null;
	}
	
	/**
	 * Returns false here, as do both scannerPrintBarcodeAndVerify overloads.
	 */
	public boolean scannerProgramTickets(byte[] captureMessage, boolean writeData) throws CustomException
	{
		return false;
	}
	
	/**
	 * Takes the same parameters in the same order as the byte[] printBarcode, but returns a
	 * boolean.
	 */
	public boolean scannerPrintBarcodeAndVerify(byte [] BarcodeData, int barcodeType, int moduleSide, int barcodeHeight, int Hri, int leftFeed, int Rotation) throws CustomException
	{
		return false;
	}
	
	public boolean scannerPrintBarcodeAndVerify(String BarcodeData, int barcodeType, int moduleSide, int barcodeHeight, int Hri, int leftFeed) throws CustomException
	{
		return false;
	}
}
