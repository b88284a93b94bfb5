/*
 * Runs ConfigurationTool.start against a loopback server on port 3318. The server reads the
 * request, waits 1.5 s, then sends a FAIL reply, and the test expects 403.
 */
package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationToolTest {

	@Test
	public void aRefusalAfterMoreThanASecondIs403() throws Exception {
		try (ServerSocket printer = new ServerSocket(3318, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket link = printer.accept()) {
					link.getInputStream().read(new byte[1024]);
					// The 1500 ms pause puts the reply more than one second after the request.
					Thread.sleep(1500);
					link.getOutputStream().write("__[I_F]__[___FAIL]".getBytes());
				} catch (Exception e) {
					// the test fails on its own result
				}
			}).start();
			assertEquals(403, new ConfigurationTool().start("127.0.0.1", false, new String[] { "printer", "wlan" }));
		}
	}
}
