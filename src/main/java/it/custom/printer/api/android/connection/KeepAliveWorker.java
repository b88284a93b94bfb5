package it.custom.printer.api.android.connection;

/**
 * Sends a single status byte when the printer has been idle for more than 20 seconds.
 */
class KeepAliveWorker implements Runnable {
	final UsbPrinter printer;
	
	KeepAliveWorker(UsbPrinter c) {printer = c;}
	
	@Override
	public void run() {
		byte statusCommand[] = {0x18};	
		while (true) {
			// The idle clock restarts whenever the inner loop breaks out, after a sleep pass or
			// after a status byte.
			printer.lastActivityTime = System.currentTimeMillis();
			while (true) {	
				// 2 = disconnected
				if (printer.state == 2) return;
				// 0 = sleeping
				if (printer.state == 0 || printer.readEndpoint == null) {
					try { Thread.sleep(100); } catch(Exception ex) {}
					break;
				}
				try { Thread.sleep(1000); } catch(Exception ex) {}
				// send a status byte after 20 seconds without activity
				if ((printer.lastActivityTime + 20000) < System.currentTimeMillis()) {
					try {
						// This write updates lastActivityTime itself, so the next status byte comes
						// about 20 seconds later.
						printer.writeBytes(statusCommand);
					} catch(Exception error) {
					}
					break;						
				}
			}				
		}
	}
}
