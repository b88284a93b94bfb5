/*
 * Parses a card-data buffer into an ID and a list of byte pairs and keeps its own copy of the raw
 * bytes. Byte 0 is the ID, bytes 1 and 2 are a little-endian byte count, and the bytes after that
 * are read two at a time into CardDataPoint objects.
 */
package it.custom.printer.api.android;

import it.custom.printer.api.android.util.ByteUtils;

public class ScannerCardData 
{
	public int iCardID = 0;
	public CardDataPoint[] cPoints = null;
	public byte[] bOriginalBuffer = null;
	
	public ScannerCardData(byte[] _iCardData) throws CustomException
	{
		if (_iCardData==null)
		{
			throw new CustomException(2L,"Card Data Null");
		}
		
		if (_iCardData.length < 3)
		{
			throw new CustomException(2L,"Card Data Too Short");
		}
		
		bOriginalBuffer = new byte[_iCardData.length];
		
		System.arraycopy (_iCardData, 0, bOriginalBuffer, 0, _iCardData.length);
		
		iCardID = ByteUtils.unsigned(_iCardData[0]);
		
		// The byte count is halved, so an odd count drops its last byte; for example, count bytes
		// 06 00 give 3 points.
		int iNumPoints = (ByteUtils.unsigned(_iCardData[1]) | ByteUtils.unsigned(_iCardData[2])<<8) / 2;
		
		// Point i reads indices 3+2i and 4+2i, so n points need a length of at least 2n+3; a
		// 9-byte buffer with count 6 passes because 3 ≤ (9−3)/2.
		if (iNumPoints > (_iCardData.length - 3) / 2)
		{
			throw new CustomException(2L,"Card Data Too Short");
		}
		
		cPoints = new CardDataPoint[iNumPoints];
		
		for (int i = 0; i<iNumPoints; i++)
		{
			int _off = i << 1;
			byte _temp1 = _iCardData[3+_off];
			byte _temp2 = _iCardData[4+_off];
			CardDataPoint cEl = new CardDataPoint(ByteUtils.unsigned(_temp1),ByteUtils.unsigned(_temp2));
			cPoints[i] = cEl; 
		}
	}
	
	/**
	 * An inner class, not a static one, so each point is created through an enclosing
	 * ScannerCardData; A and B hold unsigned bytes from 0 to 255.
	 */
	public class CardDataPoint
	{
		public int A = 0;
		public int B = 0;
		
		public CardDataPoint(int p1, int p2)
		{
			A = p1;
			B = p2;
		}
    }
}
