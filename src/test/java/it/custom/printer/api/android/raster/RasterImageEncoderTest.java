/*
 * Dithers a uniform mid-gray 16x64 bitmap at its own width and checks that about half of the dots
 * in its last row come out black.
 */
package it.custom.printer.api.android.raster;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RasterImageEncoderTest {

	@Test
	public void midGrayDithersToHalfBlackAtTheSourceWidth() {
		Bitmap gray = Bitmap.createBitmap(16, 64, Bitmap.Config.ARGB_8888);
		gray.eraseColor(Color.rgb(128, 128, 128));
		// a source kept at its width (width mode 3) is dithered with no width limit
		BitMatrix bits = RasterImageEncoder.ditherToBits(gray, 16, 64, 0);
		int black = 0;
		for (int x = 0; x < 16; x++)
			black += bits.get(x, 63) == 0 ? 1 : 0;
		// Out of 16 dots, a count from 6 to 10 accepts any near-even split, not one exact pattern;
		// a dot that reads 0 counts as black.
		assertTrue("black dots in the last row: " + black, black >= 6 && black <= 10);
	}
}
