// Stand-in for the Zebra SDK: a printer connection over a Bluetooth RFCOMM socket (Serial Port
// Profile).
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends StreamConnection {

	static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final String mac;

	public BluetoothConnection(String mac) {
		this.mac = mac;
	}

	BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
		return device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
	}

	@Override
	OutputStream connect(Closeable[] link) throws IOException {
		BluetoothSocket socket;
		try {
			socket = createSocket(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		link[0] = socket;
		socket.connect();
		return socket.getOutputStream();
	}
}
