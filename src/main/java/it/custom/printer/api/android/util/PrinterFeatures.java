/*
 * Turns a features reply into boolean fields. parseStatus converts the first count raw bytes to
 * unsigned ints, checks the low nibble of the first byte against count, then sets one field per
 * tested bit of bytes 1 to 6. Fields only go from false to true, so parsing a second reply into
 * the same object keeps flags set by the first. Shorter replies stop early and leave later fields
 * false. is300Dpi, read by the KPM180 and KPM302 classes to pick page width and resolution, comes
 * from bit 1 of byte 6.
 */
package it.custom.printer.api.android.util;

import it.custom.printer.api.android.CustomException;

/**
 * The printer's features, parsed from the raw status bytes of its features reply
 */
@SuppressWarnings("unused")
public class PrinterFeatures
{
	/**
	 * Flags are numbered across the bytes in order: byte 1 supplies statusFlag01 to statusFlag07,
	 * byte 2 supplies statusFlag08 to statusFlag13, and so on.
	 */
	public boolean statusFlag01 = false;
	public boolean statusFlag02 = false;
	public boolean statusFlag03 = false;
	public boolean statusFlag04 = false;
	public boolean statusFlag05 = false;
	public boolean statusFlag06 = false;

	public boolean statusFlag07 = false;
	public boolean statusFlag08 = false;
	public boolean statusFlag09 = false;
	public boolean statusFlag10 = false;
	public boolean statusFlag11 = false;
	public boolean statusFlag12 = false;
	public boolean statusFlag13 = false;

	public boolean statusFlag14 = false;
	public boolean statusFlag15 = false;
	public boolean statusFlag16 = false;
	public boolean statusFlag17 = false;
	public boolean statusFlag18 = false;
	public boolean statusFlag19 = false;
	public boolean statusFlag20 = false;
	public boolean statusFlag21 = false;

	public boolean statusFlag22 = false;
	public boolean statusFlag23 = false;
	public boolean statusFlag24 = false;
	public boolean statusFlag25 = false;
	public boolean statusFlag26 = false;
	public boolean statusFlag27 = false;
	public boolean statusFlag28 = false;
	public boolean statusFlag29 = false;

	public boolean statusFlag30 = false;
	public boolean statusFlag31 = false;
	public boolean statusFlag32 = false;
	public boolean statusFlag33 = false;
	public boolean statusFlag34 = false;
	public boolean statusFlag35 = false;
	public boolean statusFlag36 = false;
	/**
	 * Set from mask 0x02 of status byte 6; it takes the place that statusFlag37 would hold in the
	 * numbering.
	 */
	public boolean is300Dpi = false;

	public boolean statusFlag38 = false;
	public boolean statusFlag39 = false;
	public boolean statusFlag40 = false;
	public boolean statusFlag41 = false;
	public boolean statusFlag42 = false;
	public boolean hasVeriprint = false;
	public boolean hasVoidPrinter = false;


	/**
	 * rawStatus must hold at least count bytes, and count must be at least 2, since status[1] is
	 * read before any length check.
	 */
	public void parseStatus(byte[] rawStatus, int count) throws CustomException
	{
		int[] status = new int[count];
		for (int i=0; i<count; i++)
		{
			status[i] = ByteUtils.toUnsigned(rawStatus[i]);
		}

		// the low nibble of the first byte holds the response length
		if ((status[0] & 0x0f) != count && (status[0] & 0x0f) != count-1)
			throw new CustomException(4L);

		// The check above accepts a nibble equal to count or count-1: with count 7, a first byte
		// of 0x27 or 0x26 passes and 0x25 throws code 4. Because a nibble is at most 15, any count
		// above 16 always throws.
		long tmpStat = status[1];

		if ((tmpStat & 0x01) != 0) statusFlag01 = true;
		if ((tmpStat & 0x02) != 0) statusFlag02 = true;
		if ((tmpStat & 0x04) != 0) statusFlag03 = true;
		if ((tmpStat & 0x08) != 0) statusFlag04 = true;
		if ((tmpStat & 0x10) != 0) statusFlag05 = true;
		if ((tmpStat & 0x20) != 0) statusFlag06 = true;
		// Byte 1 tests bits 0 to 6 only; bit 7 sets nothing.
		if ((tmpStat & 0x40) != 0) statusFlag07 = true;

		// Each later byte is read only if count reaches it, so a 2-byte reply sets only
		// statusFlag01 to statusFlag07.
		if (count < 3) return;
		tmpStat = status[2];

		// Byte 2 tests only bits 0 to 5, giving six flags.
		if ((tmpStat & 0x01) != 0) statusFlag08 = true;
		if ((tmpStat & 0x02) != 0) statusFlag09 = true;
		if ((tmpStat & 0x04) != 0) statusFlag10 = true;
		if ((tmpStat & 0x08) != 0) statusFlag11 = true;
		if ((tmpStat & 0x10) != 0) statusFlag12 = true;
		if ((tmpStat & 0x20) != 0) statusFlag13 = true;

		if (count < 4) return;
		tmpStat = status[3];

		// Byte 3 uses all eight bits, statusFlag14 to statusFlag21.
		if ((tmpStat & 0x01) != 0) statusFlag14 = true;
		if ((tmpStat & 0x02) != 0) statusFlag15 = true;
		if ((tmpStat & 0x04) != 0) statusFlag16 = true;
		if ((tmpStat & 0x08) != 0) statusFlag17 = true;
		if ((tmpStat & 0x10) != 0) statusFlag18 = true;
		if ((tmpStat & 0x20) != 0) statusFlag19 = true;
		if ((tmpStat & 0x40) != 0) statusFlag20 = true;
		if ((tmpStat & 0x80) != 0) statusFlag21 = true;

		if (count < 5) return;
		tmpStat = status[4];

		// Byte 4 again uses only bits 0 to 5.
		if ((tmpStat & 0x01) != 0) statusFlag22 = true;
		if ((tmpStat & 0x02) != 0) statusFlag23 = true;
		if ((tmpStat & 0x04) != 0) statusFlag24 = true;
		if ((tmpStat & 0x08) != 0) statusFlag25 = true;
		if ((tmpStat & 0x10) != 0) statusFlag26 = true;
		if ((tmpStat & 0x20) != 0) statusFlag27 = true;

		if (count < 6) return;
		tmpStat = status[5];

		// Byte 5 uses all eight bits, statusFlag28 to statusFlag35.
		if ((tmpStat & 0x01) != 0) statusFlag28 = true;
		if ((tmpStat & 0x02) != 0) statusFlag29 = true;
		if ((tmpStat & 0x04) != 0) statusFlag30 = true;
		if ((tmpStat & 0x08) != 0) statusFlag31 = true;
		if ((tmpStat & 0x10) != 0) statusFlag32 = true;
		if ((tmpStat & 0x20) != 0) statusFlag33 = true;
		if ((tmpStat & 0x40) != 0) statusFlag34 = true;
		if ((tmpStat & 0x80) != 0) statusFlag35 = true;

		if (count < 7) return;
		tmpStat = status[6];

		// For example, a byte 6 of 0x03 sets statusFlag36 and is300Dpi; bit 7 is not tested.
		if ((tmpStat & 0x01) != 0) statusFlag36 = true;
		if ((tmpStat & 0x02) != 0) is300Dpi = true;
		if ((tmpStat & 0x04) != 0) statusFlag38 = true;
		if ((tmpStat & 0x08) != 0) statusFlag39 = true;
		if ((tmpStat & 0x10) != 0) statusFlag40 = true;
		if ((tmpStat & 0x20) != 0) statusFlag41 = true;
		if ((tmpStat & 0x40) != 0) statusFlag42 = true;


	}

}
