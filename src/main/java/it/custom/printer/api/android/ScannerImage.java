/*
 * Pairs a scanned bitmap with values read from a header buffer. Width and height come from the
 * bitmap, bits per pixel and colour count from bytes 28 and 29, and the skew angle from bytes 6
 * and 7. The no-argument constructor leaves every field at zero or null.
 */
package it.custom.printer.api.android;

import android.graphics.Bitmap;

import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

public class ScannerImage 
{
	public int ImageWidth = 0;
	public int ImageHeight = 0;
	public Bitmap Image = null;
	public int ImageBitsPerPixel = 0;
	public int ImageNumColors = 0;
	public float ImageInclination = 0;
	
	public ScannerImage()
	{
		
	}

	public ScannerImage(Bitmap _Image, byte[] bHDRBuf) throws CustomException
	{
		if (_Image==null)
		{
			throw new CustomException(2L,"Image file Null");
		}
		
		// The header must reach index 29, the last byte read below.
		if (bHDRBuf==null || bHDRBuf.length < 30)
		{
			throw new CustomException(2L,"Image header Too Short");
		}
		
		// Mutable copy, so later changes to the caller's bitmap do not reach this one.
		Image = _Image.copy(_Image.getConfig(), true);
		ImageWidth = Image.getWidth();
		Logger.debug("ImageWidth :" + ImageWidth);
		ImageHeight = Image.getHeight();
		Logger.debug("ImageHeight :" + ImageHeight);
		ImageBitsPerPixel = bHDRBuf[28] | (bHDRBuf[29]) << 8;
		Logger.debug("ImageBitsPerPixel :" + ImageBitsPerPixel);
		// For example, 8 bits per pixel gives 256 colours and 1 gives 2.
		ImageNumColors = 1 << ImageBitsPerPixel;
		Logger.debug("ImageNumColors :" + ImageNumColors);
		// Bytes 6 and 7 form a little-endian signed 16-bit value, and atan2 against 1024 turns it
		// into radians: 1024 gives about 0.785 (45°) and 0xFC00 (−1024) gives about −0.785.
		short v =(short)(((ByteUtils.unsigned(bHDRBuf[7])) << 8)|((ByteUtils.unsigned(bHDRBuf[6]))));
		ImageInclination = (float) Math.atan2((float) v, (float) 1024);
		Logger.debug("ImageInclination :" + ImageInclination);
	}
}
