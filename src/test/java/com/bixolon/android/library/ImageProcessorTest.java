package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aTallImageAtItsOwnWidthIsEncodedWhole() throws Exception {
		// 576 x 2600 dots of black and white columns: 72 bytes of 0xAA a row, none run-length
		// packed
		int[] row = new int[576];
		for (int x = 0; x < 576; x += 2)
			row[x] = 0xFF000000;
		for (int x = 1; x < 576; x += 2)
			row[x] = 0xFFFFFFFF;
		// 2600 rows make ten full bands of 246 rows and one of 140.
		Bitmap image = Bitmap.createBitmap(576, 2600, Bitmap.Config.ARGB_8888);
		image.setHasAlpha(false);
		for (int y = 0; y < 2600; y++)
			image.setPixels(row, 0, 576, 0, y, 576, 1);
		File file = folder.newFile("tall.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		byte[] data = new ImageProcessor().printImage(file.getPath(), -2, 0, 0, 3120);
		// 11 bands of 246 rows: 12 header and 5 trailer bytes each, and one byte per data byte
		assertEquals(72 * 2600 + 11 * 17, data.length);
		// The 12-byte header ends at index 11. The first row starts black, so its bytes read
		// 10101010.
		assertEquals((byte) 0xAA, data[12]);
	}
}
