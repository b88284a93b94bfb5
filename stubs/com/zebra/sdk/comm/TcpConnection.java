// Stand-in for the Zebra SDK: a printer connection over a TCP socket.
package com.zebra.sdk.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class TcpConnection extends StreamConnection {

	private final String host;
	private final int port;

	public TcpConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	OutputStream connect(Closeable[] link) throws IOException {
		Socket socket = new Socket(host, port);
		link[0] = socket;
		return socket.getOutputStream();
	}
}
