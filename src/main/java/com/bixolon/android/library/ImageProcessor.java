/*
 * Turns an image file into run-length-encoded 1-bit raster data for a printer. printImage decodes
 * the file as RGB_565 and scales it to a width no greater than the printer's dot limit. It then
 * packs each row into bytes through a 3x3 ordered pattern that blanks more dots as brightness
 * rises. runLengthEncoding splits the rows into bands of up to 246, wraps each band in a fixed
 * 12-byte header and 5-byte trailer, and compresses runs of 0x00 and 0xFF bytes;
 * runLengthBufferSize sizes its output and getCodeCount measures each run.
 */
package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.nio.ByteBuffer;

public class ImageProcessor
{
	/**
	 * Counts consecutive bytes equal to code, starting at idx and stopping
	 * before length, up to a maximum of 255.
	 */
	static int getCodeCount(byte[] inRleBuffer, byte code, int idx, int length)
	{
		int count = 0;

		// The byte at idx is matched first, so a caller that found code there gets at least 1.
		// Runs are capped at 255 to fit in one count byte, so 300 zero bytes become counts of 255
		// and then 45.
		for (int inIdx = 0, compare = -1; (inIdx + idx) < length; inIdx++)
		{
			compare = inRleBuffer[idx + inIdx];
			if (compare != code)
				break;

			if (++count == 255)
				break;
		}

		return count;
	}

	/**
	 * Room for what runLengthEncoding writes: at most two bytes for each data byte, and 17 for
	 * each band of 246 rows.
	 */
	static int runLengthBufferSize(int dataLength, int nHeight)
	{
		// Example: 100 data bytes over 300 rows give 200 + (1 + 1) * 17 = 234, and 300 rows need
		// two bands.
		return dataLength * 2 + (nHeight / 246 + 1) * 17;
	}

	/**
	 * Returns the number of bytes written to outRleBuffer. The input must hold nWidthBytes *
	 * nHeight bytes row after row; the full-band and last-band branches differ only in the row
	 * count they write and consume.
	 */
	static int runLengthEncoding(byte[] inRleBuffer, int nWidthBytes, int nHeight, byte[] outRleBuffer)
	{
		int maxLineNum = 246;

		int encodeBufIdx = 0;
		int inBufMax = 0;

		int outBufIdx = 0;
		int idx = 0;

		int inBufIdx = 0;

		// Each pass emits one band: 246 rows while more than 246 remain, then the rest.
		while (nHeight > 0)
		{
			if (nHeight > maxLineNum)
			{
				outRleBuffer[outBufIdx++] = 8;
				outRleBuffer[outBufIdx++] = 0x43;
				outRleBuffer[outBufIdx++] = 0x52;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;

				// Band width in dots and row count follow as little-endian 16-bit values; for
				// example, 64 bytes per row gives 512 dots, written as 0x00 0x02.
				outRleBuffer[outBufIdx++] = (byte) ((nWidthBytes * 8) % 256);
				outRleBuffer[outBufIdx++] = (byte) ((nWidthBytes * 8) / 256);
				outRleBuffer[outBufIdx++] = (byte) (maxLineNum % 256);
				outRleBuffer[outBufIdx++] = (byte) (maxLineNum / 256);

				inBufMax = nWidthBytes * maxLineNum;
				inBufIdx = 0;

				// encodeBufIdx marks the end of this band in the input, so getCodeCount never lets
				// a run cross into the next band.
				encodeBufIdx += inBufMax;

				int compareLimitCnt = inBufMax;
				byte compareByte = -1;

				while (inBufIdx < compareLimitCnt)
				{
					compareByte = inRleBuffer[idx + inBufIdx];

					// A 0x00 or 0xFF byte is sent as itself followed by a run count, and any other
					// byte goes out literally; for example, 00 00 00 7E becomes 00 03 7E.
					if (compareByte == (byte) 0x00)
					{
						outRleBuffer[outBufIdx++] = 0;
						int count = getCodeCount(inRleBuffer, (byte) 0x00, idx + inBufIdx, encodeBufIdx);

						outRleBuffer[outBufIdx++] = (byte) (count);
						// Skips the rest of the run; the increment below then moves past its last
						// byte.
						inBufIdx += count - 1;
					}
					else if ((((short) compareByte) & 255) == 0xFF)
					{
						outRleBuffer[outBufIdx++] = (byte) (0xFF);
						int count = getCodeCount(inRleBuffer, (byte) 0xFF, idx + inBufIdx, encodeBufIdx);

						outRleBuffer[outBufIdx++] = (byte) (count);
						inBufIdx += count - 1;
					}
					else
					{
						outRleBuffer[outBufIdx++] = compareByte;
					}

					inBufIdx++;
				}

				// Runs stop at the band end, so this advances idx by exactly one band of input.
				idx += inBufIdx;
				
				// A fixed 5-byte trailer closes the band; together with the 12-byte header it
				// makes the 17 bytes per band counted in runLengthBufferSize.
				outRleBuffer[outBufIdx++] = 8;
				outRleBuffer[outBufIdx++] = 0x43;
				outRleBuffer[outBufIdx++] = 0x52;
				outRleBuffer[outBufIdx++] = (byte)(0xFF);
				outRleBuffer[outBufIdx++] = 0;

				nHeight -= maxLineNum;

				// outBufIdx 까지가 크기
			}
			else
			{
				// Last band, with the same layout and the remaining row count; for example, 300
				// rows end with a band of 54.
				outRleBuffer[outBufIdx++] = 8;
				outRleBuffer[outBufIdx++] = 0x43;
				outRleBuffer[outBufIdx++] = 0x52;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;
				outRleBuffer[outBufIdx++] = 0x00;

				outRleBuffer[outBufIdx++] = (byte) ((nWidthBytes * 8) % 256);
				outRleBuffer[outBufIdx++] = (byte) ((nWidthBytes * 8) / 256);
				outRleBuffer[outBufIdx++] = (byte) (nHeight % 256);
				outRleBuffer[outBufIdx++] = (byte) (nHeight / 256);

				inBufMax = nWidthBytes * nHeight;
				inBufIdx = 0;

				encodeBufIdx += inBufMax;

				int compareLimitCnt = inBufMax;
				byte compareByte = -1;

				while (inBufIdx < compareLimitCnt)
				{
					compareByte = inRleBuffer[idx + inBufIdx];

					if (compareByte == (byte) 0x00)
					{
						int count = getCodeCount(inRleBuffer, (byte) 0x00, idx + inBufIdx, encodeBufIdx);

						outRleBuffer[outBufIdx++] = 0;
						outRleBuffer[outBufIdx++] = (byte) (count);
						inBufIdx += count - 1;
					}
					else if ((((short) compareByte) & 255) == 0xFF)
					{
						int count = getCodeCount(inRleBuffer, (byte) 0xFF, idx + inBufIdx, encodeBufIdx);

						outRleBuffer[outBufIdx++] = (byte) (0xFF);
						outRleBuffer[outBufIdx++] = (byte) (count);
						inBufIdx += count - 1;
					}
					else
					{
						outRleBuffer[outBufIdx++] = compareByte;
					}

					inBufIdx++;
				}

				idx += inBufIdx;
				
				outRleBuffer[outBufIdx++] = 8;
				outRleBuffer[outBufIdx++] = 0x43;
				outRleBuffer[outBufIdx++] = 0x52;
				outRleBuffer[outBufIdx++] = (byte)0xFF;
				outRleBuffer[outBufIdx++] = 0;
				nHeight = 0;
			}
		}

		return outBufIdx;
	}

 	/**
 	 * Returns the encoded bytes, or null when the file cannot be decoded. width is a dot count,
 	 * with -1 for the printer maximum and -2 for the image's own width. n100 equal to 3120 raises
 	 * that maximum from 512 to 576 dots, and brightness is used in steps of ten.
 	 */
 	public byte[] printImage(String fileStr, int width, int paddingX, int brightness, int n100)
 	{

 		TextLog.log.write("ProcessImage.printImage(" + fileStr + ", " + width + ", " + paddingX + ", " + brightness + ")");

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Bitmap mBitmap = BitmapFactory.decodeFile(fileStr, opts);
		
		if (mBitmap == null)
		{
			TextLog.log.write(BxlService.TAG, fileStr + " does not exist");
			return null;
		}

    int h = mBitmap.getHeight();
    int w = mBitmap.getWidth();

    // Maximum printable width in dots
    int maxWidth;
    if(n100==3120)
    	maxWidth = 576;
    else
    	maxWidth = 512;

    // 폭이 -1(Default, 값 지정안됨) 일 경우에는 그냥 프린터 스펙에 따라서 설정.
    //                      -2(원본사용)         원본 그대로
    if(width == -1)
    {
    	width = maxWidth;
    }
    else if(width == -2)
    {
    	width = w;
    }
    
    // A width equal to the source width is kept unless it is too wide; otherwise the height scales
    // with the width. Example: a 1000 x 500 image with width -1 and a 512 limit becomes 512 x 256.
    if(w==width)
    {
    	if(width>maxWidth)
    	{
        h = h*maxWidth/width;
        w = maxWidth;
    	}
	  }
	  else
	  {
			if(width<=maxWidth)
			{
				h = h*width/w;
				w = width;
			}
			else
			{
				h = h*maxWidth/w;
				w = maxWidth;
			}
	  }
		
  	Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
  	// At the same size the scaled bitmap is mBitmap itself, which is still needed.
  	if (scaledBitmap != mBitmap)
  		mBitmap.recycle();

    // RGB_565 takes two bytes per pixel.
    ByteBuffer pixels = ByteBuffer.allocate(w * h * 2);
    scaledBitmap.copyPixelsToBuffer(pixels);
    scaledBitmap.recycle();

		// bytes per row, rounded up
		int nWidthBytes = w >> 3;
		// Example: w = 10 gives 2 bytes per row, with the last six bits left zero.
		if (w % 8 != 0)
			nWidthBytes++;
		
		byte[] imageData = new byte[nWidthBytes * h];
		
		int bit = 0;
		int raw = 0;
		int bitCount = 0;
		int colorPointer = 0;

		// Dithering threshold 0 ~ 9
		int level = brightness / 10;
		// Example: brightness 35 gives level 3, so the three positions holding 1, 2 and 3 in
		// pGamma are always blank. A brightness of 90 or more blanks every dot, and 0 to 9 blanks
		// none.
		if (level > 9)
			level = 9;
		else if (level < 0)
			level = 0;

		// 3x3 ordered dithering pattern
		byte[] pGamma = { 1, 5, 8, 7, 9, 3, 4, 2, 6 };

		long startTime = SystemClock.currentThreadTimeMillis();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The offset of pixel (x, y) is (y * w + x) * 2; the two bytes are combined with
				// the first byte high, then split into 5-bit red, 6-bit green and 5-bit blue.
				pixels.position(x * 2 + w * y * 2);

				raw = ((pixels.get() & 0xff) << 8) + (pixels.get() & 0xff);
				int red = (raw & 63488) >> 11;
				int green = (raw & 2016) >> 5;
				int blue = raw & 31;

				colorPointer = x % 3 + (y % 3) * 3;
				// Any dot the pattern does not blank prints unless the pixel is pure white, so
				// every non-white colour prints black.
				if (pGamma[colorPointer] <= level) {
					bit = 0;
				} else if (red == 31 && green == 63 && blue == 31) {
					// white pixel
					bit = 0;
				} else {
					bit = 1;
				}

				// The leftmost pixel of each group of eight goes into bit 7.
				bit = bit << (7 - (x % 8));

				// imageData starts zeroed and each bit is added once, so += acts as OR.
				imageData[bitCount] += bit;

				// next byte after every 8 pixels
				if (x % 8 == 7)
					bitCount++;
			}

			// Skips the partly filled last byte so that each row starts on a byte boundary; for
			// example, with w = 10 this moves from byte 1 to byte 2.
			if (w % 8 != 0)
				bitCount++;
		}
		TextLog.log.write("spent on monochrome data: " + (SystemClock.currentThreadTimeMillis() - startTime));

		/**
		 * Run-Length Data Generation
		 */

		byte[] sendData = new byte[runLengthBufferSize(imageData.length, h)];
		byte[] sendImageData;
		long encodeStartTime = SystemClock.currentThreadTimeMillis();
		int length = runLengthEncoding(imageData, nWidthBytes, h, sendData);
		TextLog.log.write("spent on run length encoding: "
				+ (SystemClock.currentThreadTimeMillis() - encodeStartTime));

		// Copies only the used prefix, since sendData is sized for the worst case.
		sendImageData = new byte[length];
		for (int i = 0; i < length; i++) {
			sendImageData[i] = sendData[i];
		}

		return sendImageData;
	}
}
