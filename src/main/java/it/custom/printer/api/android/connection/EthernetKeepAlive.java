/*
 * Runs as one thread per EthernetConnection and writes a single byte through its write once more
 * than 20 s pass without activity, checking once a second. While the connection is idle, it resets
 * lastActivityTime every 100 ms so the count starts at activation, and it stops when state becomes
 * 2.
 */
package it.custom.printer.api.android.connection;

/**
 * Sends a keep-alive byte after 20 seconds without activity
 */
class EthernetKeepAlive implements Runnable {

  final EthernetConnection connection;

  EthernetKeepAlive(EthernetConnection conn) {
    this.connection = conn;
  }

  @Override
  public void run() {

    byte[] buf = new byte[1];
    buf[0] = 0x18;


    connection.lastActivityTime = System.currentTimeMillis();

    while (connection.state != 2) {

      if (connection.state != 0 && connection.inStream != null) {

        try {
          Thread.sleep(1000);
        }
        catch (Exception e) {
        }

        if (connection.lastActivityTime + 20000 < System.currentTimeMillis()) {
          try {
            connection.write(buf);
          }
          catch (Exception e) {
          }
          // Reset even when the write fails, so a failing link is tried every 20 s rather than
          // every second.
          connection.lastActivityTime = System.currentTimeMillis();
        }
      }
      else {
        try {
          Thread.sleep(100);
        }
        catch (Exception e) {
        }
        connection.lastActivityTime = System.currentTimeMillis();
      }
    }
  }

}
