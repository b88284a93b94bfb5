// Stand-in for the Zebra SDK: hands out the printer for a language on an open connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

	public static ZebraPrinter getInstance(PrinterLanguage language, Connection connection) throws ConnectionException {
		if (!connection.isConnected()) {
			throw new ConnectionException("Connection is not open", null);
		}
		return new ZebraPrinter(connection);
	}
}
