/*
 * Runs the print function end to end under Robolectric, using an app folder copied from test
 * resources. Arguments follow Start's order: folder, address, copies, seconds, model, connection.
 * Output goes either to a BluetoothPrinter on the bonded device's RFCOMM socket, which records the
 * bytes and answers queries, or to a loopback server when the address is "port:host". print
 * records the threads each call starts, so that assertJobEnds can wait for the background job. The
 * tests then search the received bytes for text, command headers and image rows.
 */
package com.mirorix.android.ane.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.mirorix.android.ane.BluetoothPrinter;
import com.mirorix.android.ane.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinter.RealSleep.class)
public class PrintFunctionTest {

	private static final String ADDRESS = "00:19:5D:00:00:01";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File app;
	private FREContext context;
	private BluetoothAdapter adapter;
	private PrintFunction function;
	private Set<Thread> started;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh copy of the files, because the job deletes sign.jpg.
		app = folder.newFolder("app");
		// Files.copy does not create parent folders, so Images must exist before logo1.jpg is
		// copied.
		new File(app, "Images").mkdir();
		for (String name : new String[] { "printer.txt", "sign.jpg", "Images/logo1.jpg" }) {
			try (InputStream in = getClass().getResourceAsStream("/app/" + name)) {
				Files.copy(in, new File(app, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		context = Start.launch();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	private FREObject print(Object... values) {
		FREObject[] args = new FREObject[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = values[i] instanceof Integer ? FREObject.newObject((Integer) values[i]) : FREObject.newObject((String) values[i]);
		function = (PrintFunction) context.getFunctions().get("print");
		// The difference between the live-thread sets taken before and after the call is the set
		// of threads the call started; a thread that has already ended is missed.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		FREObject result = function.call(context, args);
		started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		return result;
	}

	private BluetoothPrinter sppPrinter(byte[]... answers) throws Exception {
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return new BluetoothPrinter(socket, answers);
	}

	/** Waits up to twenty seconds for the thread of the last print call to end; the job then has deleted sign.jpg. */
	private void assertJobEnds() throws InterruptedException {
		for (Thread thread : started)
			thread.join(20000);
		assertTrue(started.stream().noneMatch(Thread::isAlive));
	}

	private static boolean has(byte[] data, String text) {
		return BluetoothPrinter.indexOf(data, text.getBytes(), 0) >= 0;
	}

	@Test
	public void zebraOverTcpPrintsCpclAndDeletesSignature() throws Exception {
		// Port 0 takes any free port, and the 20 s accept timeout keeps the test from hanging if
		// the job never connects.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(20000);
			print(app.getPath(), server.getLocalPort() + ":127.0.0.1", 2, 0, 0, 2);
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
				// transferTo reads until the job closes the connection, so received holds the
				// whole job.
				in.transferTo(received);
			}
			String out = received.toString();
			assertTrue(out.contains("Hello printer\r\nCaffè 1.00\r\nFORM\r\nPRINT\r\n"));
			// Each EG line gives width in bytes, then height in rows: 107 by 150 here and, after
			// SETFF 10 0, 54 by 75.
			assertTrue(out.contains("SETFF 0 0\r\nPAGE-WIDTH 832\r\nFORM\r\nPRINT\r\n! 0 200 200 150 1\r\nEG 107 150 0 0 FF"));
			assertTrue(out.contains("SETFF 10 0\r\nPAGE-WIDTH 832\r\nFORM\r\nPRINT\r\n! 0 200 200 75 1\r\nEG 54 75 0 0 FF"));
			// two copies
			assertEquals(out.indexOf("Hello printer") + out.length() / 2, out.lastIndexOf("Hello printer"));
		}
		assertJobEnds();
		assertFalse(new File(app, "sign.jpg").exists());
	}

	@Test
	public void zebraOverBluetooth() throws Exception {
		BluetoothPrinter printer = sppPrinter();
		print(app.getPath(), ADDRESS, 1, 1, 0, 0);
		byte[] out = printer.await("Caffè 1.00\r\nFORM\r\nPRINT\r\n".getBytes());
		assertTrue(has(out, "EG 107 150 0 0 FF") && has(out, "EG 54 75 0 0 FF"));
		assertTrue(has(out, "Hello printer\r\nCaffè 1.00\r\nFORM\r\nPRINT\r\n"));
	}

	@Test
	public void bixolon() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
		print(app.getPath(), ADDRESS, 1, 1, 1, 0);
		Field socket = com.bixolon.android.library.BxlService.class.getDeclaredField("mSocket");
		socket.setAccessible(true);
		BluetoothSocket bxlSocket = null;
		// The service's socket exists only once the job has started, so this polls by reflection
		// up to 200 times, 25 ms apart.
		for (int i = 0; i < 200 && bxlSocket == null; i++) {
			Thread.sleep(25);
			bxlSocket = function.mBxlService == null ? null : (BluetoothSocket) socket.get(function.mBxlService);
		}
		// The printer is attached to the service's own socket and answers the 0x1D 0x49 0x43 query
		// with a model string.
		BluetoothPrinter printer = new BluetoothPrinter(bxlSocket, new byte[] { 0x1D, 0x49, 0x43 }, "SPP-R200\0".getBytes());
		// Waits for the raster header: 48 bytes (384 dots) wide and 192 rows, since 384/16 = 24
		// and 8 × 24 = 192.
		printer.await(new byte[] { 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 192, 0 });
		// The extra half second lets the image rows that follow the header arrive before bytes is
		// read.
		Thread.sleep(500);
		byte[] out = printer.bytes();
		assertTrue(has(out, "Hello printer\r\n"));
		// è goes out as the single byte 0x8A after "Caff".
		assertTrue(BluetoothPrinter.indexOf(out, new byte[] { 'C', 'a', 'f', 'f', (byte) 0x8A, ' ' }, 0) > 0);
		// the 16x8 image, left half black, at 384 dots: 192 rows of 24 black then 24 white bytes
		int at = BluetoothPrinter.indexOf(out, new byte[] { 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 192, 0 }, 0) + 8;
		// The data starts 8 bytes past the header, and only each row's first byte (black) and 48th
		// byte (white) are checked.
		for (int row = 0; row < 192; row++) {
			assertEquals(-1, out[at + row * 48]);
			assertEquals(0, out[at + row * 48 + 47]);
		}
	}

	@Test
	public void dpu() throws Exception {
		BluetoothPrinter printer = sppPrinter();
		print(app.getPath(), ADDRESS, 1, 1, 2, 0);
		// The same 16x8 image unscaled: 2 bytes wide and 8 rows, each row one black FF byte then
		// one white 00.
		byte[] raster = { 0x1D, 0x76, 0x30, 0, 2, 0, 8, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0 };
		byte[] out = printer.await(raster);
		assertEquals(0x1B, out[0]);
		assertEquals(0x40, out[1]);
		// The text is expected in Cp1252, where è is a single byte.
		assertTrue(BluetoothPrinter.indexOf(out, "Hello printer\r\nCaff\u00e8 1.00\r\n".getBytes("Cp1252"), 0) > 0);
		assertTrue(BluetoothPrinter.indexOf(out, raster, 0) > 0);
	}

	@Test
	public void custom() throws Exception {
		// Answers the 1D 49 01 and 10 04 14 queries with fixed replies; every other write is only
		// recorded.
		BluetoothPrinter printer = sppPrinter(new byte[] { 0x1D, 0x49, 0x01 }, new byte[] { (byte) 0xA1 },
				new byte[] { 0x10, 0x04, 0x14 }, new byte[] { 0x10, 0x0F, 0, 0, 0, 0 });
		print(app.getPath(), ADDRESS, 1, 1, 3, 0);
		// await waits for this closing sequence, so all the earlier output is already in out.
		byte[] cut = { 0x0A, 0x0A, 0x0A, 0x1B, 0x21, 0, 0x1D, 0x21, 0, 0x0A, 0x0A, 0x0A };
		byte[] out = printer.await(cut);
		// è in page 0 (PC437, ESC t 0), lines end in a line feed, not "n"
		assertTrue(has(out, "Hello printer\n"));
		assertTrue(BluetoothPrinter.indexOf(out, new byte[] { 'C', 'a', 'f', 'f', 0x1B, 0x74, 0, 0x1B, 0x74, 0, (byte) 0x8A, ' ' }, 0) > 0);
		// logo and signature, fit to 576 dots: 288 rows each of 36 black bytes (run-length FF FF 36)
		int rows = 0;
		// 576/16 = 36 gives the scale, 8 × 36 = 288 rows an image, and 288 black dots = 36 bytes;
		// each search restarts one byte on, so every row counts once.
		for (int at = BluetoothPrinter.indexOf(out, new byte[] { (byte) 0xFF, (byte) 0xFF, 36 }, 0); at >= 0; at = BluetoothPrinter.indexOf(out, new byte[] { (byte) 0xFF, (byte) 0xFF, 36 }, at + 1))
			rows++;
		assertEquals(2 * 288, rows);
		assertTrue(BluetoothPrinter.indexOf(out, cut, 0) > 0);
	}

	@Test
	public void plainBluetoothCpcl() throws Exception {
		BluetoothPrinter printer = sppPrinter();
		print(app.getPath(), ADDRESS, 1, 1, 4, 0);
		byte[] out = printer.await("Caffè 1.00\r\n! UTILITIES".getBytes());
		assertTrue(has(out, "Hello printer\r\nCaffè 1.00\r\n! UTILITIES\r\nIN-MILLIMETERS\r\nSETFF 0 0\r\n"));
		assertTrue(has(out, " 150 1\r\nEG 107 150 0 0 FF") && has(out, " 75 1\r\nEG 54 75 0 0 FF"));
	}

	@Test
	public void plainBluetoothEscPos() throws Exception {
		BluetoothPrinter printer = sppPrinter();
		print(app.getPath(), ADDRESS, 1, 1, 4, 3);
		byte[] out = printer.await("Caffè 1.00\r\n\r\n\r\n\r\n".getBytes());
		// Reset and line feed, then a raster header 72 bytes (576 dots) wide with height 0x0120 =
		// 288 rows, and the first data byte FF.
		byte[] image = { 0x1B, 0x40, 0x0A, 0x1D, 0x76, 0x30, 0, 72, 0, 0x20, 0x01, -1 };
		int logo = BluetoothPrinter.indexOf(out, image, 0);
		// The header must appear twice, once for the logo and once for the signature.
		assertTrue(logo >= 0 && BluetoothPrinter.indexOf(out, image, logo + 1) > logo);
		// Data starts 11 bytes after the match, so byte 36 of the first row must be the first
		// white one.
		assertEquals(0, out[logo + 11 + 36]);
	}

	@Test
	public void mt31PrintsThePdfPageAsGraphics() throws Exception {
		try (PDDocument pdf = new PDDocument()) {
			// A 200 by 100 point page with its left 100 by 100 square filled black.
			PDPage page = new PDPage(new PDRectangle(200, 100));
			pdf.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
				content.addRect(0, 0, 100, 100);
				content.fill();
			}
			pdf.save(new File(app, "printer.pdf"));
		}
		BluetoothPrinter printer = sppPrinter();
		print(app.getPath(), ADDRESS, 1, 1, 5, 0);
		String out = new String(printer.await("PRINT\r\n".getBytes()));
		// 400x200 dots, each row 25 black bytes then 25 white ones
		String row = "FF".repeat(25) + "00".repeat(25);
		// The 200-point page is drawn into a 400-dot bitmap at scale 2, so its 100 points of
		// height become 200 rows and EG 50 is 400/8 bytes a row.
		assertTrue(out.startsWith("! 0 600 600 200 1\r\nEG 50 200 0 0 " + row.repeat(200) + "\r\nPRINT\r\n"));
		assertJobEnds();
		assertFalse(new File(app, "sign.jpg").exists());
	}

	@Test
	public void mt31OverTcpEndsWithoutError() throws Exception {
		AtomicReference<Throwable> uncaught = new AtomicReference<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records any exception that escapes a thread, since a crash on the job thread would
		// otherwise not fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
		try {
			// This test opens no server on 9100, yet the job must still end without an uncaught
			// exception.
			print(app.getPath(), "9100:127.0.0.1", 1, 1, 5, 2);
			assertJobEnds();
		} finally {
			// Restores the previous handler so that later tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(uncaught.get());
	}

	@Test
	public void fewerThanSixArgumentsDoNothing() {
		assertNull(print(app.getPath(), ADDRESS, 1, 1, 0));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void bluetoothOffSendsNothing() throws Exception {
		BluetoothPrinter printer = sppPrinter();
		// Bluetooth is switched off after the printer is bonded, so only the adapter state stops
		// the job.
		shadowOf(adapter).setEnabled(false);
		print(app.getPath(), ADDRESS, 1, 1, 4, 0);
		assertEquals("Bluetooth is not enabled", ShadowToast.getTextOfLatestToast());
		// Half a second gives any late write time to arrive before checking that none did.
		Thread.sleep(500);
		assertEquals(0, printer.bytes().length);
	}
}
