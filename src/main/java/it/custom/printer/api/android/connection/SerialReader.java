/*
 * Runs as one thread per SerialConnection and moves bytes from the port's input stream into the
 * shared receiveBuffer while holding its monitor. It sleeps 50 ms per pass while idle and ends
 * when state becomes 2.
 */
package it.custom.printer.api.android.connection;

/**
 * Port reader
 */
class SerialReader implements Runnable {

  final SerialConnection connection;

  SerialReader(SerialConnection conn) {
    this.connection = conn;
  }

  @Override
  public void run() {

    int readed;
    byte[] b = new byte[1024];

    while (connection.state != 2) {
      if (connection.state != 0 && connection.inStream != null) {
        readed = 0;
        try {
          // Only when available reports bytes is the stream read, so the loop does not block;
          // errors count as no bytes.
          if (connection.inStream.available() > 0) {
            readed = connection.inStream.read(b);
          }
        }
        catch (Exception e) {
          readed = 0;
        }
        if (readed > 0) {
          synchronized (connection.receiveBuffer) {
            for (int i = 0; i < readed; i++) {
              connection.receiveBuffer.add(b[i]);
            }
          }
        }
      }
      else {
        try {
          Thread.sleep(50);
        }
        catch (Exception e) {
        }
      }
    }
  }
}
