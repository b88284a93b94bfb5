// Stand-in for the Zebra SDK: a failure on a printer connection.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
