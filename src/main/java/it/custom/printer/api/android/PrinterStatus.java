package it.custom.printer.api.android;

/**
 * The printer's status flags, from the four status bytes (paper, user, recoverable error,
 * unrecoverable error) packed first byte highest.
 */
public class PrinterStatus
{

	/** User status bit 2: data is being spooled. */
	public boolean stsSPOOLING = false;
	/** User status bit 3: the paper motor is running. */
	public boolean stsPAPERROLLING = false;

	public static PrinterStatus FillPrinterStatusFromPrinterFullStatus(long value)
	{
		PrinterStatus status = new PrinterStatus();
		// Bits 16 to 23 hold the user byte, the second of four. For example, 0x000C0000 gives user
		// 0x0C, so both spooling and rolling are set.
		long user = (value >> 16) & 0xFF;
		status.stsSPOOLING = (user & 0x04) != 0;
		status.stsPAPERROLLING = (user & 0x08) != 0;
		return status;
	}
}
