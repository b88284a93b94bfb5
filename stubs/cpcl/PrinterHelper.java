// Stand-in for the MT31 printer's CPCL SDK (outside code, not served by any registry): CPCL over
// a Bluetooth RFCOMM socket, with only what PrintFunction calls.
package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class PrinterHelper {

	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothSocket socket;
	private static OutputStream out;

	/** 0 when the port is open, -1 when it could not be. */
	public static int PortOpenBT(String mac) {
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			out = socket.getOutputStream();
			return 0;
		} catch (IOException | RuntimeException e) {
			PortClose();
			return -1;
		}
	}

	public static void PortClose() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		socket = null;
		out = null;
	}

	/** Starts a label: "! offset hRes vRes height qty". */
	public static void printAreaSize(String offset, String hRes, String vRes, String height, String qty) throws IOException {
		send("! " + offset + " " + hRes + " " + vRes + " " + height + " " + qty + "\r\n");
	}

	/** The bitmap at x, y as expanded graphics (EG, hex, dark pixels 1). */
	public static void Expanded(String x, String y, Bitmap bitmap, int type) throws IOException {
		int rowBytes = (bitmap.getWidth() + 7) / 8;
		StringBuilder command = new StringBuilder("EG " + rowBytes + " " + bitmap.getHeight() + " " + x + " " + y + " ");
		for (int row = 0; row < bitmap.getHeight(); row++) {
			for (int b = 0; b < rowBytes; b++) {
				int value = 0;
				for (int bit = 0; bit < 8 && b * 8 + bit < bitmap.getWidth(); bit++) {
					int pixel = bitmap.getPixel(b * 8 + bit, row);
					if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) {
						value |= 0x80 >> bit;
					}
				}
				command.append(String.format("%02X", value));
			}
		}
		send(command.append("\r\n").toString());
	}

	public static void Print() throws IOException {
		send("PRINT\r\n");
	}

	private static void send(String command) throws IOException {
		if (out == null) {
			throw new IOException("Port is not open");
		}
		out.write(command.getBytes());
		out.flush();
	}
}
