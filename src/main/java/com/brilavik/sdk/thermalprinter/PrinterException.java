/*
 * Checked exception that carries a negative integer error code next to its message, so callers can
 * branch on getErrorCode() instead of parsing text; either constructor sets the code and nothing
 * changes it afterwards.
 */
package com.brilavik.sdk.thermalprinter;

public class PrinterException extends Exception {
	private static final long serialVersionUID = 8976740457668208401L;

	public static final int ERROR_INVALID_PARAM     = -9999;

	public static final int ERROR_PORT_NOT_OPENED   = -12;
	public static final int ERROR_SHARING_VIOLATION = -11;

	public static final int ERROR_ACCESS_DENIED     = -1;

	public static final int ERROR_DEVICE_NOT_CONNECTED = -21;

	public static final int ERROR_INVALIT_NO        = -501;

	// Arrangement of user area errors
	public static final int ERROR_OVER_STYLE_NUM    = -502;
	public static final int ERROR_LOW_USER_AREA     = -401;

	// Communication errors
	public static final int ERROR_TIMEOUT = -201;

	// File Operation errors
	public static final int ERROR_FILE_NOT_FOUND = -301;
	public static final int ERROR_FILE_USED      = -302;
	public static final int ERROR_FILE_INVALID   = -303;

	// Print data errors
	public static final int ERROR_DATA_SIZE_ZERO = -101;
	public static final int ERROR_OVER_MAX_DATA_SIZE = -102;

	// Image file error
	public static final int ERROR_OVER_MAX_IMAGE     = -312;

	// Encoding errors
	public static final int ERROR_ENCODE_FAILED = -111;

	// Resource error
	public static final int ERROR_LOW_MEMORY = -311;

	/**
	 * Both constructors overwrite this, so callers never see the initial 0.
	 */
	private int mErrorCode = 0;

	public PrinterException(int errorCode, String message) {
		super(message);

		this.mErrorCode = errorCode;
	}

	public PrinterException(int errorCode, String message1, String message2) {
		// The two parts are joined with no separator, so a caller wanting a space or colon must
		// include it in one of the strings; for example "Port closed." and "USB" become "Port
		// closed.USB".
		super(message1 + message2);

		this.mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return this.mErrorCode;
	}
}
