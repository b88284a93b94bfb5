package com.brilavik.sdk.thermalprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.mirorix.android.ane.BluetoothPrinter;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

	private static final String ADDRESS = "00:01:90:00:00:01";

	private BluetoothPrinter printer() throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return new BluetoothPrinter(socket);
	}

	@Test
	public void printsTextAndImage() throws Exception {
		BluetoothPrinter printer = printer();
		PrinterManager manager = new PrinterManager();
		manager.connect(281, ADDRESS);
		manager.sendText("Café\r\n");
		manager.sendDataFile(getClass().getResource("/app/Images/logo1.jpg").getPath());
		byte[] raster = { 0x1d, 0x76, 0x30, 0, 2, 0, 8, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0 };
		byte[] out = printer.await(raster);
		manager.disconnect();

		assertArrayEquals(new byte[] { 0x1b, 0x40 }, Arrays.copyOf(out, 2));
		assertTrue(BluetoothPrinter.indexOf(out, new byte[] { 'C', 'a', 'f', (byte) 0xE9, '\r', '\n' }, 0) > 0);
		assertTrue(BluetoothPrinter.indexOf(out, raster, 0) > 0);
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
		PrinterException e = assertThrows(PrinterException.class, () -> manager.sendDataFile("/no/such/logo.jpg"));
		assertEquals(PrinterException.ERROR_FILE_NOT_FOUND, e.getErrorCode());
	}
}
