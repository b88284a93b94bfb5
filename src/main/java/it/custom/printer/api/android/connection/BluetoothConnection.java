/*
 * Talks to a printer over a Bluetooth RFCOMM socket, using the inherited state, buffer and thread
 * fields. The constructor starts a reader thread that moves incoming bytes into receiveBuffer. It
 * also starts a keep-alive thread that sends CAN after 20 s without a write. connect sets state 1
 * once the streams exist and disconnect sets state 2. Both threads, started only in the
 * constructor, end once they see state 2.
 */
package it.custom.printer.api.android.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Printer connection over a Bluetooth RFCOMM socket (Serial Port Profile); like the Ethernet and
 * serial connections, a reader thread and a keep-alive thread start with the object.
 */
public class BluetoothConnection extends PrinterConnection {

	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final String lock = "lock";
	BluetoothSocket socket = null;
	InputStream inStream = null;
	OutputStream outStream = null;

	/** The paired devices, or null when Bluetooth is missing or off. */
	public static BluetoothDevice[] listDevices() throws CustomException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return null;
		}
		// With nothing paired, the result is an empty array, not null.
		return adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
	}

	public BluetoothConnection() {
		connected = false;
		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] b = new byte[1024];
				// Polls available() so that closing the socket ends it without a blocked read.
				while (state != 2) {
					int readed = 0;
					try {
						// Reads only bytes already available, so the read does not block and a
						// closed socket cannot hang the thread; in state 0 nothing is read.
						if (state != 0 && inStream != null && inStream.available() > 0) {
							readed = inStream.read(b, 0, Math.min(b.length, inStream.available()));
						} else {
							Thread.sleep(5);
						}
					} catch (Exception e) {
						// Any failure, including the socket closing under the thread, drops that
						// pass; the loop goes on until state 2.
						readed = 0;
					}
					synchronized (receiveBuffer) {
						for (int i = 0; i < readed; i++) {
							receiveBuffer.add(b[i]);
						}
					}
				}
			}
		});
		readerThread.start();
		keepAliveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				lastActivityTime = System.currentTimeMillis();
				while (state != 2) {
					try {
						Thread.sleep(state == 1 ? 1000 : 100);
					} catch (Exception e) {
					}
					// Outside state 1 the clock keeps resetting, so time before connect never
					// counts. The check runs about once a second, so CAN goes out 20 to 21 s after
					// the last write.
					if (state != 1) {
						lastActivityTime = System.currentTimeMillis();
					} else if (lastActivityTime + 20000 < System.currentTimeMillis()) {
						try {
							// A failed keep-alive write is ignored; the clock still resets, so the
							// next attempt comes 20 s later.
							write(ByteUtils.toBytes(PrinterCommands.CAN));
						} catch (Exception e) {
						}
						lastActivityTime = System.currentTimeMillis();
					}
				}
			}
		});
		keepAliveThread.start();
	}

	/**
	 * Opens the socket, then asks the printer's id: -1 when it does not answer. Any failure
	 * disconnects and throws code 3.
	 */
	@Override
	public int connect(BluetoothDevice device) throws CustomException {
		Logger.log("Start Connect...");
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();
			connected = true;
			connectionInfo = "BT:" + device.getAddress();
			// Set only after both streams exist, which arms the reader and the keep-alive.
			state = 1;
			return getPrinterId();
		} catch (Exception e) {
			Logger.logError("BTConnect Error " + e.getMessage());
			// Any failure, including code 4 from getPrinterId, ends as code 3. disconnect also
			// sets state 2, which stops this object's threads.
			disconnect();
			throw new CustomException(3L, "Connection Error");
		}
	}

	@Override
	public synchronized void write(byte[] buf) throws CustomException {
		try {
			// Stamped before writing so the keep-alive cannot fire during a long write. Writing
			// before connect fails on the null stream and throws code 3.
			lastActivityTime = System.currentTimeMillis();
			outStream.write(buf);
			outStream.flush();
		} catch (Exception e) {
			throw new CustomException(3L, "Connection Error");
		}
	}

	@Override
	public byte[] read(byte[] writeBuf, int readSize) throws CustomException {
		// The range is checked before the connection check and before anything is written.
		if (readSize <= 0 || readSize > 1024) {
			throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
		}
		checkConnection();
		write(writeBuf);
		byte[] buf = read(readSize);
		return buf.length != 0 ? buf : null;
	}

	@Override
	public void disconnect() throws CustomException {
		// State 2 is set first so the threads stop even if closing fails; repeat calls only log
		// again.
		state = 2;
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		socket = null;
		inStream = null;
		outStream = null;
		Logger.log("Connection closed");
	}

	@Override
	public int getConnectionType() {
		return 0;
	}

	/**
	 * The model query answers one byte; 0xFF sends it on to the two-byte query, high byte first.
	 */
	@Override
	public int getPrinterId() throws CustomException {
		byte[] b = new byte[1024];
		checkConnection();
		// Held across the request and its answer so that two id queries cannot read each other's
		// bytes.
		synchronized (lock) {
			int nread;
			try {
				write(ByteUtils.toBytes(PrinterCommands.PROBE_EPOS_TAG));
				write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_MODEL));
				nread = read(b);
				// A single 0xFF byte sends the query on to its second step. An answer of 0x01,
				// 0x04 gives 260, and any count other than 2 gives -1.
				if (nread == 1 && ByteUtils.toUnsigned(b[0]) == 255) {
					write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_FF));
					if (read(b) != 2) {
						return -1;
					}
					return (ByteUtils.toUnsigned(b[0]) << 8) | ByteUtils.toUnsigned(b[1]);
				}
			} catch (Exception e) {
				// Failures after checkConnection, including code 3 from write, become code 4.
				Logger.logError("getPrinterId Error " + e.getMessage());
				throw new CustomException(4L);
			}
			// A one-byte answer is the id, so 0x2A gives 42; no answer, or several bytes, gives
			// -1.
			return nread == 1 ? ByteUtils.toUnsigned(b[0]) : -1;
		}
	}
}
