package it.custom.printer.api.android;

/**
 * An error of the printer API, with its numeric code (2 invalid parameter, 3 connection,
 * 4 no answer, 7 device not found, 8 no printer, 9 unsupported, ...).
 */
public class CustomException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final long code;

	public CustomException(long code)
	{
		// Without a message the text is "Error " and the code, for example "Error 3".
		this(code, "Error " + code);
	}

	public CustomException(long code, String message)
	{
		super(message);
		this.code = code;
	}

	public long getErrorCode()
	{
		return code;
	}
}
