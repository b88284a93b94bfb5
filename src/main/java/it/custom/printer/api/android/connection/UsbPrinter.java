/*
 * Drives a USB printer over one bulk interface. connect picks the interface of the requested
 * class, sorts its first two endpoints into write and read, opens and claims the device, and then
 * asks for the printer id. Writes go out in packet-sized chunks through writeChunked, which also
 * stamps lastActivityTime for the keep-alive worker. Replies are gathered by the ReadWorker thread
 * into receiveBuffer and fetched with read. The constructor starts both worker threads at once;
 * they idle while state is 0 or readEndpoint is null, and they end when disconnect sets state to
 * 2.
 */
package it.custom.printer.api.android.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

import java.util.HashMap;

/**
 * This class is used for low level communications with a printer connected by some USB connection
 * to the device.
 */
public class UsbPrinter extends PrinterConnection {

	/**
	 * connect accepts devices only with this vendor id, and listPrinterDevices lists only these.
	 */
	private final static int VENDOR_ID = 0x0dd4;
	public final static int ERR_NOT_FOUND = 7;
	public final static int UNKNOWN_ID = 0xFF;
	
	/**
	 * Number of consecutive failed or empty bulk transfers writeChunked tolerates before it gives
	 * up with error 4.
	 */
	private final int RETRY_LIMIT = 5;
	/**
	 * Monitor held by the id queries across their write-then-read exchange.
	 */
	private String ioLock = "lock";
	UsbManager usbManager = null;
	UsbInterface usbInterface = null;
	UsbEndpoint writeEndpoint = null;
	UsbEndpoint readEndpoint = null;
	UsbDeviceConnection connection = null;
	/**
	 * Passed to claimInterface as the force flag, which lets Android detach a kernel driver from
	 * the interface.
	 */
	boolean forceClaim = true;

	/**
	 * Constructor of a UsbPrinter.
	 * Starts the read thread and the keep-alive thread.
	 */
	public UsbPrinter()
	{
		this.connected = false;
		// Both workers start before any connection exists. They poll state and readEndpoint until
		// connect fills them in.
		readerThread = new Thread(new ReadWorker(this));
		readerThread.start();
		keepAliveThread = new Thread(new KeepAliveWorker(this));
		keepAliveThread.start();
	}

	/**
	 * List the attached USB devices with the printer vendor id listed by the system
	 * @param context context used to get the USB service
	 * @return the matching devices, or null if there are none
	 * @throws CustomException
	 */
	public static UsbDevice[] listPrinterDevices(Context context) throws CustomException {
		// Counts the matches first so the array is sized exactly, then fills it in a second pass
		// over the same map. No match returns null rather than an empty array.
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		int total = 0;
		for (UsbDevice device: deviceList.values())
		{
			if (device.getVendorId() == VENDOR_ID) total++;						
		}
		if (total == 0) return null;
		UsbDevice[] ret = new UsbDevice[total];
		int index = 0;
		for (UsbDevice device: deviceList.values())
		{
			if (device.getVendorId() == VENDOR_ID) {
				ret[index] = device;
				index++;
			}			
		}		
		return ret;
	}
	
	/**
	 * Expects exactly two reply bytes, high byte first: 0x12 0x34 gives 0x1234 = 4660. Any other
	 * length returns -1. It is called from getPrinterId with ioLock already held; Java monitors
	 * are reentrant, so the nested block does not block.
	 */
	private int readPrinterIdFf() throws CustomException {
		byte[] buffer = new byte[1024];
		if (connection == null) throw new CustomException(3L);			
		this.prepareDevice();
		synchronized(this.ioLock)
		{
			try {
				this.writeBytes(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_FF));			
				int len = this.read(buffer);
				if (len != 2) return -1;				
				int low = ByteUtils.unsigned(buffer[1]);
				int high = ByteUtils.unsigned(buffer[0]);
				int result = (high << 8) | low;				
				return result;				 
			}
			catch(Exception ex)
			{
				Logger.error("getPrinterIdFF Error " + ex.getMessage());
				throw new CustomException(4L);
			}			
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Runs disconnect on collection, which releases the interface and closes the connection.
		this.disconnect();
		super.finalize();
	}
	
	/* (non-Javadoc)
	 * @see it.custom.printer.api.android.connection.PrinterConnection#connect(int, android.hardware.usb.UsbDevice, android.content.Context)
	 */
	@Override
	public int connect(int interfaceClass, UsbDevice connectionInfo, Context context) throws CustomException {		
		if (connectionInfo == null)
		{
			// A null device is error 6; a device with another vendor id is ERR_NOT_FOUND (7).
			throw new CustomException(6L);
		}
		if (connectionInfo.getVendorId() != VENDOR_ID)
		{
			throw new CustomException(ERR_NOT_FOUND);
		}
		try
		{
			// Any previous connection is closed before reopening, so connect can run again on the
			// same object.
			if (connection != null)
			{				
				connection.close();
				connection = null;
			}								
			this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			if (connectionInfo != null)
			{
				boolean found = false;
				for (int i = 0; i < connectionInfo.getInterfaceCount(); i++)
				{
					// Scans the interfaces in order and takes the first whose class equals
					// interfaceClass.
					usbInterface = connectionInfo.getInterface(i);
					if (usbInterface.getInterfaceClass() == interfaceClass)
					{
						// Only endpoints 0 and 1 are used. Whichever is OUT becomes writeEndpoint,
						// and the other becomes readEndpoint.
						writeEndpoint = usbInterface.getEndpoint(0);
						if (writeEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
						{
							// Setting readEndpoint lets the workers leave their idle branch,
							// unless state is 0.
							readEndpoint = usbInterface.getEndpoint(1);
						}
						else
						{
							readEndpoint = writeEndpoint;
							writeEndpoint = usbInterface.getEndpoint(1);
						}
						connection = this.usbManager.openDevice(connectionInfo);
						this.connected = true;
						try
						{
							connection.claimInterface(usbInterface, this.forceClaim);
						}
						catch(Exception ex)
						{
							// a failed claim is ignored
						}							
						Logger.info("Usb device SN:" + connection.getSerial());
						Logger.info("Usb device TX Packet Size:" + writeEndpoint.getMaxPacketSize());
						Logger.info("Usb device RX Packet Size:" + readEndpoint.getMaxPacketSize());
						this.connectionInfo = "VID:" + ByteUtils.toHex(connectionInfo.getVendorId()) + " PID:" + ByteUtils.toHex(connectionInfo.getProductId()) + " SN:" + connection.getSerial();						
						// Sends the control request before the first id query.
						this.prepareDevice();
						found = true;
						break;						
					}
				}
				if (!found)					
				{
					Logger.info("Interface " + interfaceClass + " Not found");
					throw new CustomException(ERR_NOT_FOUND);
				}
			}
			// 1 = connected
			this.state = 1;
			// connect returns the printer id, so -1 means the device replied with an unexpected
			// length.
			return getPrinterId();
		}
		catch(Exception ex)
		{
			Logger.error("USBConnect Error " + ex.getMessage());
			// Every failure above, including ERR_NOT_FOUND, becomes error 3. disconnect sets state
			// 2, which ends both workers, and only the constructor starts them.
			this.disconnect();
			throw new CustomException(3L, "Connection Error");
		}	
	}

	/* (non-Javadoc)
	 * @see it.custom.printer.api.android.connection.PrinterConnection#readBytes(byte[], int)
	 */
	@Override  
	public byte[] readBytes(byte[] bytesArray, int readSize) throws CustomException {
		byte[] rec;
		// A readSize outside 1..1024 is rejected before anything is sent.
		if (readSize <= 0 || readSize > 1024) throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");

		this.prepareDevice();
		this.writeBytes(bytesArray);			

		byte[] ret = this.read(readSize);
		int retlen;

		// A null or empty reply yields null, not an empty array; otherwise the bytes are copied
		// into a new array.
		retlen = ret != null ? ret.length : 0;

		if (retlen != 0)
		{
			rec = new byte[retlen];
			for (int i = 0; i < retlen; i++) rec[i] = (byte)ret[i];
		}
		else
		{
			rec = null;
		}
		return rec;		
	}


	@Override
	public synchronized void writeBytes(byte[] bytesArray) throws CustomException 
	{
		// Shares the object monitor with writeChunked, so concurrent writers, the keep-alive
		// thread among them, send whole buffers one after another.
		this.writeChunked(bytesArray, bytesArray.length);
	}

	/**
	 * Writes a buffer using chunks aligned with the endpoint maxPacketSize.
	 * A write that fails is reported as error 4.
	 */
	public synchronized void writeChunked(byte[] buffer, int len) throws CustomException
	{
		int trys = 0;
		byte[] chunk;
		int tx = 0;
		int offset = 0;
		// Chunks match the endpoint's max packet size. For example, 150 bytes with a 64-byte
		// packet go out as 64, 64 and 22.
		int maxPacketSize = writeEndpoint.getMaxPacketSize();
		chunk = new byte[maxPacketSize];
		try
		{
			do
			{
				// Refreshing lastActivityTime on every chunk keeps the keep-alive worker from
				// sending during long writes.
				lastActivityTime = System.currentTimeMillis();
				int thisChunkSize = 0;
				if (offset + maxPacketSize > len)
				{
					thisChunkSize = len - offset;
				}
				else
				{
					thisChunkSize = maxPacketSize;
				}
				for (int i = 0; i < thisChunkSize; i++) chunk[i] = buffer[i + offset];

				tx = connection.bulkTransfer(writeEndpoint, chunk, thisChunkSize, this.writeTimeout);

				// A transfer returning 0 or -1 retries the same chunk. Five misses in a row throw,
				// and any success resets the count.
				if (tx == -1 || tx == 0){
					if (++trys >= RETRY_LIMIT)
					{
						// error sending command to USB device
						throw new CustomException(4L);
					}
					continue;
				}
				trys = 0;
				// Advances by the bytes actually sent, so after a short transfer the next chunk
				// starts where the device stopped.
				offset += tx;						
			}
			while (offset < len);				
		} 
		catch (Exception ex)
		{		
			// The retry-limit exception and any other failure, such as a null connection, all
			// surface as error 4.
			throw new CustomException(4L);
		}
	}
	
	/* (non-Javadoc)
	 * @see it.custom.printer.api.android.connection.PrinterConnection#prepareDevice()
	 */
	@Override
	public void prepareDevice() throws CustomException
	{			
		// Adds the control request after the inherited preparation, and only on API level 16 or
		// above.
		super.prepareDevice();		
		// Android 4.1 and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			connection.controlTransfer((int)0x40, 0x00, 0x0001, 0x0000, null, (int)0x0000, (int)0x0000);						
		}
	}
		
	/* (non-Javadoc)
	 * @see it.custom.printer.api.android.connection.PrinterConnection#disconnect()
	 */
	@Override
	public void disconnect() throws CustomException 
	{
		// 2 = disconnected
		this.state = 2;
		// Each cleanup step has its own try, so a failure releasing the interface or stopping the
		// threads does not skip closing the connection.
		this.connected = false;
		try
		{
			this.connection.releaseInterface(this.usbInterface);
		}
		catch(Exception ex)
		{			
		}
		try
		{
			// Interrupting cuts short a worker's sleep; the threads exit on their next check of
			// state 2.
			readerThread.interrupt();
			readerThread = null;
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
		catch(Exception ex)
		{			
		}
		try
		{			
			if (connection != null)
			{				
				connection.close();
				connection = null;
			}
			Logger.info("Connection closed");
		}
		catch(Exception ex)
		{
			Logger.info("Connection closed ERROR");
		}
	}

	/* (non-Javadoc)
	 * @see it.custom.printer.api.android.connection.PrinterConnection#getTransportType()
	 */
	@Override
	public int getTransportType() {		
		return 2;
	}
	
	/**
	 * Read the printer id.
	 * @return printer ID Value or -1 if fail.
	 */
	@Override
	public int getPrinterId() throws CustomException
	{
		// Sends the probe tag and the model query back to back under ioLock. A one-byte reply is
		// the id, except 0xFF, which triggers the two-byte PRINTER_ID_FF read; any other length
		// gives -1.
		byte[] buffer = new byte[1024];
		if (connection == null) {
			throw new CustomException(3L);
		}	
		int len;
		synchronized(this.ioLock)
		{
			try {
				this.writeBytes(ByteUtils.toBytes(PrinterCommands.PROBE_EPOS_TAG));			
				this.writeBytes(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_MODEL));
				len = this.read(buffer);
				if (len != 1) return -1;
			}
			catch(Exception ex)
			{
				Logger.error("getPrinterId Error " + ex.getMessage());
				throw new CustomException(4L);
			}			

			int id =  ByteUtils.unsigned(buffer[0]);
			if (id == UNKNOWN_ID) return readPrinterIdFf();
			return id;		
		} 
	}
	
	@Override
	public int getPrinterIdExtended() throws CustomException {
		
		// Unlike the 0xFF fallback of getPrinterId, this does not call prepareDevice, and it
		// decodes only after releasing ioLock. A reply of 0x01 0x02 gives 258.
		byte[] buffer = new byte[1024];
		if (connection == null) throw new CustomException(3L);			
		int len;
		synchronized(this.ioLock)
		{
			try {
				this.writeBytes(ByteUtils.toBytes(PrinterCommands.PROBE_EPOS_TAG));			
				this.writeBytes(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_53));
				len = this.read(buffer);
			}
			catch(Exception ex)
			{
				Logger.error("getPrinterId Error " + ex.getMessage());
				throw new CustomException(4L);
			}			
		}
		// One byte? => return it.
		if (len == 1) 
		{
			return ByteUtils.unsigned(buffer[0]);
		}
		// Two bytes? => Handle bytes as unsigned short.
		if (len == 2) 
		{
			int low = ByteUtils.unsigned(buffer[1]);
			int high = ByteUtils.unsigned(buffer[0]);
			int result = (high << 8) | low;
			return result;
		}
		return -1;
	}
}
