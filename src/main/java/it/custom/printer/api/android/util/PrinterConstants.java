package it.custom.printer.api.android.util;

/**
 * Constants used by Thermal printer apis
 *
 */
public class PrinterConstants
{
	/** Short delay for sending commands. */
	public static final int SHORT_DELAY = 500;

	/** Default tiemout for connection read */
	public static final int DEFAULT_TIMEOUT = 1000;
	/** Medium timeout for connections. */
	public static final int MEDIUM_TIMEOUT = 2000;
	/** A long time out for connections. */
	public static final int LONG_TIMEOUT= 4000;
	/**
	 * All of these timeouts and delays are in milliseconds, and this one is the longest.
	 */
	public static final int MAX_WAIT= 20000;

	public static final String VENDOR_NAME = "CUSTOM";

	/** Connection timeout*/
	public static final int CONNECT_TIMEOUT= 10000;
	/** Read timeout*/
	public static final int READ_TIMEOUT = 3000;
	/** Write Delay */
	public static final int WRITE_DELAY = 500;

	/** Max packet size */
	public static final int PACKET_SIZE = 64;

	//retry count
	public static final int RETRY_COUNT = 3;


	//CONNECTION LEVEL
	public static final int LEVEL_NONE = 0;
	/**
	 * These connection levels are ordered, with NONE lowest and HIGH highest.
	 */
	public static final int LEVEL_LOW= 1;
	public static final int LEVEL_HIGH= 2;
}
