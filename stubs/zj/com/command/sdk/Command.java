// Stand-in for the ESC/POS command SDK (outside code, not served by any registry): the commands
// PrintFunction sends.
package zj.com.command.sdk;

public class Command {

	/** ESC @: initialize the printer. */
	public static byte[] ESC_Init = new byte[] { 0x1B, 0x40 };

	/** Line feed. */
	public static byte[] LF = new byte[] { 0x0A };
}
