/*
 * Entry point that finds printers and opens a driver for one of them. Static methods list
 * Bluetooth, Ethernet and USB devices and turn logging on or off for the whole process. Each
 * getPrinterDriver method first disconnects whatever connection this instance holds. It then
 * builds a PrinterConnection for its transport and calls connect to get a printer id, and passes
 * the id and connection to PrinterFactory.openPrinter to get the CustomPrinter. An id of -1 means
 * the printer did not answer, so the connection is dropped and CustomException(8L) is thrown.
 * Because an instance holds a single connection, opening a second printer through the same
 * instance disconnects the first.
 */
package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import it.custom.printer.api.android.connection.BluetoothConnection;
import it.custom.printer.api.android.connection.EthernetConnection;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.connection.SerialConnection;
import it.custom.printer.api.android.connection.UsbPrinter;
import it.custom.printer.api.android.info.VersionInfo;
import it.custom.printer.api.android.models.PrinterFactory;
import it.custom.printer.api.android.log.Logger;

public class CustomAndroidAPI
{
	/**
	 * Static switch, so the setting reaches every instance and every connection that logs through
	 * Logger.
	 */
	public static void EnableLogAPI(boolean value)
	{
		Logger.setEnabled(value);
	}
	
	public static BluetoothDevice[] EnumBluetoothDevices() throws CustomException
	{
		return BluetoothConnection.listDevices();
	}
	
	/**
	 * Discovery is bounded by timeout, which is handed unchanged to EthernetConnection.discover
	 * together with context.
	 */
	public static String[] EnumEthernetDevices(int timeout, Context context) throws CustomException
	{
		return EthernetConnection.discover(timeout, context);
	}
	
	public static UsbDevice[] EnumUsbDevices(Context context) throws CustomException
	{
		return UsbPrinter.listPrinterDevices(context);
	}

    public static String getAPIVersion()
    {
        return API_VERSION;
    }
    
	/**
	 * The single live link this instance owns; each getPrinterDriver call replaces it, and since
	 * it is passed to PrinterFactory.openPrinter, replacing it disconnects the link given to the
	 * printer returned earlier.
	 */
	private PrinterConnection connection = null;
	/**
	 * Read once, when the class is initialised, from VersionInfo.version.
	 */
	private static final String API_VERSION = VersionInfo.version;
	
	public CustomAndroidAPI()
	{
	}
	
	/**
	 * A null device is rejected with code 2L before any existing connection is touched.
	 */
	public CustomPrinter getPrinterDriverBT(BluetoothDevice btDev) throws CustomException
	{
		CustomPrinter cPrinter = null;
		
		if(btDev == null) throw new CustomException(2L);
		
		// Disconnecting first keeps at most one open link per instance, so a new call never leaves
		// the previous connection open.
		if(connection != null)
		{
			connection.disconnect();
			connection = null;
		}
		
		try
		{
			connection = new BluetoothConnection();
			// connect returns the id later given to PrinterFactory.openPrinter, or -1 when no
			// reply arrived.
			int printerId = connection.connect(btDev);
			if (printerId == -1)
			{
				Logger.log("No printer Answer");
				if(connection != null)
				{
					connection.disconnect();
					connection = null;
					throw new CustomException(8L);
				}
			}
			cPrinter = PrinterFactory.openPrinter(printerId, connection);
			
			return cPrinter;
		}
		catch (Exception e)
		{
			// Every failure lands here, including the 8L thrown above and any exception from
			// openPrinter, so callers only ever see CustomException(8L); the connection is
			// released before the 30 ms pause.
			if(connection != null)
			{
				connection.disconnect();
				connection = null;
			}
			try
			{
				// Short pause after disconnecting; an interruption is ignored.
				Thread.sleep(30);
			}
			catch (Exception e1)
			{
			}
			
			if(connection != null)
			{
				connection.disconnect();
				connection = null;
			}
			throw new CustomException(8L);
		}
	}
    	
	/**
	 * Same sequence over a serial port, with commPortConfiguration passed to
	 * SerialConnection.connect as given. There is no catch here, so an exception from connect or
	 * openPrinter propagates unchanged and the connection field stays assigned.
	 */
	public CustomPrinter getPrinterDriverCOM(String commPortConfiguration) throws CustomException
	{
		CustomPrinter cPrinter = null;
		
		if(connection != null)
		{
			connection.disconnect();
			connection = null;
		}
		
		connection = new SerialConnection();
		
		int printerId = connection.connect(commPortConfiguration);
		if (printerId == -1)
		{
			Logger.log("No printer Answer");
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
			throw new CustomException(8L);
		}
		cPrinter = PrinterFactory.openPrinter(printerId, connection);

		return cPrinter;
	}
	
	public CustomPrinter getPrinterDriverETH(String IPPrinter) throws CustomException
	{
		CustomPrinter cPrinter = null;
		
		if(connection != null)
		{
			connection.disconnect();
			connection = null;
		}
		
		connection = new EthernetConnection();
		
		// Uses EthernetConnection.defaultPort; the overload below takes an explicit port.
		int printerId = connection.connect(IPPrinter, EthernetConnection.defaultPort);
		if (printerId == -1)
		{
			Logger.log("No printer Answer");
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
			throw new CustomException(8L);
		}
		cPrinter = PrinterFactory.openPrinter(printerId, connection);

		return cPrinter;
	}
	
	public CustomPrinter getPrinterDriverETH(String IPPrinter, int port) throws CustomException
	{
		CustomPrinter cPrinter = null;
		
		if(connection != null)
		{
			connection.disconnect();
			connection = null;
		}
		
		connection = new EthernetConnection();
		
		int printerId = connection.connect(IPPrinter, port);
		if (printerId == -1)
		{
			Logger.log("No printer Answer");
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
			throw new CustomException(8L);
		}
		cPrinter = PrinterFactory.openPrinter(printerId, connection);

		return cPrinter;
	}
	
	public CustomPrinter getPrinterDriverUSB(UsbDevice dev, Context context) throws CustomException
	{
		CustomPrinter cPrinter = null;
		
		if(connection != null)
		{
			connection.disconnect();
			connection = null;
		}
		
		connection = new UsbPrinter();
		
		// Passes the standard USB printer class code along with the device and context.
		int printerId = connection.connect(UsbConstants.USB_CLASS_PRINTER, dev, context);
		if (printerId == -1)
		{
			Logger.log("No printer Answer");
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
			throw new CustomException(8L);
		}
		cPrinter = PrinterFactory.openPrinter(printerId, connection);

		return cPrinter;
	}
	
	
}
