// Stand-in for the Zebra SDK: what the TCP and Bluetooth connections share, writing to the
// output stream that open() gets.
package com.zebra.sdk.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

abstract class StreamConnection implements Connection {

	private Closeable link;
	private OutputStream out;

	/** Opens the link and returns its output stream. */
	abstract OutputStream connect(Closeable[] link) throws IOException;

	@Override
	public void open() throws ConnectionException {
		try {
			Closeable[] opened = new Closeable[1];
			out = connect(opened);
			link = opened[0];
		} catch (IOException e) {
			throw new ConnectionException("Could not open connection", e);
		}
	}

	@Override
	public void close() throws ConnectionException {
		try {
			if (link != null) {
				link.close();
			}
		} catch (IOException e) {
			throw new ConnectionException("Could not close connection", e);
		} finally {
			link = null;
			out = null;
		}
	}

	@Override
	public void write(byte[] data) throws ConnectionException {
		if (out == null) {
			throw new ConnectionException("Connection is not open", null);
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException("Could not write to connection", e);
		}
	}

	@Override
	public boolean isConnected() {
		return out != null;
	}
}
