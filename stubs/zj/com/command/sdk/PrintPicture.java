// Stand-in for the ESC/POS command SDK: a picture as an ESC/POS raster image.
package zj.com.command.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PrintPicture {

	/**
	 * The bitmap scaled to width dots (height in proportion), as GS v 0 with the given mode:
	 * dark pixels 1, eight to a byte, most significant bit first.
	 */
	public static byte[] POS_PrintBMP(Bitmap bitmap, int width, int mode) {
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[8 + rowBytes * height];
		byte[] header = { 0x1D, 0x76, 0x30, (byte) mode, (byte) (rowBytes % 256), (byte) (rowBytes / 256),
				(byte) (height % 256), (byte) (height / 256) };
		System.arraycopy(header, 0, data, 0, header.length);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = scaled.getPixel(x, y);
				if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) {
					data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
