// Stand-in for the Zebra SDK: a CPCL printer on a connection.
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

public class ZebraPrinter {

	private final Connection connection;

	ZebraPrinter(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Prints the image scaled to width x height at x, y as CPCL graphics (EG, hex, dark pixels
	 * 1); outside a format it is a label of its own, ending in FORM and PRINT.
	 */
	public void printImage(ZebraImageAndroid image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {
		Bitmap bitmap = Bitmap.createScaledBitmap(image.getBitmap(), width, height, false);
		int rowBytes = (width + 7) / 8;
		StringBuilder label = new StringBuilder();
		if (!insideFormat) {
			label.append("! 0 200 200 ").append(height).append(" 1\r\n");
		}
		label.append("EG ").append(rowBytes).append(' ').append(height).append(' ').append(x).append(' ').append(y).append(' ');
		for (int row = 0; row < height; row++) {
			for (int b = 0; b < rowBytes; b++) {
				int value = 0;
				for (int bit = 0; bit < 8 && b * 8 + bit < width; bit++) {
					int pixel = bitmap.getPixel(b * 8 + bit, row);
					if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) {
						value |= 0x80 >> bit;
					}
				}
				label.append(String.format("%02X", value));
			}
		}
		label.append("\r\n");
		if (!insideFormat) {
			label.append("FORM\r\nPRINT\r\n");
		}
		connection.write(label.toString().getBytes());
	}
}
