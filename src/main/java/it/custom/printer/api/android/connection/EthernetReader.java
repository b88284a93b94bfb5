/*
 * Runs as one thread per EthernetConnection. It polls the socket's input stream and appends each
 * chunk read to the shared receiveBuffer while holding that buffer's monitor. It waits in 50 ms
 * steps while state is 0 or there is no socket, and it ends when state becomes 2.
 */
package it.custom.printer.api.android.connection;

/**
 * Socket reader
 */
class EthernetReader implements Runnable {

  final EthernetConnection connection;

  EthernetReader(EthernetConnection conn) {
    this.connection = conn;
  }

  @Override
  public void run() {

    Boolean first = true;
    int readed;
    byte[] b = new byte[1024];

    while (connection.state != 2) {
      if (connection.state != 0 && connection.socket != null) {
        // The socket read timeout is applied once, on this thread's first active pass.
        if (first) {
          try {
            connection.socket.setSoTimeout(connection.readTimeout);
          }
          catch (Exception e) {
          }
          first = false;
        }
        readed = 0;
        try {
          // Reading only when available reports bytes keeps read from blocking; errors count as
          // zero bytes.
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
