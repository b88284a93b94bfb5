package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mirorix.android.ane.BluetoothPrinter;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinter.RealSleep.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BxlServiceTest {

	private static final byte[] MODEL_QUERY = { 0x1D, 0x49, 0x43 };
	private static final byte[] RASTER = { 0x1D, 0x76, 0x30 };

	private BluetoothAdapter adapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	@Test
	public void printsTextAndImageOnPairedPrinter() throws Exception {
		BluetoothAdapter adapter = adapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:19:5D:00:00:01");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BxlService service = new BxlService();
		assertEquals(0, service.Connect());
		Field socket = BxlService.class.getDeclaredField("mSocket");
		socket.setAccessible(true);
		BluetoothPrinter printer = new BluetoothPrinter((BluetoothSocket) socket.get(service), MODEL_QUERY, "SPP-R200\0".getBytes());

		assertEquals(0, service.PrintText("Café\r\n", 0, 0, 0));
		assertEquals(0, service.PrintImage(getClass().getResource("/app/Images/logo1.jpg").getPath(), -1, 1, 50));
		printer.await(new byte[] { 0x1D, 0x76, 0x30, 0, 48, 0 });
		service.Disconnect();
		byte[] out = printer.bytes();

		assertTrue(BluetoothPrinter.indexOf(out, new byte[] { 'C', 'a', 'f', (byte) 0x82 }, 0) >= 0);
		int at = BluetoothPrinter.indexOf(out, RASTER, 0);
		int width = (out[at + 4] & 0xFF) + 256 * (out[at + 5] & 0xFF);
		int height = (out[at + 6] & 0xFF) + 256 * (out[at + 7] & 0xFF);
		assertEquals(48, width);
		assertEquals(192, height);
		for (int row = 0; row < height; row++) {
			int start = at + 8 + row * width;
			assertEquals(0xFF, out[start] & 0xFF);
			assertEquals(0, out[start + width - 1]);
		}
	}

	@Test
	public void noPairedPrinterFailsToConnect() {
		adapter();
		assertNotEquals(0, new BxlService().Connect());
	}

	@Test
	public void missingImageIs201() throws Exception {
		BluetoothAdapter adapter = adapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("74:F0:00:00:00:02")));
		BxlService service = new BxlService();
		assertEquals(0, service.Connect());
		assertEquals(201, service.PrintImage("/no/such/image.jpg", -1, 1, 50));
	}
}
