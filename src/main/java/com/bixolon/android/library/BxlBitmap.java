/*
 * Turns an Android bitmap into monochrome printer data. bitmap2printerData scales the image to the
 * printer's dot width, then passes one byte array through each stage in turn: RGB565 pixels are
 * expanded to four bytes per pixel, converted to gray in place, error-diffused in place, and
 * finally packed at one bit per dot, eight dots per byte, row by row. Each stage reads what the
 * previous one wrote, so the order gray, diffusion, packing must be kept. makeMonoImageData is a
 * second packer that emits 24-dot bands with their own command bytes instead of raster rows.
 */
package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BxlBitmap {

	private final static String TAG = "BXLBITMAP";
	private final static int R300_DOT_LENGTH = 576;

	/**
	 * Height that keeps the aspect ratio at dotLength width, truncated; a 1152x600 image at 576
	 * dots gives 576/1152*600 = 300.
	 */
	public static int getBitmapHeight(Bitmap image, int dotLength)
	{
		return (int)((double)dotLength / (double)image.getWidth() * (double)image.getHeight());
	}

	/**
	 * makeImageOption carries a threshold percent, plus 10000 when auto-leveling is wanted. For
	 * example 10050 enables leveling, diffuses to two levels and packs with threshold 50; 50 alone
	 * skips leveling and diffuses to four gray levels (32, 96, 160, 224), of which 160 and 224
	 * then print white at threshold 50.
	 */
	public static byte[] bitmap2printerData(Bitmap image, int dotLength, int makeImageOption) {
		byte prnData[];
		boolean autoLevelOption = false;
		int diffusionOption = 2;

		if (makeImageOption >= 10000) {
			autoLevelOption = true;
			makeImageOption -= 10000;
			diffusionOption = 1;
		}

		int newHeight = getBitmapHeight(image, dotLength);

		byte[] source_pixel_data = bitmap2Bytes(image, dotLength, newHeight);
		convertToGray(source_pixel_data, dotLength, newHeight, autoLevelOption);
		makeDiffusionImageData(source_pixel_data, dotLength, newHeight, diffusionOption);
		// No header is requested, so the result is exactly bytesOfWidth(dotLength) * newHeight
		// bytes.
		prnData = makeMonoGsvData(source_pixel_data, dotLength, newHeight, makeImageOption, false);

		return prnData;
	}

	/**
	 * Returns the scaled image as four bytes per pixel (R, G, B, 255), going through an RGB565
	 * copy so every source format is read the same way.
	 */
	private static byte[] bitmap2Bytes(Bitmap image, int width, int height) {
		Bitmap scaledImage;
		byte[] prnData;
		int prnDataSize;

		scaledImage = Bitmap.createScaledBitmap(image, width, height, true);

		// Transparent pixels are drawn over white so they print as blank paper; any bitmap that
		// is not RGB565 is converted.
		if (scaledImage.hasAlpha() || scaledImage.getConfig() != Bitmap.Config.RGB_565) {
			// convert to RGB565(5bit+6bit+5bit=16bit) over a white background
			Bitmap converted = Bitmap.createBitmap(scaledImage.getWidth(), scaledImage.getHeight(), Bitmap.Config.RGB_565);

			Paint paint = new Paint();
			paint.setDither(false); // don't do dither
			Paint background = new Paint();
			background.setColor(Color.WHITE);
			Canvas canvas = new Canvas();
			canvas.setBitmap(converted);
			canvas.drawRect(0, 0, width, height, background);
			canvas.drawBitmap(scaledImage, 0, 0, paint);

			// At the same size the scaled bitmap is the caller's image, which stays usable.
			if (scaledImage != image)
				scaledImage.recycle();
			Log.i("Support", "source image has alpha channel. ( converted to RGB565: 16bit )");
			scaledImage = converted;
		} else {
			Log.i("Support", "source image doesn't has alpha channel.");
		}

		// 2 bytes per RGB565 pixel
		ByteBuffer b = ByteBuffer.allocate(width * height * 2);
		// The buffer holds exactly two bytes per pixel because the bitmap is RGB565 at this point.
		scaledImage.copyPixelsToBuffer(b);

		Log.i(TAG, "scaledImage " + scaledImage.getConfig());
		// Freed here because the pixels are already in the buffer; the caller's own bitmap is
		// never recycled.
		if (scaledImage != image)
			scaledImage.recycle();

		((Buffer) b).position(0);
		// copyPixelsToBuffer leaves the position at the end, so the rewind above makes remaining()
		// the full width*height*2 bytes; without it no pixels would be converted.
		prnData = byteBuffer2Bytes(b, b.remaining(), width, height);
		((Buffer) b).clear();
		prnDataSize = prnData.length;
		Log.i(TAG, "prnDataSize " + prnDataSize + "[" + prnData.length + "]");

		return prnData;
	}

	/**
	 * Expands RGB565 into four bytes per pixel with alpha fixed at 255. A 565 white (0xFFFF)
	 * becomes 252, 254, 252 because the extract helpers add half of the dropped low bits.
	 */
	public static byte[] byteBuffer2Bytes(ByteBuffer src, int size, int width, int height) {
		int pixel;
		int r;
		int g;
		int b;
		int i;
		int j;

		byte prnData[];
		prnData = new byte[width * height * 4];

		for (i = 0, j = 0; i < size; i += 2, j += 4) {
			// Byte i is taken as the low half and byte i+1 as the high half of the 16-bit pixel.
			pixel = word(src.get(i + 1), src.get(i));
			r = extractRed(pixel);
			g = extractGreen(pixel);
			b = extractBlue(pixel);

			prnData[j]     = (byte)r;
			prnData[j + 1] = (byte)g;
			prnData[j + 2] = (byte)b;
			prnData[j + 3] = (byte)255; // opaque alpha
		}

		return prnData;
	}

	/**
	 * Overwrites R, G and B with the truncated luminance 0.2125R + 0.7154G + 0.0721B and leaves
	 * alpha untouched; 565 white (252, 254, 252) becomes 253. A 256-bin histogram of the gray
	 * values is kept for the optional leveling pass.
	 */
	public static void convertToGray(byte[] pixel_data, int width, int height, boolean autoLeveling) {
		int dspix = 0;
		int gval = 0;
		int[] histogram_aray = new int[256];

		Log.i(TAG, "start to make GRAY SCALE with Auto Leveling");

		for (int yp = 0; yp < height; yp++) {
			for (int xp = 0; xp < width; xp++) {
				dspix = (yp * width + xp) * 4;
				gval = (int)(((double)byte2Int(pixel_data[dspix]) * 0.2125) +
						 ((double)byte2Int(pixel_data[dspix + 1]) * 0.7154) +
						 ((double)byte2Int(pixel_data[dspix + 2]) * 0.0721));
		
				pixel_data[dspix + 1] = pixel_data[dspix] = (byte)gval;
				pixel_data[dspix + 2] = pixel_data[dspix];
				histogram_aray[gval & 0xff]++;
			}
		}

		if (autoLeveling == true) {
			float multipyValue = (float)(255.0 / (double)(width * height));
			byte c = 0;

			// Prefix sums: entry i becomes the number of pixels whose gray is at most i, so the
			// top entry equals width*height.
			for (int i = 1; i < 256; i++) {
				histogram_aray[i] = histogram_aray[i] + histogram_aray[i - 1];
			}

			for (int yp = 0; yp < height; yp++) {
				for (int xp = 0; xp < width; xp++) {
					dspix = (yp * width + xp) * 4;
					// Each gray is remapped to its cumulative share of 255, spreading the used
					// tones over the full range; a value reached by half of all pixels maps to
					// round(127.5) = 128. The byte cast wraps 255 to -1, which the & 0xff readers
					// treat as 255 again.
					c = (byte)Math.round(histogram_aray[pixel_data[dspix] & 0xff] * multipyValue);

					if (c > 255) {
						c = (byte)255;
					}

					pixel_data[dspix] = pixel_data[dspix + 1] = c;
					pixel_data[dspix + 2] = pixel_data[dspix];
				}
			}
		}
	}

	/**
	 * Depth 1 thresholds at 128 to 0 or 255; depths 2 and 3 map to the middle of 4 or 8 equal
	 * bands; other depths act as depth 1. For p = 200, depth 2 gives 3*64+32 = 224 and depth 3
	 * gives 6*32+16 = 208.
	 */
	public static int getNearest(int p, int depth) {
		int c = 0;

		switch (depth) {
			case 1:
				// 1bit
				if (p >= 128) {
					c = 255;
				}
				break;

			case 2:
				// 2bit
				int n2 = (byte)(p / 64);
				c = n2 * 64 + 32;
				break;

			case 3:
				// 3bit
				int n3 = (byte)(p / 32);
				c = n3 * 32 + 16;
				break;

			default:
				// 1bit
				if (p >= 128) {
					c = 255;
				}
		}

		return c;
	}

	/**
	 * Error from the red channel goes right (0.4375), down-left (0.1875), down (0.3125) and
	 * down-right (0.0625), with each neighbor clamped to 0..255. Row-major order means only
	 * unvisited pixels receive error.
	 */
	public static void makeDiffusionImageData(byte[] source_pixel_data, int width, int height, int diffusionOption) {
		double ERR_R_RATE  = 0.4375;
		double ERR_DR_RATE = 0.0625;
		double ERR_D_RATE  = 0.3125;
		double ERR_DL_RATE = 0.1875;

		Log.i(TAG, "make_diffusion_image_data: " + diffusionOption);

		int yp = 0, xp = 0;
		int pos  = 0;
		int pos2 = 0;

		for (yp = 0; yp < height; yp++) {
			for (xp = 0; xp < width; xp++) {
				pos = (yp * width + xp) * 4;

				// Only red is read, which is why convertToGray must run first so that R, G and B
				// match.
				int p = byte2Int(source_pixel_data[pos]);
				int c = getNearest(p, diffusionOption);

				// The error can be negative; p = 100 at depth 1 gives c = 0 and e = 100, so the
				// right neighbour gets 43.75 added.
				int e = p - c; // subtraction Error
				source_pixel_data[pos] = (byte)c;

				// right
				if (xp + 1 < width) {
					pos2 = (yp * width + xp + 1) * 4;
					double p2 = byte2Int(source_pixel_data[pos2]) + (e * ERR_R_RATE);

					// Clamped so the byte write cannot wrap; the same clamp is repeated for each
					// neighbour.
					if (p2 < 0.0) {
						source_pixel_data[pos2] = 0;
					} else if (p2 >= 0.0 && p2 < 255.0) {
						source_pixel_data[pos2] = (byte)Math.round(p2);
					} else {
						source_pixel_data[pos2] = (byte)255;
					}
				}

				//bottom left
				if (yp + 1 < height && xp - 1 >= 0) {
					pos2 = ((yp + 1) * width + (xp - 1)) * 4;
					double p2 = byte2Int(source_pixel_data[pos2]) + (e * ERR_DL_RATE);

					if (p2 < 0.0) {
						source_pixel_data[pos2] = 0;
					} else if (p2 >= 0.0 && p2 < 255.0) {
						source_pixel_data[pos2] = (byte)Math.round(p2);
					} else {
						source_pixel_data[pos2] = (byte)255;
					}
				}

				// bottom
				if (yp + 1 < height) {
					pos2 = ((yp + 1) * width + (xp)) * 4;
					double p2 = byte2Int(source_pixel_data[pos2]) + (e * ERR_D_RATE);

					if (p2 < 0.0) {
						source_pixel_data[pos2] = 0;
					} else if (p2 >= 0.0 && p2 < 255.0) {
						source_pixel_data[pos2] = (byte)Math.round(p2);
					} else {
						source_pixel_data[pos2] = (byte)255;
					}
				}

				// bottom right
				if (yp + 1 < height && xp + 1 < width) {
					pos2 = ((yp + 1) * width + (xp + 1)) * 4;
					double p2 = byte2Int(source_pixel_data[pos2]) + (e * ERR_DR_RATE);

					if (p2 < 0.0) {
						source_pixel_data[pos2] = 0;
					} else if (p2 >= 0.0 && p2 < 255.0) {
						source_pixel_data[pos2] = (byte)Math.round(p2);
					} else {
						source_pixel_data[pos2] = (byte)255;
					}
				}

				// Neighbours only have their red byte adjusted; G and B are rewritten here when
				// each pixel is visited, so every pixel ends with R = G = B = c, which the packers
				// test on all three channels.
				source_pixel_data[pos]     = (byte)c;
				source_pixel_data[pos + 1] = (byte)c;
				source_pixel_data[pos + 2] = (byte)c;
			}
		}
	}

	/**
	 * The threshold is a percent turned into 0..255 with integer math (50 gives 127); a dot is
	 * left blank only when all three channels are strictly above it.
	 */
	private static byte getMonoDot(byte r, byte g, byte b, int nThreshold) {
		int nR = (int)(nThreshold * 255 / 100);

		if (byte2Int(r) > nR && byte2Int(g) > nR && byte2Int(b) > nR) {
			return 0; // non print dot
		} else {
			return 1; // print dot
		}
	}

	/**
	 * Packs pixels in bands of 24 rows, each band being a 5-byte command header, three bytes per
	 * column and a 3-byte line feed, so nW*3+8 bytes per band. With nW = 576 and nH = 50 there are
	 * 3 bands of 1736 bytes; rows 50 to 71 of the last band are blank.
	 */
	public static byte[] makeMonoImageData(byte[] myPixels, int nW, int nH, int nThreshold) {
		int nHC = nH / 24;
		byte nLC = (byte)(nH % 24);
		byte baSelectImageModeESC[] = new byte[(nW * 3 + 8) * (nHC + ((nLC != 0) ? 1 : 0))];
		byte baPrepareImageESC[] = new byte[24];
		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		byte prn_cnt = 0;
		int jcount = 0;
		int pos = 0;

		for (i = 0; i < nH; i += 24) {
			// 1. Prepare Image Mode( <ESC>, '*', m, nL, nH, [data] ) : Print prepared dots in lines
			baSelectImageModeESC[pos++] = 0x1B;
			baSelectImageModeESC[pos++] = 0x2A;
			baSelectImageModeESC[pos++] = 0x21;
			// Column count as low byte then high byte; 576 gives 64 and 2.
			baSelectImageModeESC[pos++] = (byte)(nW % 256);
			baSelectImageModeESC[pos++] = (byte)(nW / 256);

			for (j = 0; j < nW; j++) {
				// 2. nL, nH - prepare 1 row(24 dots)
				for (k = 0; k < 24; k++) {
					if (((i + k) < nH)) { // If it's within the range of the height
						prn_cnt = (byte)k;
						jcount = (i + prn_cnt) * nW * 4 + j * 4;
						// Pixel offset for row i+k, column j at four bytes per pixel.
						baPrepareImageESC[k] = getMonoDot(myPixels[jcount], myPixels[jcount + 1], myPixels[jcount + 2], nThreshold);
					} else { 
						baPrepareImageESC[k] = 0; // non print dot in empty space
					}
				}

				// 3. Divide into groups of 8 dots
				for (l = 0; l < 3; l++) {
					// Store 8dots data to 1 byte
					byte b;
					// The topmost of each eight dots goes into the high bit; l = 0, 1, 2 covers
					// dots 0-7, 8-15 and 16-23 of the column.
					b = (byte)(((baPrepareImageESC[0+l*8] == 1) ? 0x80 : 0) |
						      ((baPrepareImageESC[1+l*8] == 1) ? 0x40 : 0) |
						      ((baPrepareImageESC[2+l*8] == 1) ? 0x20 : 0) |
						      ((baPrepareImageESC[3+l*8] == 1) ? 0x10 : 0) |
						      ((baPrepareImageESC[4+l*8] == 1) ? 8    : 0) |
						      ((baPrepareImageESC[5+l*8] == 1) ? 4    : 0) |
						      ((baPrepareImageESC[6+l*8] == 1) ? 2    : 0) |
						      ((baPrepareImageESC[7+l*8] == 1) ? 1    : 0));
					baSelectImageModeESC[pos++] = b;
				}
			}

			// 4. Reset Line Mode - receive line spacing(n)
			baSelectImageModeESC[pos++] = 0x1B;
			baSelectImageModeESC[pos++] = 0x4A;
			baSelectImageModeESC[pos++] = 0x18; // n=24 dot
		}

		return baSelectImageModeESC;
	}

	/**
	 * Formats the value as all 32 bits, zero padded, in nibble groups each followed by a space; 5
	 * gives 0000 0000 0000 0000 0000 0000 0000 0101 with a trailing space.
	 */
	public static String log(int number) {
		String binary = "";
		int zeros = Integer.numberOfLeadingZeros(number);

		for (int i = 0; i < zeros; i++) {
			binary = binary + "0";
		}

		binary = binary + Integer.toBinaryString(number);

		String strBin32 = "";
		for (int i = 0; i < 32; i+=4) {
			strBin32 = strBin32 + binary.substring(i, i + 4) + " ";
		}

		return strBin32;
	}

	/**
	 * Bytes needed for width dots at eight per byte, rounded up: 576 gives 72, 577 gives 73.
	 */
	public static int bytesOfWidth(int width) {
		return (width / 8 + (((width % 8) != 0) ? 1 : 0));
	}

	/**
	 * Each row starts on a new byte and the leftmost dot is the high bit, so a 10-dot row takes
	 * two bytes with its last two dots in bits 7 and 6 of the second. With makeBinFile an 8-byte
	 * header comes first: four fixed command bytes, then the byte width and the row count, each
	 * low byte first.
	 */
	public static byte[] makeMonoGsvData(byte[] ppixels, int w, int h, int threshold, boolean makeBinFile) {
		int xbig = bytesOfWidth(w);
		int index = 0;

		// Make length for header
		int headerLength = (makeBinFile == true) ? 8 : 0;

		Log.i(TAG, "makeMonoGsvData[" + ppixels.length + "]:" + ((xbig * h) + headerLength));
		byte[] printData = new byte[(xbig * h) + headerLength];

		// Header data
		if (makeBinFile == true) {
			printData[index++]= (byte) 0x1D;
			printData[index++]= (byte) 0x76;
			printData[index++]= (byte) 0x30;
			printData[index++]= (byte) 0x00;			    
			printData[index++]= (byte) (xbig % 256);
			printData[index++]= (byte) (xbig / 256);
			printData[index++]= (byte) (h % 256);
			printData[index++]= (byte) (h / 256);
		}

		int pos = 0;
		int bitCount = 0;

		int height = 0;
		int width = 0;
		int nThreshold = threshold;

		for (height = 0; height < h; height++) {
			bitCount = 0;
			for (width = 0; width < w; width++) {
				pos = (height * w + width) * 4;
				int dotcheck = 0;
				int r = byte2Int(ppixels[pos]);
				int g = byte2Int(ppixels[pos + 1]);
				int b = byte2Int(ppixels[pos + 2]);
				// Percent to 0..255, truncated: 50 gives 127 and 100 gives 255. Unlike getMonoDot,
				// a channel equal to it counts as white.
				int nR = (int)(nThreshold * 255.0 / 100.0);

				// Threshold 0 prints every dot.
				if (nThreshold == 0) {
					dotcheck = 1; // black
				} else if (r >= nR && g >= nR && b >= nR) {
					dotcheck = 0; // white
				} else {
					dotcheck = 1; // black
				}

				// bitCount resets every row, so width % 8 stays in step with the bit position
				// inside the current byte.
				int bit = 7 - (width % 8);
				// The array starts zeroed and each bit is added once, so adding acts as setting
				// the bit.
				printData[index] += (byte)(dotcheck << bit);

				if (bitCount == 7) {
					index++;
					bitCount = 0;
				} else {
					bitCount++;
				}
			}

			// move to the next byte after a partly filled one
			if (bitCount != 0) {
				index++;
			}
		}

		return printData;
	}

	/**
	 * Each extractor moves its 565 field to the top of an 8-bit value and adds half of the lost
	 * range; blue 0x1F gives 248 + 4 = 252.
	 */
	private static int extractBlue(int pixelData565) {
		return ((pixelData565 & 0x001F) << 3) + 4;
	}

	/**
	 * Unsigned view of a byte: -1 becomes 255.
	 */
	static int byte2Int(byte value) {
		return value & 0x000000FF;
	}

	private static int extractGreen(int pixelData565) {
		return ((pixelData565 & 0x07E0) >> 3) + 2;
	}

	private static int extractRed(int pixelData565) {
		return ((pixelData565 & 0xF800) >> 8) + 4;
	}

	/**
	 * b0 is the high byte.
	 */
	private static int word(byte b0, byte b1) {
		return ((b0 & 0xFF) << 8) | (b1 & 0xFF);
	}
}
