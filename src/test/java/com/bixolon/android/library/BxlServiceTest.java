/*
 * Drives BxlService through Robolectric's Bluetooth shadows. Its private socket, reader thread and
 * device are read by reflection, and a BluetoothPrinter placed on that socket answers queries.
 * Each test checks the result code the service returns.
 */
package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mirorix.android.ane.BluetoothPrinter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinter.RealSleep.class)
public class BxlServiceTest {

	private BluetoothAdapter adapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** A service connected to a paired printer. */
	private BxlService connected() {
		BluetoothAdapter adapter = adapter();
		// Pairs a single device so that the argument-less Connect has a printer to find.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("74:F0:00:00:00:02")));
		BxlService service = new BxlService();
		assertEquals(0, service.Connect());
		return service;
	}

	/**
	 * Reads a private field by name; getDeclaredField throws if BxlService has no field with that
	 * name.
	 */
	private static Object field(BxlService service, String name) throws Exception {
		Field field = BxlService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service);
	}

	@Test
	public void noPairedPrinterFailsToConnect() {
		adapter();
		assertNotEquals(0, new BxlService().Connect());
	}

	@Test
	public void missingImageIs201() throws Exception {
		BxlService service = connected();
		assertEquals(201, service.PrintImage("/no/such/image.jpg", -1, 1, 50));
	}

	@Test
	public void aDroppedLinkReconnectsToTheChosenPrinter() throws Exception {
		BluetoothAdapter adapter = adapter();
		// Two devices in a fixed order, so a reconnect that picked the first bonded device would
		// fail the address check.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
				adapter.getRemoteDevice("00:19:00:00:00:01"), adapter.getRemoteDevice("00:19:00:00:00:02"))));
		BxlService service = new BxlService();
		assertEquals(0, service._Connect("00:19:00:00:00:02"));
		// the printer closes the link: its reader thread ends
		Thread reader = (Thread) field(service, "mConnectedThread");
		shadowOf((BluetoothSocket) field(service, "mSocket")).getInputStreamFeeder().close();
		reader.join(5000);
		assertFalse(reader.isAlive());
		// ReConnect must go back to the device chosen in _Connect, not pick again from the bonded
		// set.
		assertEquals(0, service.ReConnect());
		assertEquals("00:19:00:00:00:02", ((BluetoothDevice) field(service, "mDevice")).getAddress());
	}

	@Test
	public void aPowerQueryWithNoReplyIs403() throws Exception {
		BxlService service = connected();
		// Only the 0x1D 0x49 0x43 query gets an answer, so the power query goes unanswered and the
		// service returns 403.
		new BluetoothPrinter((BluetoothSocket) field(service, "mSocket"), new byte[] { 0x1D, 0x49, 0x43 }, "SPP-R200\0".getBytes());
		assertEquals(403, service.GetPowerStatus());
	}

	@Test
	public void aDirectCommandSendsOnlyItsLength() throws Exception {
		BxlService service = connected();
		BluetoothPrinter printer = new BluetoothPrinter((BluetoothSocket) field(service, "mSocket"), new byte[] { 1, 2 }, new byte[] { 9 });
		byte[] reply = new byte[4];
		int[] replyLength = { 4 };
		// Asks for 2 of the 3 bytes; the printer must record exactly {1, 2}, which it answers with
		// 9.
		assertEquals(0, service.Directio(new byte[] { 1, 2, 3 }, 2, reply, replyLength));
		assertArrayEquals(new byte[] { 1, 2 }, printer.bytes());
	}

	@Test
	public void wifiIsRefusedWhileBluetoothStaysOpen() throws Exception {
		BxlService service = connected();
		// A network connect made while Bluetooth is open returns 401, and the reader thread field
		// stays set.
		assertEquals(401, service.Connect("127.0.0.1", 9100));
		assertNotNull(field(service, "mConnectedThread"));
	}
}
