package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mirorix.android.ane.BluetoothPrinter;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAndroidAPITest {

	private void pairedPrinter(byte[]... answers) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:01:02:03:04:05");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		new BluetoothPrinter(socket, answers);
	}

	@Test
	public void nullDeviceIsCode2() {
		CustomException e = assertThrows(CustomException.class, () -> new CustomAndroidAPI().getPrinterDriverBT(null));
		assertEquals(2L, e.getErrorCode());
	}

	@Test
	public void silentPrinterIsCode8() throws Exception {
		pairedPrinter();
		CustomException e = assertThrows(CustomException.class,
				() -> new CustomAndroidAPI().getPrinterDriverBT(CustomAndroidAPI.EnumBluetoothDevices()[0]));
		assertEquals(8L, e.getErrorCode());
	}

	@Test
	public void twoByteIdOpensItsModel() throws Exception {
		pairedPrinter(new byte[] { 0x1D, 0x49, 0x01 }, new byte[] { (byte) 0xFF }, new byte[] { 0x1D, 0x49, (byte) 0xFF }, new byte[] { 0x02, 0x0A });
		CustomPrinter printer = new CustomAndroidAPI().getPrinterDriverBT(CustomAndroidAPI.EnumBluetoothDevices()[0]);
		assertEquals("Custom K3", printer.getPrinterName());
		printer.close();
	}
}
