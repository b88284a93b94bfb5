/*
 * Fixed English message texts for the SDK's exceptions. PrinterManager passes them as the message
 * of a PrinterException, often with a colon and a detail appended.
 */
package com.brilavik.sdk.thermalprinter;

public class PrinterConstants {

	public static final String INVALIT_NUM = "Style sheet number is invalid.";
	public static final String STYLE_NUM_OVER = "The number of styles is over 64.";

	public static final String FAILED_ENCODE = "Failed to encode text data.";
	public static final String FAILED_CONNECT = "Failed to connect.";
	public static final String FAILED_GET_HANDLE = "Failed to get handle.";

	public static final String RECEIVE_TIMEOUT = "Receive timeout.";
	public static final String SEND_TIMEOUT = "Send timeout.";

	public static final String FILE_NOT_FOUND = "File does not exist.";
	public static final String FILE_USED = "The specified file is being used by another process.";
	public static final String FILE_INVALID = "File is invalid.";
	public static final String FILE_SIZE_OVER = "File size is over 1MB.";
	public static final String DATA_SIZE_OVER = "Data size is over 16KB.";
	public static final String DATA_SIZE_ZERO = "The data whose data size is 0 byte was specified.";
	public static final String IMAGE_DATA_OVER = "Image data is over width and height.";

	/**
	 * Used when a model cannot be used over the chosen port, such as the RP_E10 model over
	 * Bluetooth, or a reset on a non-USB connection.
	 */
	public static final String PORT_CANNOT_USE = "The port which cannot be used was specified.";
	public static final String PORT_CLOSE = "Port closed.";
	public static final String PORT_OPEN = "Port already open.";

	public static final String LOW_MEMORY = "Out of Memory.";
	public static final String LOW_USER_AREA = "The remaining capacity of a user area is insufficient.";

	/**
	 * Serves as a prefix: callers append a detail to it, such as ":address is null or 0.".
	 */
	public static final String INVALID_PARAM = "Parameter is invalid.";


}
