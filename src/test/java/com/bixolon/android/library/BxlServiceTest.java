package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.mirorix.android.ane.BluetoothPrinter;

import java.util.Collections;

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
