/*
 * Turns barcode text into print data. encode has ZXing draw the chosen 1D symbology, widens each
 * module to ratio dots and packs one raster row of bars. createHriBitmap draws the human-readable
 * text on a white strip to print under the bars.
 */
package it.custom.printer.api.android.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.util.ByteBuilder;

/**
 * Encodes 1D barcodes (CustomPrinter.BARCODE_TYPE_*) into one packed raster row, and their
 * human-readable text into a bitmap.
 */
public class BarcodeEncoder {

	private static final int HRI_HEIGHT = 24;

	/**
	 * The row of bars, each module ratio dots wide, packed eight dots to a byte, most significant
	 * bit first; hri[0] gets the text under the bars.
	 */
	public ByteBuilder encode(PrinterConnection connection, byte[] data, int dataLen, String[] hri,
			int barcodeType, int ratio) throws CustomException {
		// The bytes are decoded with the platform default charset; a dataLen past the array's end
		// throws.
		String text = new String(data, 0, dataLen);
		BitMatrix bars;
		try {
			// Width 0 and height 1 let the writer use its minimum width and produce a single row.
			bars = new MultiFormatWriter().encode(text, format(barcodeType), 0, 1);
		} catch (WriterException | IllegalArgumentException e) {
			throw new CustomException(2L, "Param value not supported");
		}
		// A ratio of 0 or less counts as 1. 95 modules at ratio 2 give 190 dots, packed into 24
		// bytes.
		int module = Math.max(ratio, 1);
		int width = bars.getWidth() * module;
		byte[] row = new byte[(width + 7) / 8];
		for (int x = 0; x < width; x++) {
			if (bars.get(x / module, 0)) {
				row[x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		// hri must have at least one element.
		hri[0] = text;
		return new ByteBuilder(row);
	}

	public Bitmap createHriBitmap(String text, int width, int height) {
		// The strip is always 24 pixels high at the given width. Text of size 20 is centred with
		// its baseline 4 pixels above the bottom, and text too wide is clipped at the edges.
		Bitmap bitmap = Bitmap.createBitmap(width, HRI_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(HRI_HEIGHT - 4);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, width / 2f, HRI_HEIGHT - 4, paint);
		return bitmap;
	}

	/**
	 * Codes -1 to -9 select a ZXing format; any other code throws code 2.
	 */
	private static BarcodeFormat format(int barcodeType) throws CustomException {
		switch (barcodeType) {
		case -1: return BarcodeFormat.CODABAR;
		case -2: return BarcodeFormat.UPC_A;
		case -3: return BarcodeFormat.UPC_E;
		case -4: return BarcodeFormat.EAN_13;
		case -5: return BarcodeFormat.EAN_8;
		case -6: return BarcodeFormat.CODE_39;
		case -7: return BarcodeFormat.ITF;
		case -8: return BarcodeFormat.CODE_93;
		case -9: return BarcodeFormat.CODE_128;
		default: throw new CustomException(2L, "Param value not supported");
		}
	}
}
