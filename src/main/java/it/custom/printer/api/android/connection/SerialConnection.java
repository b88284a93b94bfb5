/*
 * Manages a printer link over a device file that is opened for both reading and writing. The
 * constructor starts a SerialReader and a SerialKeepAlive thread, which wait until connect opens
 * the streams and sets state 1; disconnect sets state 2, which ends them. Commands go out through
 * the synchronized write, and connect finishes by querying the printer id, so connect fails when
 * no id can be read.
 */
package it.custom.printer.api.android.connection;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class SerialConnection extends PrinterConnection {

  /**
   * This is the same interned literal as in EthernetConnection, so id queries of all connections
   * of both kinds share this monitor.
   */
  private String lock = "lock";
  File portFile = null;
  static final ByteBuffer readBuffer = ByteBuffer.allocate(4096);
  FileOutputStream outStream = null;
  FileInputStream inStream = null;

  public SerialConnection() {

    connected = false;
    readerThread = new Thread(new SerialReader(this));
    readerThread.start();
    keepAliveThread = new Thread(new SerialKeepAlive(this));
    keepAliveThread.start();
  }

  @Override
  protected void finalize() throws Throwable {
    this.disconnect();
    super.finalize();
  }

  /**
   * Connect.
   *
   * @param portName the port
   *
   * @return the int
   *
   * @throws CustomException the custom exception
   */
  @Override
  public int connect(String portName) throws CustomException {

    int printerId;
    try {
      // The same file backs both streams; if either open fails, connect disconnects and throws
      // code 3.
      portFile = new File(portName);
      outStream = new FileOutputStream(portFile);
      inStream = new FileInputStream(portFile);

      connectionInfo = "DEVPORT:" + portName;
      // Set before getPrinterId, whose precondition checks connected and inStream.
      connected = true;
      state = 1;
      printerId = getPrinterId();
      return printerId;
    }
    catch (Exception e) {
      Logger.logError("COMConnect Error " + e.getMessage());
      disconnect();
      throw new CustomException(3L, "Connection Error");
    }
  }

  @Override
  public byte[] read(byte[] writeBuf, int readSize) throws CustomException {

    byte[] buf;
    byte[] ret;
    int readed;

    // readSize must be 1 to 1024, or code 2 is thrown before anything is written; an empty answer
    // gives null.
    if (readSize <= 0 || readSize > 1024) {
      throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
    }
    checkConnection();

    write(writeBuf);
    buf = read(readSize);
    readed = buf != null ? buf.length : 0;

    if (readed != 0) {
      ret = new byte[readed];
      for (int i = 0; i < readed; i++) {
        ret[i] = buf[i];
      }
    }
    else {
      ret = null;
    }
    return ret;
  }

  @Override
  public synchronized void write(byte[] buf) throws CustomException {

    try {
      // Stamped first to postpone the keep-alive; synchronized so that the keep-alive byte cannot
      // interleave with a command.
      lastActivityTime = System.currentTimeMillis();

      outStream.write(buf);
      outStream.flush();
    }
    catch (Exception e) {
      throw new CustomException(3L, "Connection Error");
    }
  }

  @Override
  public void checkConnection() throws CustomException {

    super.checkConnection();
  }

  @Override
  public void disconnect() throws CustomException {

    // Set first so both worker loops end; a repeated call reaches null thread fields, and the
    // exception is swallowed.
    state = 2;

    try {
      readerThread.interrupt();
      readerThread = null;
      keepAliveThread.interrupt();
      keepAliveThread = null;

      connected = false;
    }
    catch (Exception e) {

    }
    try {
      portFile = null;

      connected = false;
      // Each stream is closed in its own try, so a failure while closing the output still lets the
      // input be closed.
      if (outStream != null) {
        try {
          outStream.close();
        }
        catch (Exception e) {
        }
        outStream = null;
      }
      if (inStream != null) {
        try {
          inStream.close();
        }
        catch (Exception e) {
        }
        inStream = null;
      }
      Logger.log("Connection closed");
    }
    catch (Exception e) {
      Logger.log("Connection closed ERROR");
    }
    finally {
      portFile = null;
      outStream = null;
      inStream = null;
    }
  }

  @Override
  public int getConnectionType() {
    return 3;
  }

  /**
   * Gets the printer id.
   *
   * @return the printer id
   *
   * @throws CustomException the custom exception
   */
  @Override
  public int getPrinterId() throws CustomException {

    int printerId;
    byte[] b = new byte[1024];
    byte[] mybuf;

    // Requires streams opened by connect; the check uses connected and inStream in place of a
    // socket.
    if (inStream == null || !connected) {
      throw new CustomException(3L);
    }

    checkConnection();

    synchronized (lock) {
      int nread;
      try {
        // Sends the probe tag, then the model query. A return of exactly 1 makes that byte the id,
        // other counts give -1, and 255 switches to the two-byte query under the same reentrant
        // lock.
        mybuf = ByteUtils.toBytes(PrinterCommands.PROBE_EPOS_TAG);
        write(mybuf);
        mybuf = ByteUtils.toBytes(PrinterCommands.PRINTER_ID_MODEL);
        write(mybuf);
        nread = read(b);
      }
      catch (Exception e) {
        Logger.logError("getPrinterId Error " + e.getMessage());
        throw new CustomException(4L);
      }
      if (nread != 1) {
        return -1;
      }
      printerId = ByteUtils.toUnsigned(b[0]);
      // 0xFF: the id has to be read with the two-byte query
      if (printerId == 255) {
        return (readPrinterIdFallback());
      }
    }
    return printerId;
  }

  @Override
  public int getPrinterIdAlt() throws CustomException {

    // A one-byte reply is the id, two bytes are combined high byte first, and other counts give
    // -1.
    int printerId;
    byte[] b = new byte[1024];
    byte[] mybuf;

    if (inStream == null || !connected) {
      throw new CustomException(3L);
    }

    checkConnection();

    synchronized (lock) {
      try {
        mybuf = ByteUtils.toBytes(PrinterCommands.PROBE_EPOS_TAG);
        write(mybuf);
        mybuf = ByteUtils.toBytes(PrinterCommands.PRINTER_ID_53);
        write(mybuf);
        int nread = read(b);
        if (nread == 1) {
          printerId = ByteUtils.toUnsigned(b[0]);
          return printerId;
        }
        else {
          if (nread == 2) {
            printerId = (ByteUtils.toUnsigned(b[0]) << 8) | ByteUtils.toUnsigned(b[1]);
            return printerId;
          }
          return -1;
        }
      }
      catch (Exception e) {
        Logger.logError("getPrinterId Error " + e.getMessage());
        throw new CustomException(4L);
      }
    }
  }

  /**
   * Sends only PRINTER_ID_FF and needs two bytes back, so 0x00 and 0xFF give 255; other counts
   * give -1.
   */
  private int readPrinterIdFallback() throws CustomException {

    int printerId;
    byte[] b = new byte[1024];
    byte[] mybuf;

    if (inStream == null || !connected) {
      throw new CustomException(3L);
    }
    checkConnection();

    synchronized (lock) {
      try {
        mybuf = ByteUtils.toBytes(PrinterCommands.PRINTER_ID_FF);
        write(mybuf);
        int nread = read(b);
        if (nread != 2) {
          return -1;
        }
        printerId = (ByteUtils.toUnsigned(b[0]) << 8) | ByteUtils.toUnsigned(b[1]);
      }
      catch (Exception e) {
        Logger.logError("getPrinterIdFF Error " + e.getMessage());
        throw new CustomException(4L);
      }

    }
    return printerId;
  }

}
