/*
 * Tests BxlBitmap's pixel conversions on small images made in memory.
 */
package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BxlBitmapTest {

	@Test
	public void anOpaquePhotoAtPrinterWidthPrintsAndStaysUsable() {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLACK);
		photo.setHasAlpha(false);
		// One bit per dot, so each 8-dot row fills one byte: 8 black rows give eight 0xFF bytes,
		// and the caller's bitmap must not be recycled afterwards.
		byte[] rows = BxlBitmap.bitmap2printerData(photo, 8, 50);
		byte[] black = new byte[8];
		Arrays.fill(black, (byte) 0xFF);
		assertArrayEquals(black, rows);
		assertFalse(photo.isRecycled());
	}

	@Test
	public void diffusionKeepsTheGrayLevel() {
		byte[] pixels = new byte[64 * 64 * 4];
		Arrays.fill(pixels, (byte) 50);
		BxlBitmap.makeDiffusionImageData(pixels, 64, 64, 1);
		long sum = 0;
		for (int i = 0; i < pixels.length; i += 4)
			sum += pixels[i] & 0xFF;
		// Only the first byte of each 4-byte pixel is averaged, and the mean over 4096 pixels must
		// stay within 2 of the input 50.
		assertEquals(50.0, sum / (64.0 * 64.0), 2.0);
	}

	@Test
	public void whitePixelsGetNoDotsInTheEscStarImage() {
		byte[] white = { -1, -1, -1, -1 };
		byte[] image = BxlBitmap.makeMonoImageData(white, 1, 1, 50);
		// A 1x1 image gives the bit-image header with width 1, one column of three zero bytes,
		// then a 0x18 feed.
		assertArrayEquals(new byte[] { 0x1B, 0x2A, 0x21, 1, 0, 0, 0, 0, 0x1B, 0x4A, 0x18 }, image);
	}
}
