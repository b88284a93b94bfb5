package com.mirorix.android.ane;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Plays the printer on a Robolectric Bluetooth socket: keeps what arrives, and answers each
 * query it is given with its reply.
 */
public class BluetoothPrinter extends Thread {

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final BluetoothSocket socket;
	private final byte[][] answers;
	private int answered;

	/** answers: query, reply, query, reply, ... */
	public BluetoothPrinter(BluetoothSocket socket, byte[]... answers) {
		this.socket = socket;
		this.answers = answers;
		// Daemon, so a thread blocked in read does not keep the JVM alive.
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			// The sink holds what the code under test wrote; the feeder is what it reads back.
			InputStream in = shadowOf(socket).getOutputStreamSink();
			OutputStream out = shadowOf(socket).getInputStreamFeeder();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 once the socket is closed, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				byte[] reply = null;
				synchronized (this) {
					received.write(buffer, 0, n);
					for (int i = 0; i < answers.length; i += 2) {
						// Searching from answered answers each query only once. If several pairs
						// match in one read, the last in the list wins.
						int at = indexOf(received.toByteArray(), answers[i], answered);
						if (at >= 0) {
							answered = at + answers[i].length;
							reply = answers[i + 1];
						}
					}
				}
				if (reply != null) {
					// Written outside the lock, so bytes() is not held up while the reply goes
					// out.
					out.write(reply);
					out.flush();
				}
			}
		} catch (Exception e) {
			// the socket closed
		}
	}

	public synchronized byte[] bytes() {
		return received.toByteArray();
	}

	/** Waits up to twenty seconds for the pattern to arrive, and returns all that arrived. */
	public byte[] await(byte[] pattern) throws InterruptedException {
		// 400 tries of 50 ms make twenty seconds. On timeout it returns without the pattern.
		for (int i = 0; i < 400 && indexOf(bytes(), pattern, 0) < 0; i++)
			Thread.sleep(50);
		return bytes();
	}

	public static int indexOf(byte[] data, byte[] pattern, int from) {
		// A pattern longer than data gives -1; an empty pattern matches at from.
		for (int i = from; i <= data.length - pattern.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern))
				return i;
		return -1;
	}

	/** A SystemClock whose sleep takes real time, for code that waits on other threads. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
