package it.custom.printer.api.android.util;

/**
 * Conversions between the int command tables, bytes and the values read back from the printer.
 */
public class ByteUtils
{

	/** The command bytes, followed by any parameter bytes. */
	public static byte[] toBytes(int[] command, int... parameters)
	{
		byte[] bytes = new byte[command.length + parameters.length];
		for (int i = 0; i < command.length; i++) bytes[i] = (byte) command[i];
		// Only the low 8 bits of each parameter are kept: 300 becomes 44.
		for (int i = 0; i < parameters.length; i++) bytes[command.length + i] = (byte) parameters[i];
		return bytes;
	}

	public static byte[] toByteArray(int[] command)
	{
		return toBytes(command);
	}

	public static byte toByte(int value)
	{
		return (byte) value;
	}

	public static int toUnsigned(byte value)
	{
		return value & 0xFF;
	}

	public static int unsigned(byte value)
	{
		return toUnsigned(value);
	}

	public static int toInt(byte value)
	{
		return toUnsigned(value);
	}

	/** Big-endian, as the printer sends multi-byte values (high byte first). */
	public static int toInt(byte[] bytes)
	{
		// More than four bytes keep only the last four: {1, 0, 0, 0, 2} gives 2.
		return (int) toStatusValue(bytes);
	}

	/** The status bytes as one value, the first byte highest. */
	public static long toStatusValue(byte[] bytes)
	{
		long value = 0;
		// Example: {0x12, 0x34} gives 0x1234 (4660). An empty array gives 0, and more than eight
		// bytes shift out the first ones.
		for (byte b : bytes) value = (value << 8) | toUnsigned(b);
		return value;
	}

	public static long toScannerStatusValue(byte[] bytes)
	{
		return toStatusValue(bytes);
	}

	public static String formatByte(byte value)
	{
		return String.format("%02X", toUnsigned(value));
	}

	public static String formatLong(long value)
	{
		return String.format("%08X", value);
	}

	public static String toHex(byte value)
	{
		// Pads to four digits, so 0xFF gives "00FF", where formatByte gives "FF".
		return toHex(toUnsigned(value));
	}

	public static String toHex(int value)
	{
		return String.format("%04X", value);
	}

	public static String toText(byte[] buffer, int length)
	{
		// Decodes with the platform's default charset.
		return new String(buffer, 0, length);
	}
}
