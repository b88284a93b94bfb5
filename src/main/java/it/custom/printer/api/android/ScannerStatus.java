/*
 * Decodes the scanner's packed status into flags. Only the highest byte (bits 24-31) is read, and
 * its bits 0-4 each set one flag.
 */
package it.custom.printer.api.android;

/**
 * The scanner's status flags, from the four scanner status bytes packed first byte highest.
 */
public class ScannerStatus
{

	public boolean stsSCANNERSEARCHING = false;
	public boolean stsSCANNERBARCODEFOUND = false;
	public boolean stsSCANNERCARDFOUND = false;
	public boolean stsSCANNERBWCREATED = false;
	public boolean stsSCANNERGRAYCREATED = false;

	public static ScannerStatus FillScannerStatusFromScannerFullStatus(long value)
	{
		ScannerStatus status = new ScannerStatus();
		// For 0x05000000, first is 0x05, so only searching and card-found are true.
		long first = (value >> 24) & 0xFF;
		status.stsSCANNERSEARCHING = (first & 0x01) != 0;
		status.stsSCANNERBARCODEFOUND = (first & 0x02) != 0;
		status.stsSCANNERCARDFOUND = (first & 0x04) != 0;
		status.stsSCANNERBWCREATED = (first & 0x08) != 0;
		status.stsSCANNERGRAYCREATED = (first & 0x10) != 0;
		return status;
	}
}
