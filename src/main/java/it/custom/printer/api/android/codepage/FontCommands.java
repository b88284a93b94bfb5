/*
 * Builds the byte sequences that configure printer text style from a PrinterFont.
 * buildFontSettings packs font type, bold, italic and underline into one print-mode value, then
 * appends justification, character size, left margin and, optionally, print width as separate
 * commands. buildFontInit instead joins fixed byte groups chosen by the font's flags. Both return
 * a fresh array and keep no state between calls.
 */
package it.custom.printer.api.android.codepage;

import it.custom.printer.api.android.PrinterFont;
import it.custom.printer.api.android.connection.PrinterCommands;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteBuilder;
import it.custom.printer.api.android.util.ByteUtils;

public class FontCommands {
	// font builders
	public static byte[] buildFontSettings(PrinterFont font, int leftMargin, int printWidth) {
		int charHeightValue = 0;
		int charSizeValue = 0;
		int fontMode = 0;

		// Width index n maps to n*16, which puts the width in the high nibble of the size byte.
		// Indexes outside 0..7 throw ArrayIndexOutOfBoundsException at the lookup below.
		int[] printCharSizeValues = new int[8];
		printCharSizeValues[0] = 0;
		printCharSizeValues[1] = 16;
		printCharSizeValues[2] = 32;
		printCharSizeValues[3] = 48;
		printCharSizeValues[4] = 64;
		printCharSizeValues[5] = 80;
		printCharSizeValues[6] = 96;
		printCharSizeValues[7] = 112;

		int[] printCharHeightValues = new int[8];
		printCharHeightValues[0] = 0;
		printCharHeightValues[1] = 1;
		printCharHeightValues[2] = 2;
		printCharHeightValues[3] = 3;
		printCharHeightValues[4] = 4;
		printCharHeightValues[5] = 5;
		printCharHeightValues[6] = 6;
		printCharHeightValues[7] = 7;

		ByteBuilder fontdata = new ByteBuilder();

		// Each flag sets its own bit, so flags combine: bold plus underline gives 0x08|0x80 = 0x88
		// (136).
		if (font.getCharFontType() != 0)
		{
			fontMode |= 1;
			Logger.info("Font - Type B");
		}
		if (font.getEmphasized())
		{
			fontMode |= 0x08;
			Logger.info("Font - Bold");
		}
		if (font.getItalic())
		{
			fontMode |= 0x40;
			Logger.info("Font - Italic");
		}
		if (font.getUnderline())
		{
			fontMode |= 0x80;
			Logger.info("Font - Underline");
		}

		fontdata.append(ByteUtils.toBytes(PrinterCommands.SELECT_PRINT_MODE,
				fontMode));

		fontdata.append(ByteUtils.toBytes(PrinterCommands.SET_JUSTIFY, font
				.getJustification()));

		charHeightValue = printCharHeightValues[font.getCharHeight()];
		// Height fills the low nibble, so width 2 and height 1 give 32|1 = 33.
		charSizeValue = printCharSizeValues[font.getCharWidth()] | charHeightValue;

		Logger.info("Font - Size "+ charSizeValue);

		fontdata.append(ByteUtils.toBytes(
				PrinterCommands.SET_CHAR_SIZE, charSizeValue));

		// set left margin
		fontdata.append(ByteUtils.toBytes(
				PrinterCommands.SET_LEFT_MARGIN, (leftMargin & 0xFF), (leftMargin>> 8)));

		// set print width, -1 leaves it unchanged
		if (printWidth != -1) {
			// Like the margin, the width is sent as low byte then high byte, so 384 becomes 128,
			// 1.
			fontdata.append(ByteUtils.toBytes(
					PrinterCommands.SET_PRINT_WIDTH, (printWidth & 0xFF), (printWidth >> 8)));
		}

		return fontdata.toByteArray();
	}

	public static byte[] buildFontInit(PrinterFont font, int margin, int width) {
		int[] ejc = { 0x00 };
		int[] charWidth = { 0x02 };
		int[] charHeight = { 0x01 };
		int[] charFontType = { 0x07, 0x04, 0x1B, 0x71 };
		int[] charBold = { 0x03 };
		int[] charUnderline = { 0x1B, 0x51 };
		
		ByteBuilder fontdata = new ByteBuilder();

		fontdata.append(ByteUtils.toBytes(ejc));
		fontdata.append(ByteUtils.toBytes(charFontType));

		if (font.getEmphasized())
		{
			fontdata.append(ByteUtils.toBytes(charBold));
			Logger.info("Font - Bold");
		}
		if (font.getUnderline())
		{
			fontdata.append(ByteUtils.toBytes(charUnderline));
			Logger.info("Font - Underline");
		}
		// Width and height each add one fixed group when non-zero, whatever their actual value.
		if (font.getCharWidth() != 0) {
			fontdata.append(ByteUtils.toBytes(charWidth));
		}
		if (font.getCharHeight() != 0) {
			fontdata.append(ByteUtils.toBytes(charHeight));
		}
		
		return fontdata.toByteArray();
	}
}
