/*
 * Accumulates bytes in a growable list of boxed Byte values and hands them out as a byte[] or
 * ByteBuffer. Bytes can be appended from single bytes, arrays, strings, decimal int text or
 * unsigned int arrays. Strings and chars go through getBytes() with the platform default charset,
 * so one char can add more than one byte. All state lives in the bytes list, which reset replaces
 * with a new empty list.
 */
package it.custom.printer.api.android.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for byte arrays
 * Buffer iniziale 0 elementi
 */
public class ByteBuilder
{
	List<Byte> bytes = new ArrayList<Byte>(0);

	public ByteBuilder()
	{
		bytes = new ArrayList<Byte>(0);
	}

	public ByteBuilder(byte[] data)
	{
		bytes = new ArrayList<Byte>(0);
		append(data);
	}

	public void reset()
	{
		bytes = new ArrayList<Byte>(0);
	}

	public void append(byte b)
	{
		bytes.add(b);
	}

	public void appendChar(char c){
		append(new String(new char[] {c}).getBytes());
	}



	public void removeAt(int index)
	{
		bytes.remove(index);
	}

	/**
	 * Inserts data so that its first byte lands at index and later bytes shift right: [A,B] with
	 * insertAt(1,{X,Y}) gives [A,X,Y,B].
	 */
	public void insertAt(int index,byte[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			bytes.add(i+index, data[i]);
		}
	}

	public void appendBuilder(ByteBuilder bb)
	{
		append(bb.toByteArray());
	}

	public void append(Byte b)
	{
		bytes.add(b);
	}

	public void appendString(String s)
	{
		append(s.getBytes());
	}

	public void append(byte[] data)
	{
		if (data == null) return;
		for (int i = 0; i < data.length; i++)
		{
			bytes.add(data[i]);
		}
	}

	/**
	 * length must not exceed data.length, or the loop throws ArrayIndexOutOfBoundsException after
	 * the earlier bytes are already added.
	 */
	public void append(byte[] data, int length)
	{
		if (data == null) return;
		for (int i = 0; i < length; i++)
		{
			bytes.add(data[i]);
		}
	}
	/**
	 * Appends decimal text, not the binary value: appendInt(42) adds the two bytes for '4' and
	 * '2'.
	 */
	public void appendInt(int data)
	{
		append(String.valueOf(data).getBytes());
	}

	/**
	 * Versione per byte in formato 'unsigned'
	 */
	public void appendUnsigned(int[] data)
	{
		if (data == null) return;
		for (int i = 0; i < data.length; i++)
			appendByte(data[i]);
	}

	public void append(Byte[] data)
	{
		if (data == null) return;

		for (int i = 0; i < data.length; i++)
		{
			bytes.add(data[i]);
		}

	}

	public void append(Byte[] data, int length)
	{
		if (data == null) return;
		for (int i = 0; i < length; i++)
		{
			bytes.add(data[i]);
		}
	}

	public byte getByte(int index)
	{
		return bytes.get(index);
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size()];
		for (int i = 0; i < bytes.size(); i++)
		{
			ret[i] = bytes.get(i);
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		// Absolute put leaves the position at 0, so the returned buffer can be read from the start
		// without flip().
		ByteBuffer ret = ByteBuffer.allocate(size());

		for (int i = 0; i < bytes.size(); i++)
		{
			ret.put(i, bytes.get(i));
		}
		return ret;
	}

	/**
	 * Throws IndexOutOfBoundsException when empty, and removing from the front shifts every
	 * remaining element.
	 */
	public byte takeFirst()
	{
		byte element = bytes.get(0);
		bytes.remove(0);
		return element;
	}

	/**
	 * Maps 0..255 to a signed byte: 200 becomes 200-256 = -56, bit pattern 0xC8. Values above 255
	 * are dropped with no error, and -1 casts straight to 0xFF.
	 */
	public void appendByte(int abyte)
	{
		if (abyte > 255)
			return;
		else if (abyte >= 128)
			append((byte) (abyte - 256));
		else
			append((byte) abyte);
	}

	public int size()
	{
		return bytes.size();
	}

	/**
	 * The width in bytes of the one packed raster row this builder holds.
	 */
	public int getByteWidth()
	{
		return size();
	}


}
