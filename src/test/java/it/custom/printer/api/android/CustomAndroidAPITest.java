package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mirorix.android.ane.BluetoothPrinter;

import it.custom.printer.api.android.connection.EthernetConnection;
import it.custom.printer.api.android.connection.SerialConnection;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAndroidAPITest {

	private BluetoothPrinter pairedPrinter(byte[]... answers) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:01:02:03:04:05");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return new BluetoothPrinter(socket, answers);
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

	@Test
	public void glpFlexCutsFully() throws Exception {
		BluetoothPrinter device = pairedPrinter(new byte[] { 0x1D, 0x49, 0x01 }, new byte[] { (byte) 0xFF }, new byte[] { 0x1D, 0x49, (byte) 0xFF }, new byte[] { 0x02, 0x3C });
		CustomPrinter printer = new CustomAndroidAPI().getPrinterDriverBT(CustomAndroidAPI.EnumBluetoothDevices()[0]);
		assertEquals("Custom GLP-Flex", printer.getPrinterName());
		printer.cut(CustomPrinter.CUT_TOTAL);
		byte[] out = device.await(new byte[] { 0x1D, 'V' });
		assertEquals(0, out[BluetoothPrinter.indexOf(out, new byte[] { 0x1D, 'V' }, 0) + 2]);
		printer.close();
	}

	@Test
	public void theQrCodeFromBytesIsTheOneFromText() throws Exception {
		BluetoothPrinter device = pairedPrinter(new byte[] { 0x1D, 0x49, 0x01 }, new byte[] { (byte) 0xFF }, new byte[] { 0x1D, 0x49, (byte) 0xFF }, new byte[] { 0x02, 0x0A },
				new byte[] { 0x10, 0x04, 0x14 }, new byte[] { 0x10, 0x0F, 0, 0, 0, 0 });
		CustomPrinter printer = new CustomAndroidAPI().getPrinterDriverBT(CustomAndroidAPI.EnumBluetoothDevices()[0]);
		int start = device.bytes().length;
		printer.printBarcode2D("custom", 200, 0, 0);
		int middle = device.bytes().length;
		printer.printBarcode2D("custom".getBytes(), 200, 0, 0, 0);
		byte[] out = device.bytes();
		printer.close();
		// the same raster, with as many status queries as each wait took in between
		String text = new String(out, start, middle - start, StandardCharsets.ISO_8859_1).replace("\u0010\u0004\u0014", "");
		String bytes = new String(out, middle, out.length - middle, StandardCharsets.ISO_8859_1).replace("\u0010\u0004\u0014", "");
		assertEquals(text, bytes);
	}

	@Test
	public void aWriteThatCannotBeSentIsCode3() {
		assertEquals(3L, assertThrows(CustomException.class, () -> new EthernetConnection().write(new byte[] { 0x0A })).getErrorCode());
		assertEquals(3L, assertThrows(CustomException.class, () -> new SerialConnection().write(new byte[] { 0x0A })).getErrorCode());
	}
}
