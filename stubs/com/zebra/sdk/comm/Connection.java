// Stand-in for the Zebra SDK (outside code, not served by any registry): a link to a printer,
// with only what PrintFunction calls.
package com.zebra.sdk.comm;

public interface Connection {

	void open() throws ConnectionException;

	void close() throws ConnectionException;

	void write(byte[] data) throws ConnectionException;

	boolean isConnected();
}
