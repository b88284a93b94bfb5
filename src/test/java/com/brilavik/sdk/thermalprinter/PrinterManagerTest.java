/*
 * Checks PrinterManager's refusals: connecting with an empty address throws, and once the manager
 * is connected to ADDRESS, sending a file that does not exist throws ERROR_FILE_NOT_FOUND.
 */
package com.brilavik.sdk.thermalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.mirorix.android.ane.BluetoothPrinter;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

	private static final String ADDRESS = "00:01:90:00:00:01";

	/**
	 * Starts a BluetoothPrinter with no canned replies on an RFCOMM socket to ADDRESS, before the
	 * manager connects.
	 */
	private void printer() throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		new BluetoothPrinter(socket);
	}

	@Test
	public void emptyAddressIsRefused() {
		assertThrows(PrinterException.class, () -> new PrinterManager().connect(281, ""));
	}

	@Test
	public void missingImageFileIsRefused() throws Exception {
		printer();
		PrinterManager manager = new PrinterManager();
		manager.connect(281, ADDRESS);
		// Checking the error code, not just the exception type, tells a missing file apart from
		// other failures.
		PrinterException e = assertThrows(PrinterException.class, () -> manager.sendDataFile("/no/such/logo.jpg"));
		assertEquals(PrinterException.ERROR_FILE_NOT_FOUND, e.getErrorCode());
	}
}
