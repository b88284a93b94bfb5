/*
 * Runs as one thread per SerialConnection and writes a single byte through the synchronized write
 * once more than 20 s pass without activity, checking once a second. While the connection is idle,
 * it keeps resetting lastActivityTime every 100 ms, and it stops when state becomes 2.
 */
package it.custom.printer.api.android.connection;

/**
 * Sends a keep-alive byte after 20 seconds without activity
 */
class SerialKeepAlive implements Runnable {

  final SerialConnection connection;

  SerialKeepAlive(SerialConnection conn) {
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
          // Reset even if the write failed, so the next try waits another 20 s.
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
