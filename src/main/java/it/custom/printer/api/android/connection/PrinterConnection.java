package it.custom.printer.api.android.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import it.custom.printer.api.android.CustomException;

import java.util.ArrayList;

/**
 * A link to a printer. Each kind of connection opens its link with its own connect form; its
 * reader thread fills receiveBuffer, which the reads here take from, and its keep-alive thread
 * sends a byte after 20 seconds without activity.
 */
public abstract class PrinterConnection {

	/** 0 = sleeping, 1 = connected, 2 = disconnected (the worker threads end). */
	volatile int state = 0;
	/**
	 * isClosed treats the link as closed while this is false, whatever state holds.
	 */
	volatile boolean connected = false;
	String connectionInfo = "";
	Thread readerThread = null;
	Thread keepAliveThread = null;
	/**
	 * Volatile so the keep-alive thread sees activity recorded on other threads when it times its
	 * 20 seconds.
	 */
	volatile long lastActivityTime = System.currentTimeMillis();
	final ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	/** Read and write timeouts in ms. */
	public int readTimeout = 1000;
	/**
	 * The reads here use only readTimeout.
	 */
	public int writeTimeout = 1000;

	/**
	 * Each connect form throws code 2 unless the connection kind overrides it.
	 */
	public int connect(BluetoothDevice device) throws CustomException {
		throw new CustomException(2L, "Param value not supported");
	}

	public int connect(String portName) throws CustomException {
		throw new CustomException(2L, "Param value not supported");
	}

	public int connect(String ip, int port) throws CustomException {
		throw new CustomException(2L, "Param value not supported");
	}

	public int connect(int interfaceClass, UsbDevice device, Context context) throws CustomException {
		throw new CustomException(2L, "Param value not supported");
	}

	public abstract void disconnect() throws CustomException;

	public abstract int getPrinterId() throws CustomException;

	public void close() throws CustomException {
		disconnect();
	}

	public boolean isClosed() {
		return !connected || state == 2;
	}

	public void checkConnection() throws CustomException {
		if (isClosed()) {
			throw new CustomException(3L);
		}
	}

	/** Readies the device before a transfer; nothing to do unless the connection needs it. */
	public void prepareDevice() throws CustomException {
	}

	/** Each connection writes through one of the two names and overrides it. */
	public void write(byte[] buf) throws CustomException {
		// A subclass must override write or writeBytes. With neither, the two call each other
		// until the stack overflows.
		writeBytes(buf);
	}

	public void writeBytes(byte[] buf) throws CustomException {
		write(buf);
	}

	/** Writes the command and returns up to readSize bytes of the reply, or null when none came. */
	public byte[] read(byte[] writeBuf, int readSize) throws CustomException {
		// As with write, one of read and readBytes must be overridden.
		return readBytes(writeBuf, readSize);
	}

	public byte[] readBytes(byte[] writeBuf, int readSize) throws CustomException {
		return read(writeBuf, readSize);
	}

	/** Writes the command and returns a reply of exactly length bytes, or null. */
	public byte[] writeAndRead(byte[] data, int length) throws CustomException {
		// Cleared first so bytes left from an earlier exchange are not taken as this reply.
		clearReadBuffer();
		write(data);
		byte[] reply = read(length);
		// read(length) waits up to readTimeout for all length bytes. A shorter reply, including
		// none, gives null.
		return reply.length == length ? reply : null;
	}

	/** What has arrived, waiting up to readTimeout for the first byte; empty when nothing came. */
	public byte[] read() throws CustomException {
		// No size limit: everything buffered once the first byte is there is taken at once.
		return take(Integer.MAX_VALUE, 0);
	}

	/** Up to readSize bytes, waiting up to readTimeout for all of them. */
	public byte[] read(int readSize) throws CustomException {
		return take(readSize, readTimeout);
	}

	public byte[] readBytes(int readSize) throws CustomException {
		return read(readSize);
	}

	/** A reply into buffer: waits up to readTimeout for it, then until the line is quiet for 50 ms. */
	public int read(byte[] buffer) throws CustomException {
		// If nothing arrives, this returns 0 after readTimeout without entering the loop. A
		// zero-length buffer also waits before returning 0.
		byte[] reply = take(buffer.length, 0);
		// Ends when a 50 ms pause brings no byte or the buffer is full, so bursts 30 ms apart join
		// into one reply.
		for (byte[] more = reply; more.length > 0 && reply.length < buffer.length; ) {
			sleep(50);
			// -1 takes only what is already there; the pause above did the waiting.
			more = take(buffer.length - reply.length, -1);
			byte[] joined = new byte[reply.length + more.length];
			System.arraycopy(reply, 0, joined, 0, reply.length);
			System.arraycopy(more, 0, joined, reply.length, more.length);
			reply = joined;
		}
		System.arraycopy(reply, 0, buffer, 0, reply.length);
		return reply.length;
	}

	/**
	 * Takes up to max bytes from receiveBuffer. wait > 0: until max bytes came or wait ms passed;
	 * 0: until the first byte came or readTimeout passed; -1: no waiting.
	 */
	private byte[] take(int max, int wait) {
		// wait 0 uses readTimeout. A negative wait becomes 0, so end is now and the loop never
		// runs.
		long end = System.currentTimeMillis() + (wait == 0 ? readTimeout : Math.max(wait, 0));
		// A positive wait holds out for all max bytes; otherwise one byte ends it. A timeout
		// returns whatever is there, possibly nothing.
		while (System.currentTimeMillis() < end && getBytesAvailable() < (wait > 0 ? max : 1)) {
			sleep(5);
		}
		// Same lock as clearReadBuffer and getBytesAvailable, so size and removal agree.
		synchronized (receiveBuffer) {
			int n = Math.min(max, receiveBuffer.size());
			byte[] bytes = new byte[n];
			for (int i = 0; i < n; i++) {
				bytes[i] = receiveBuffer.remove(0);
			}
			return bytes;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The restored flag makes later sleeps throw at once, so the wait loops spin until
			// their deadline instead of pausing.
			Thread.currentThread().interrupt();
		}
	}

	public void clearReadBuffer() {
		synchronized (receiveBuffer) {
			receiveBuffer.clear();
		}
	}

	public int getBytesAvailable() {
		synchronized (receiveBuffer) {
			return receiveBuffer.size();
		}
	}

	public String getInfo() {
		return connectionInfo;
	}

	/** One of CustomPrinter's COMMTYPE values. */
	public int getCommPortType() {
		return getConnectionType();
	}

	/** Each connection gives its type through one of the two names and overrides it. */
	public int getConnectionType() {
		// As with write, one of the two must be overridden; the same holds for getPrinterIdAlt and
		// getPrinterIdExtended.
		return getTransportType();
	}

	public int getTransportType() {
		return getConnectionType();
	}

	/** The printer id asked with the extended query; each connection overrides one of the names. */
	public int getPrinterIdAlt() throws CustomException {
		return getPrinterIdExtended();
	}

	public int getPrinterIdExtended() throws CustomException {
		return getPrinterIdAlt();
	}
}
