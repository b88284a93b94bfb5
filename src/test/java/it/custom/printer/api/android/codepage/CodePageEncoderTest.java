package it.custom.printer.api.android.codepage;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CodePageEncoderTest {

	/** The models' table: page 0 is PC437 (ESC t 0), page 1 PC850 (ESC t 2), page 6 PC866 (ESC t 0x11). */
	private static final int[][] CHAR_TABLE = { { 0, 0 }, { 1, 2 }, { 6, 0x11 } };

	@Test
	public void eachLetterIsSentInTheFirstPageThatHasIt() {
		// Each page switch is an ESC t carrying the table's second number. A letter found in no
		// page of the table, here the last one, is sent as '?'.
		assertArrayEquals(new byte[] { 'a', 0x1B, 0x74, 0, 0x1B, 0x74, 0, (byte) 0x82, 0x1B, 0x74, 2, (byte) 0xD4,
				0x1B, 0x74, 0x11, (byte) 0x86, '?' },
				CodePageEncoder.encodeString("aéÈЖ\u4e2d", CHAR_TABLE, CodePageEncoder.CODE_PAGE_0, null));
	}

	@Test
	public void aForcedPageSendsTheLetterInItsCodePage() {
		// With a forced page no ESC t goes out. The letter is sent as its byte in that page.
		assertArrayEquals(new byte[] { 'a', (byte) 0x9F },
				CodePageEncoder.encodeString("a\u015f", CHAR_TABLE, CodePageEncoder.CODE_PAGE_2, null));
	}
}
