/*
 * Holds fixed printer command byte sequences as int arrays, so values above 0x7F such as 0xFF and
 * 0xDD fit without casts; UsbPrinter turns them into bytes with ByteUtils.toBytes before writing
 * them.
 */
package it.custom.printer.api.android.connection;

/**
 *This class contains many static properties for the printer commands 
 */
public class PrinterCommands {
	/**
	 * Single byte 0x18. It is the same value KeepAliveWorker writes as its idle status byte, and
	 * the last byte of PROBE_EPOS_TAG.
	 */
	public static final int[] CAN = {0x18};
	public static final int[] LINE_FEED = {0x0A};

	/**
	 * UsbPrinter writes this sequence right before each printer id query, in both getPrinterId and
	 * getPrinterIdExtended.
	 */
	public static final int[] PROBE_EPOS_TAG = {0x1C, 0x3C, 0x45, 0x50, 0x4F, 0x53, 0x3E, 0x18};
	/**
	 * getPrinterId expects exactly one reply byte to this query. A reply of 0xFF (UNKNOWN_ID)
	 * makes it fall back to PRINTER_ID_FF.
	 */
	public static final int[] PRINTER_ID_MODEL = {0x1D, 0x49, 0x01};	
	/**
	 * Sent by getPrinterIdExtended, which accepts a one-byte or a two-byte reply.
	 */
	public static final int[] PRINTER_ID_53 = {0x1D, 0x49, 0x35};	
	/**
	 * Sent by the fallback id read, which accepts only a two-byte reply with the high byte first:
	 * replies 0x01 0x2C give 300.
	 */
	public static final int[] PRINTER_ID_FF = {0x1D, 0x49, 0xFF};
	public static final int[] PRINTER_ID_FIRMWARE = {0x1D, 0x49, 0x03};
	public static final int[] REALTIME_STATUS = {0x10, 0x04, 0x14};
	public static final int[] STATUS_QUERY = {0x1B, 0x76};
	public static final int[] CUSTOM_MODE = {0x1C, 0xDD, 0x01, 0xFF, 0x00};
	
	/**
	 * Two-byte prefixes like this one carry no parameter byte; the _ALT variant already ends with
	 * a 0x00 parameter.
	 */
	public static final int[] SELECT_PRINT_MODE = {0x1B, 0x21};
	public static final int[] SELECT_PRINT_MODE_ALT = {0x1B, 0x21, 0x00};
	public static final int[] SET_JUSTIFY = {0x1B, 0x61};
	public static final int[] SET_CHAR_SIZE = {0x1D, 0x21};	
	public static final int[] SET_CHAR_SIZE_ALT = {0x1D, 0x21, 0x00};
	public static final int[] SET_LEFT_MARGIN = {0x1D, 0x4C};
	public static final int[] SET_PRINT_WIDTH = {0x1D, 0x57};	
	
	/**
	 * Holds the same two bytes as SET_JUSTIFY.
	 */
	public static final int[] SET_JUSTIFY_ALT = {0x1B, 0x61};	
	public static final int[] SET_BARCODE_HEIGHT = {0x1D, 0x68};
	public static final int[] SET_BARCODE_WIDTH = {0x1D, 0x77};
	public static final int[] SET_BARCODE_HRI = {0x1D, 0x48};
	public static final int[] BARCODE_CMD_E = {0x1F, 0x6B, 0x45};
	public static final int[] BARCODE_CMD_I = {0x1F, 0x6B, 0x49};

	public static final int[] REALTIME_PRINTER_STATUS = {0x10, 0x01, 0x01};
	public static final int[] US_H = {0x1F, 0x48};
	
	public static final int[] US_F_SET_1 = {0x1F, 0x46, 0x01};
	public static final int[] US_F_SET_0 = {0x1F, 0x46, 0x00};
	public static final int[] US_F_SET_3 = {0x1F, 0x46, 0x03};
	public static final int[] US_F_SET_2 = {0x1F, 0x46, 0x02};
	public static final int[] US_BYTE_B = {0x1F, 0x62};
	public static final int[] US_BYTE_UPPER_B = {0x1F, 0x42};

	public static final int[] US_O_255 = {0x1F, 0x6F, 0xFF};
	public static final int[] US_O_PROFILE_255 = {0x1F, 0x4F, 0xFF};
	public static final int[] US_J_CMD = {0x1F, 0x6A};
	public static final int[] US_A_CMD = {0x1F, 0x41};
	public static final int[] US_E_CMD = {0x1F, 0x45};
	public static final int[] US_W_CMD = {0x1F, 0x57};

	public static final int[] US_U_CMD = {0x1F, 0x55};
	public static final int[] US_G_CMD = {0x1F, 0x47, 0x00};
	public static final int[] US_Q_CMD = {0x1F, 0x51};


	public static final int[] US_P_CMD = {0x1F, 0x50};
	public static final int[] US_LOWER_P = {0x1F, 0x70};		
	public static final int[] US_I_CMD = {0x1F, 0x49};
	public static final int[] US_H_R = {0x1F, 0x68, 0x52};
	public static final int[] US_H_W = {0x1F, 0x68, 0x57};
	public static final int[] US_S_R = {0x1F, 0x73, 0x52};
	public static final int[] US_S_W = {0x1F, 0x73, 0x57};

	public static final int[] US_224_CMD = {0x1F, 0xE0};
	public static final int[] US_227_CMD = {0x1F, 0xE3};

}
