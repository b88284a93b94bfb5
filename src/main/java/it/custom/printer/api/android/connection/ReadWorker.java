/*
 * Background loop that drains the printer's read endpoint into the shared receiveBuffer. It idles
 * while state is 0 or no endpoint is set, and returns once state becomes 2.
 */
package it.custom.printer.api.android.connection;

class ReadWorker implements Runnable {
	final UsbPrinter printer;
	
	ReadWorker(UsbPrinter c) {printer = c;}
	
	@Override
	public void run() {
		byte[] data = new byte[512];
		while (true)
		{
            // 2 = disconnected
            if (printer.state == 2) return;
            
            // 0 = sleeping
            if (printer.state == 0 || printer.readEndpoint == null) {
                    try
                    {
                    	Thread.sleep(50);
                    }
                    catch(Exception ex)
                    {                                               
                    }									
                    continue;
            }	
            int dataLen = 0;
            try
            {
            	// Each pass waits at most readTimeout for up to 512 bytes. A failed transfer
            	// leaves dataLen at 0, and a negative result is ignored too.
            	dataLen = printer.connection.bulkTransfer(printer.readEndpoint, data, 512, printer.readTimeout);
            }
            catch(Exception whateverError)
            {
            	// transfer errors are ignored, the next loop retries
            }
            if (dataLen > 0)
            {
            	// Locking keeps each block whole for code that also synchronizes on the buffer.
            	synchronized (printer.receiveBuffer)
            	{
            		for (int i = 0; i < dataLen; i++)
            		{
            			printer.receiveBuffer.add((byte)data[i]);
            		}
            	}
            }							
		}			
	}
}
