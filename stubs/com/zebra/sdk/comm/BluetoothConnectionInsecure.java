// Stand-in for the Zebra SDK: a printer connection over an insecure Bluetooth RFCOMM socket.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class BluetoothConnectionInsecure extends BluetoothConnection {

	public BluetoothConnectionInsecure(String mac) {
		super(mac);
	}

	@Override
	BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
		return device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
	}
}
