/*
 * Manages a printer link over TCP and finds printers on the local network by UDP broadcast.
 * discover runs a BroadcastScanner thread, waits for it, and takes the addresses it collected from
 * static fields. Each instance starts an EthernetReader and an EthernetKeepAlive thread in its
 * constructor. These threads share the socket, streams, state and lastActivityTime with this
 * class, and they wait until connect opens the socket and sets state 1. Commands go out through
 * the synchronized write, and connect ends by querying the printer id, so connect fails when no id
 * can be read; disconnect sets state 2, which ends both worker loops.
 */
package it.custom.printer.api.android.connection;

import android.content.Context;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The Class EthernetConnection. This class manage a connection to the printer over the Ethernet.
 */
public class EthernetConnection extends PrinterConnection {

  /** The Constant defaultPort. */
  public static final int defaultPort = 9100;

  /**
   * The scanner's send socket is bound to sendPort and also sends its probe to that port; replies
   * are expected on receivePort.
   */
  private static final int sendPort = 15000;
  private static final int receivePort = 15001;
  /**
   * A probe is ceTag followed by zeroTag; a reply counts as a printer only if it contains both
   * ceTag and macTag.
   */
  private static final String ceTag = "<CE>";
  private static final String zeroTag = "<0000>";
  private static final String macTag = "<MAC>";
  /**
   * Number of failed probe sends that scan tolerates before it gives up with error 8.
   */
  private static final int maxRetries = 5;
  private static final int connectTimeoutMs = 3000;

  DataOutputStream outStream;
  DataInputStream inStream;
  Socket socket = null;

  /**
   * String literals are interned, so this is the same object as SerialConnection's lock, and id
   * queries of every connection of both kinds synchronize on one monitor.
   */
  private String lock = "lock";
  /**
   * Result and timeout of the last discovery, passed between discover and the scanner thread;
   * discover reads foundAddresses only after join returns.
   */
  static String[] foundAddresses;
  static int timeoutMillis;

  /**
   * The Class BroadcastScanner.
   */
  static class BroadcastScanner extends Thread {

    int deviceCount = 0;
    /**
     * Failures are stored here instead of thrown, so that discover can report them after the
     * thread ends.
     */
    CustomException error = null;

    /**
     * Walks the network interfaces and returns the first broadcast address of an interface whose
     * name contains wlan0 or eth0, or null when none has one or the lookup fails.
     */
    private InetAddress getBroadcastAddress() {

      InetAddress bcast = null;

      try {
        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
        while (bcast == null && niEnum.hasMoreElements()) {
          NetworkInterface ni = niEnum.nextElement();
          String niName = ni.getName();
          if (niName.contains("wlan0") || niName.contains("eth0")) {
            for (InterfaceAddress addr : ni.getInterfaceAddresses()) {
              bcast = addr.getBroadcast();
              if (bcast != null) {
                break;
              }
            }
          }
        }
      }
      catch (SocketException e) {
        e.printStackTrace();
      }

      return bcast;
    }

    CustomException getError() {
      return error;
    }

    void scan() throws CustomException {
      InetAddress bcast = null;
      InetAddress bcastIf = null;
      DatagramSocket sendSocket, receiveSocket;
      String[] foundAddressesTmp = new String[128];

      byte[] buf = new byte[1024];
      try {
        sendSocket = new DatagramSocket(sendPort);
        sendSocket.setReuseAddress(true);
        sendSocket.setBroadcast(true);
        receiveSocket = new DatagramSocket(receivePort);
        // This 200 ms timeout is what ends each listening pass.
        receiveSocket.setSoTimeout(200);
      }
      catch (Exception e) {
        // Any creation failure, such as a port already bound, is reported as error 8 and leaves no
        // result.
        error = new CustomException(8L, "Socket Creation Error");
        return;
      }

      int tries = 0;
      long startTime = System.currentTimeMillis();
      try {

        while ((startTime + timeoutMillis) >= System.currentTimeMillis()) {
          bcast = null;
          bcastIf = null;
          try {
            bcast = InetAddress.getByName("255.255.255.255");
            try {
              // Lookup failures are ignored, and the global broadcast is still sent.
              bcastIf = getBroadcastAddress();
            }
            catch (Exception e) {
            }
            // send the discovery packet to the broadcast addresses
            if (bcast != null) {
              sendSocket.send(new DatagramPacket(((ceTag + zeroTag).getBytes()), ceTag.length() + zeroTag.length(), bcast, sendPort));
            }
            if (bcastIf != null) {
              sendSocket.send(new DatagramPacket(((ceTag + zeroTag).getBytes()), ceTag.length() + zeroTag.length(), bcastIf, sendPort));
            }
          }
          catch (Exception e) {
            // A failed send is retried after 1200 ms, and startTime is reset so the retry gets a
            // full timeout window; the fifth failure closes both sockets and ends the scan with
            // error 8.
            tries++;
            Logger.logError("Send UDP error: Try " + tries + " of " + maxRetries + " Error:" + e.toString());
            if (tries >= maxRetries) {
              receiveSocket.close();
              sendSocket.close();
              error = new CustomException(8L, "Send UDP message Error");
              return;
            }
            try {
              Thread.sleep(1200);
            }
            catch (Exception e1) {
            }
            startTime = System.currentTimeMillis();
          }
          // read udp packet
          do {
            try {
              DatagramPacket rxpkt = new DatagramPacket(buf, buf.length);
              receiveSocket.receive(rxpkt);
              String replyMessage = ByteUtils.toText(buf, rxpkt.getLength());
              // store the ip if valid
              if (replyMessage.indexOf(ceTag) != -1 && replyMessage.indexOf(macTag) != -1) {
                // Slashes are stripped from the address text before it is stored and compared.
                String ip = rxpkt.getAddress().toString().replace("/", "");
                // Linear duplicate check, so a printer that answers every round is stored once.
                boolean dup = false;
                for (int a = 0; a < deviceCount; a++) {
                  if (ip.compareTo(foundAddressesTmp[a]) == 0) {
                    dup = true;
                    break;
                  }
                }
                if (!dup) {
                  foundAddressesTmp[deviceCount++] = ip;
                }
              }
            }
            catch (Exception e) {
              // Any receive exception, normally the 200 ms timeout, ends the listening pass after
              // a 100 ms pause and starts the next round.
              try {
                Thread.sleep(100);
              }
              catch (Exception e1) {
              }
              break;
            }
          } while (true);
        }
      }
      finally {
        // Both sockets are closed on every exit from the loop, including exceptions, so the fixed
        // ports are released for the next scan.
        receiveSocket.close();
        sendSocket.close();
      }

      // transfer partial result to result array
      if (deviceCount == 0) {
        foundAddresses = null;
        return;
      }
      foundAddresses = new String[deviceCount];
      for (int a = 0; a < deviceCount; a++) {
        foundAddresses[a] = foundAddressesTmp[a];
      }
      return;
    }

    @Override
    public void run() {
      try {
        // A thrown CustomException is kept in error, so that discover can rethrow it on the
        // calling thread.
        scan();
      }
      catch (CustomException e) {
        error = e;
      }
    }

  }

  /**
   * Discovers printers on the local network by UDP broadcast.
   * 
   * @param timeoutMillis the timeout millis
   * @param context the context
   * 
   * @return the addresses found, or null if none
   * 
   * @throws CustomException the custom exception
   */
  public static String[] discover(int timeoutMillis, Context context) throws CustomException {

    // Cleared first, so a failed scan cannot return addresses from an earlier call.
    foundAddresses = null;
    EthernetConnection.timeoutMillis = timeoutMillis;
    BroadcastScanner scan = new BroadcastScanner();
    scan.start();
    try {
      // join makes discover block until the scan ends, which is about timeoutMillis or longer
      // after send retries; an interrupt while waiting is swallowed.
      scan.join();
    }
    catch (Exception e) {
    }
    CustomException e = scan.getError();
    if (e != null) {
      throw e;
    }
    return foundAddresses;
  }

  /**
   * Instantiates a new ethernet connection.
   */
  public EthernetConnection() {

    // Both worker threads start here, before any connect, and stay idle until state leaves 0 and
    // the socket or stream they check exists.
    connected = false;
    readerThread = new Thread(new EthernetReader(this));
    readerThread.start();
    keepAliveThread = new Thread(new EthernetKeepAlive(this));
    keepAliveThread.start();
  }

  @Override
  protected void finalize() throws Throwable {
    // A second disconnect finds the thread fields already null; the resulting exception is
    // absorbed by disconnect's first catch.
    this.disconnect();
    super.finalize();
  }

  /**
   * Connect.
   *
   * @param ip the ip
   * @param port the port
   *
   * @return the int
   *
   * @throws CustomException the custom exception
   */
  @Override
  public int connect(String ip, int port) throws CustomException {

    int printerId;

    Logger.log("Start Connect...");

    try {

      // An earlier socket is shut down and dropped, so that reconnecting replaces it.
      if (socket != null) {
        if (socket.isConnected()) {
          socket.shutdownInput();
          socket.shutdownOutput();
          socket.close();
        }
        socket = null;
      }

      socket = new Socket();
      // Waits at most connectTimeoutMs, 3000 ms, for the TCP connection.
      socket.connect(new InetSocketAddress(ip, port), connectTimeoutMs);
      socket.setKeepAlive(true);
      socket.setTcpNoDelay(true);
      connected = true;
      outStream = new DataOutputStream(socket.getOutputStream());
      inStream = new DataInputStream(socket.getInputStream());

      connectionInfo = "IP:" + ip + " PORT:" + port;
      // state 1 lets the worker threads start using the socket and streams, and it is set before
      // the id query is sent.
      state = 1;
      // The connection succeeds only if the id query does; a failure goes to the catch below,
      // which disconnects and throws code 3.
      printerId = getPrinterId();
      return printerId;
    }
    catch (Exception e) {
      Logger.logError("ETHConnect Error " + e.getMessage());
      // disconnect sets state 2, which ends both worker threads, and only the constructor starts
      // them.
      disconnect();
      throw new CustomException(3L, "Connection Error");
    }
  }

  @Override
  public byte[] read(byte[] writeBuf, int readSize) throws CustomException {

    byte[] buf;
    byte[] ret;
    int readed;

    // readSize must be 1 to 1024; for example, 0 or 1025 throws code 2 before anything is sent.
    if (readSize <= 0 || readSize > 1024) {
      throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
    }
    checkConnection();

    write(writeBuf);
    buf = read(readSize);
    // A null or empty answer yields null; otherwise the bytes are copied into a new array of the
    // same length.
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
      // Stamping lastActivityTime first postpones the keep-alive by 20 s; because the method is
      // synchronized on the instance, a keep-alive byte from the other thread cannot land inside a
      // command.
      lastActivityTime = System.currentTimeMillis();
      outStream.write(buf);
      outStream.flush();
    }
    catch (Exception e) {
      // Any failure, including outStream still being null before connect, becomes code 3.
      throw new CustomException(3L, "Connection Error");
    }
  }

  @Override
  public void checkConnection() throws CustomException {

    super.checkConnection();
  }

  @Override
  public void disconnect() throws CustomException {

    // state 2 is set first, so both worker loops exit at their next check.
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

      connected = false;
      if (socket != null) {
        try {
          socket.close();
        }
        catch (Exception e) {
        }
        socket = null;
        inStream = null;
        outStream = null;
      }
      Logger.log("Connection closed");
    }
    catch (Exception e) {
      Logger.log("Connection closed ERROR");
    }
    finally {
      // Fields are cleared again in finally, so they end null even if logging throws.
      socket = null;
      inStream = null;
      outStream = null;

    }
  }


  @Override
  public int getConnectionType() {
    return 1;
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

    if (socket == null || !socket.isConnected()) {
      throw new CustomException(3L);
    }

    checkConnection();

    // The lock keeps the probe, the query and the read of the answer together, so another id query
    // cannot interleave.
    synchronized (lock) {
      int nread;
      try {
        // Sends the probe tag and then the model query; read must return 1, and any other count
        // gives -1.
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
        // readPrinterIdFallback synchronizes on the same lock again, which Java allows because
        // monitors are reentrant.
        return (readPrinterIdFallback());
      }
    }
    return printerId;
  }

  @Override
  public int getPrinterIdAlt() throws CustomException {

    // Queries with PRINTER_ID_53: a one-byte reply is the id as an unsigned value, a two-byte
    // reply is combined high byte first, and any other count gives -1.
    int printerId;
    byte[] b = new byte[1024];
    byte[] mybuf;

    if (socket == null || !socket.isConnected()) {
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
            // For example, bytes 0x01 and 0x2C give 0x012C, which is 300.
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
   * Sends PRINTER_ID_FF alone, without the probe tag, and needs read to return 2; the two bytes
   * are combined high byte first, and other counts give -1.
   */
  private int readPrinterIdFallback() throws CustomException {

    int printerId;
    byte[] b = new byte[1024];
    byte[] mybuf;

    if (socket == null || !socket.isConnected()) {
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
