package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.BitmapFactory;

import com.mirorix.android.ane.BluetoothPrinter;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAndroidAPITest {

	static final byte[] ID_QUERY = { 0x1D, 0x49, 0x01 };
	static final byte[] MY3_ID = { (byte) 0xA1 };
	static final byte[] STATUS_QUERY = { 0x10, 0x04, 0x14 };
	static final byte[] STATUS = { 0x10, 0x0F, 0, 0, 0, 0 };

	private BluetoothPrinter pairedPrinter(byte[]... answers) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:01:02:03:04:05");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return new BluetoothPrinter(socket, answers);
	}

	private static int count(byte[] data, byte[] pattern) {
		int n = 0;
		for (int at = BluetoothPrinter.indexOf(data, pattern, 0); at >= 0; at = BluetoothPrinter.indexOf(data, pattern, at + 1))
			n++;
		return n;
	}

	@Test
	public void printsTextImageFeedAndCut() throws Exception {
		BluetoothPrinter printer = pairedPrinter(ID_QUERY, MY3_ID, STATUS_QUERY, STATUS);
		CustomPrinter prnDevice = new CustomAndroidAPI().getPrinterDriverBT(CustomAndroidAPI.EnumBluetoothDevices()[0]);
		PrinterFont font = new PrinterFont();
		font.setInternationalCharSet(0);
		prnDevice.printText("Caffè\r\n", font);
		prnDevice.printImage(BitmapFactory.decodeFile(getClass().getResource("/app/Images/logo1.jpg").getPath()), -1, 1, 0);
		prnDevice.feed(3);
		prnDevice.cut(0);
		byte[] cut = { 0x1B, 0x21, 0, 0x1D, 0x21, 0, 0x0A, 0x0A, 0x0A };
		byte[] out = printer.await(cut);
		prnDevice.close();

		// è is 0x8A in page 0 (PC437, ESC t 0), and the line ends with a line feed, not "n"
		assertTrue(BluetoothPrinter.indexOf(out, new byte[] { 'C', 'a', 'f', 'f', 0x1B, 0x74, 0, 0x1B, 0x74, 0, (byte) 0x8A, '\n' }, 0) >= 0);
		// the 16x8 image, half black, fit to 576 dots: 288 rows of 36 black bytes (run-length FF FF 36)
		assertEquals(288, count(out, new byte[] { (byte) 0xFF, (byte) 0xFF, 36 }));
		assertTrue(BluetoothPrinter.indexOf(out, new byte[] { 0x0A, 0x0A, 0x0A, 0x1B, 0x21, 0, 0x1D, 0x21, 0, 0x0A, 0x0A, 0x0A }, 0) > 0);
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
}
