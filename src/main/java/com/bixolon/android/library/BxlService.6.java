package com.bixolon.android.library;
import android.os.SystemClock;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BxlService {
	private int Com_Mode;

	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	private boolean connectState = false;
	/**
	 * Receive area shared with the connected thread. Every reply parser here reads a fixed layout
	 * from index 0: a lead byte at [0], 0x80 at [1], a length at [2], a status at [3] and data
	 * from [4].
	 */
	private byte[] recvBuffer = new byte[3072 + 2];
	private int recvBytes;

	/**
	 * Static, so every instance shares it. It is cleared before each request and polled until it
	 * reads true again.
	 */
	static boolean recievedState = true;
	private int MsgType;

	/**
	 * m_lState is set to 605 after a successful IcOn and back to 600 after a successful IcOff.
	 * Several calls refuse to run while it is 604 or 605.
	 */
	private int m_lState = 600;

	private static final byte[] IC_PowerON = { 0x1F, 0x53, 0x12 };
	private static final byte[] IC_PowerOFF = { 0x1F, 0x53, 0x11 };
	private static final byte[] IC_StatusGet = { 0x1F, 0x53, 0x17 };
	private static final byte[] IC_ApduHeader = { 0x1F, 0x53, 0x15 };

	private byte[] MsrTrack3 = new byte[200];
	private int MsrTrack3_Status = 0;
	private boolean bTerminate = false;
	private boolean mKeepConnection;

	public static int iMsrReadMode = 1;

	/**
	 * Returns a copy of the stored track and clears MsrTrack3_Status, so each track is handed out
	 * at most once. Returns null when nothing is pending, the model does not match or reconnecting
	 * fails.
	 */
	public byte[] MsrTrack3() {

		byte[] bRetMsr = null;
		TextLog.log.o("BXLSERVICE", "Msrtrack3");

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE", "MsrTrack3_Bluetooth reconnect fail");
				return null;
			}
		}

		int printertype = GetPrinterModel();

		if (printertype == 2000 || printertype == 3000 || printertype == 2002
				|| printertype == 4000) {

			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}

			if (MsrTrack3_Status != 0) {
				bRetMsr = new byte[MsrTrack3.length];
				for (int i = 0; i < MsrTrack3.length; i++)
					bRetMsr[i] = MsrTrack3[i];
				MsrTrack3_Status = 0;
			}
		}

		// In mode 2 without mKeepConnection, the link is dropped after each call.
		if (Com_Mode == 2 && mKeepConnection == false)
			Disconnect(0);

		return bRetMsr;
	}

	/**
	 * Powers on the card. The reply data length is recvBuffer[2] - 1, because the length byte also
	 * counts the status byte. For example, a length of 5 copies 4 bytes, taken from [4] to [7],
	 * into pRecvBuf.
	 */
	public int IcOn(byte[] pRecvBuf, int[] pRecvDataLen) {

		int iRet = 0;

		TextLog.log.o("BXLSERVICE", "icOn");

		if (iMsrReadMode != 8 && m_lState == 604) {
			return iRet = 103;
		}

		iRet = GetStatus();
		// These status codes still allow the card command to go ahead. Any other code is returned
		// unchanged.
		if (iRet == 0 || iRet == 604
				|| iRet == 605
				|| iRet == 603) {
		} else {
			TextLog.log.o("BXLSERVICE", "IcOn_Printer status fail : " + iRet);
			return iRet;
		}

		if (GetPrinterModel() != 2000) {
			return iRet = 103;
		}

		iRet = write(IC_PowerON);

		if (iRet == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "IcOn_write_ERROR");
			recievedState = true;

			// Teardown order: interrupt the thread, set bTerminate, and wait 100 ms so the thread
			// can see the flag. Only then cancel and drop it. The same sequence appears wherever
			// the link is closed.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.o("BXLSERVICE",
					"IcOn_Unable to write; closed the socket and get out");
			return iRet;
		}

		MsgType = 1;
		recievedState = false;
		recvBytes = 0;

		// On timeout the result of write() is kept as the return value
		readloop: for (int waiting = 0; true; waiting++) {

			// The loop polls every 100 ms. About 101 polls give roughly a 10 second timeout.
			if (waiting > 100) {
				break readloop;
			}

			if (recievedState == true) {
				if (recvBuffer[0] == (byte) 0x02
						&& (recvBuffer[1] & 0xFF) == 0x80) {

					int nRet = 0;

					// Status byte. It is 0 when the card is now powered, which moves m_lState to
					// 605.
					nRet = recvBuffer[3];

					if (nRet == 0)
						m_lState = 605;
					recvBytes = 0;
					iRet = (nRet & 0xff);
					break readloop;
				} else {
					connectState = false;
					recievedState = true;
					recvBytes = 0;
					TextLog.log.o("BXLSERVICE",
							"IcOn_Unable to read; close the socket and get out");

					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
					if (mConnectedThread != null) {
						mConnectedThread.interrupt();
						bTerminate = true;
						SystemClock.sleep(100);
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log.o("BXLSERVICE",
							"IcOn_Unable to read; closed the socket and get out");
					return iRet = 403;
				}

			} else {
				SystemClock.sleep(100);
			}
		}
		try {
			// This also runs after a timeout, so it copies whatever is left in recvBuffer.
			// pRecvBuf must hold recvBuffer[2] - 1 bytes, or the copy fails with 102.
			pRecvDataLen[0] = recvBuffer[2] - 1;
			for (int i = 0; i < pRecvDataLen[0]; i++) {
				pRecvBuf[i] = recvBuffer[i + 4];
			}
		} catch (Exception e) {

			TextLog.log.o("BXLSERVICE", e.toString());
			return iRet = 102;
		}

		return iRet;
	}

	/**
	 * Powers off the card. A reply shorter than 4 bytes or with a bad header gives 403. Status 0
	 * returns m_lState to 600.
	 */
	public int IcOff() {

		int[] iRet = new int[1];
		iRet[0] = 0;

		TextLog.log.o("BXLSERVICE", "icOff");

		if (iMsrReadMode != 8 && m_lState == 604) {
			return iRet[0] = 103;
		}

		iRet[0] = GetStatus();
		if (iRet[0] == 0 || iRet[0] == 604
				|| iRet[0] == 605
				|| iRet[0] == 603) {
		} else {
			TextLog.log.o("BXLSERVICE", "IcOff_Printer status fail : " + iRet[0]);
			return iRet[0];
		}

		if (GetPrinterModel() != 2000) {
			return iRet[0] = 103;
		}

		iRet[0] = 0;

		iRet[0] = write(IC_PowerOFF);

		if (iRet[0] == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "IcOff_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.o("BXLSERVICE",
					"IcOff_Unable to write; closed the socket and get out");
			return iRet[0];
		}

		iRet[0] = 0;
		MsgType = 1;
		recievedState = false;
		recvBytes = 0;

		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.o("BXLSERVICE",
						"IcOff_Unable to read; close the socket and get out");

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log.o("BXLSERVICE",
						"IcOff_Unable to read; close the socket and get out");
				return iRet[0] = 403;
			}
			// recvBytes must be nonzero, so an empty completion does not count as a reply.
			if (recievedState == true && recvBytes != 0) {

				if (recvBytes < 4
						|| !(recvBuffer[0] == (byte) 0x02 && recvBuffer[1] == (byte) 0x80)) {
					recvBytes = 0;
					return iRet[0] = 403;
				}

				int nRet = 0;
				nRet = recvBuffer[3];

				if (nRet == 0)
					m_lState = 600;
				recvBytes = 0;
				iRet[0] = nRet;
				break readloop;
			} else {
				SystemClock.sleep(100);
			}
		}

		return iRet[0];
	}

	/**
	 * A valid status reply must have the length byte 7. Six bytes from [4] onward are then copied,
	 * so pRecvBuf needs at least 6 bytes. The card status byte [3] is returned unsigned.
	 */
	public int IcGetStatus(byte[] pRecvBuf) {

		int iRet = 0;

		TextLog.log.o("BXLSERVICE", "IcGetStatus");

		if (iMsrReadMode != 8 && m_lState == 604) {
			return iRet = 103;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE", "MsrTrack3_Bluetooth reconnect fail");
				return 401;
			}
		}

		if (GetPrinterModel() != 2000) {
			return iRet = 103;
		}

		iRet = write(IC_StatusGet);

		if (iRet == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "IcGetStatus_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log
					.o("BXLSERVICE",
							"IcGetStatus_Unable to write; closed the socket and get out");
			return iRet;
		}

		MsgType = 1;
		recievedState = false;
		recvBytes = 0;

		// On timeout the result of write() is kept as the return value
		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				break readloop;
			}

			if (recievedState == true) {

				if (recvBuffer[0] != (byte) 0x02
						|| (recvBuffer[1] & 0xFF) != 0x80
						|| recvBuffer[2] != 7) {
					recvBytes = 0;
					iRet = 403;
					break readloop;
				}

				recvBytes = 0;
				try {
					for (int i = 0; i < recvBuffer[2] - 1; i++) {
						pRecvBuf[i] = recvBuffer[i + 4];
					}
				} catch (Exception e) {

					TextLog.log.o("BXLSERVICE", e.toString());
					return iRet = 102;
				}

				return iRet = (recvBuffer[3] & 0xff);

			} else {
				SystemClock.sleep(100);
			}
		}

		// This is reached only by timeout. It closes the link and returns the write() result.
		connectState = false;
		recievedState = true;
		recvBytes = 0;
		TextLog.log
				.o("BXLSERVICE",
						"IcGetStatus_Unable to read; close the socket and get out");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.interrupt();
			bTerminate = true;
			SystemClock.sleep(100);
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		TextLog.log
				.o("BXLSERVICE",
						"IcGetStatus_Unable to read; close the socket and get out");
		return iRet;
	}

	/**
	 * Sends raw bytes and returns the raw reply unparsed. nReadLen[0] gives the capacity on input
	 * and the received count on output. It is refused in mode 3 and while the card is on (605 or
	 * 604).
	 */
	public int Directio(byte[] bWriteBuf, int nWriteLen, byte[] bReadBuf, int[] nReadLen) {
		if (Com_Mode == 3)
			return 103;
		int[] iRet = new int[1];
		iRet[0] = 0;

		TextLog.log.o("BXLSERVICE", "Directio");

		if (m_lState == 605 || m_lState == 604) {
			return 103;
		}

		// Zero lengths and null buffers are rejected with 201 before any I/O.
		if (bWriteBuf == null || nWriteLen == 0 || bReadBuf == null || nReadLen[0] == 0) {
			return iRet[0] = 201;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE", "GetPrinterName_Bluetooth reconnect fail");
				return 401;
			}
		}

		iRet[0] = 0;
		// MsgType 0 is used only for raw pass-through.
		MsgType = 0;
		recvBytes = 0;
		recievedState = false;

		iRet[0] = write(bWriteBuf);

		try {
			if (iRet[0] == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE", "DirectioSendData_write_ERROR");
				recievedState = true;
				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log
						.o("BXLSERVICE",
								"DirectioSendData_Unable to write; closed the socket and get out");
				throw new Exception();
			}

			// Exceptions serve only to leave the loop. The catch below falls through to the shared
			// disconnect and return.
			for (int waiting = 0; true; waiting++) {

				if (waiting > 100) {
					connectState = false;
					recievedState = true;
					recvBytes = 0;
					TextLog.log
							.o("BXLSERVICE",
									"Directio_Unable to read; close the socket and get out");

					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
					if (mConnectedThread != null) {
						mConnectedThread.interrupt();
						bTerminate = true;
						SystemClock.sleep(100);
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log
							.o("BXLSERVICE",
									"Directio_Unable to read; closed the socket and get out");
					iRet[0] = 403;
					break;
				}
				if (recievedState == true) {
					// A reply larger than the caller's capacity gives 102, and nothing is copied.
					if (recvBytes > nReadLen[0]) {
						recvBytes = 0;
						recievedState = true;
						iRet[0] = 102;
						throw new Exception();
					}
					for (int i = 0; i < recvBytes; i++) {
						bReadBuf[i] = recvBuffer[i];
					}
					nReadLen[0] = recvBytes; 
					iRet[0] = 0;
					throw new Exception();
				} else {
					SystemClock.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if (Com_Mode == 2 && mKeepConnection == false)
			Disconnect(0);

		return iRet[0];
	}

	/**
	 * Sends an APDU and copies the reply data into pRespBuf. RespBufLen[0] is the capacity on
	 * input and the data length on output. It is set to 0 on most failures.
	 */
	public int IcApdu(byte[] pCmdBuf, int CmdBufLen, byte[] pRespBuf, int[] RespBufLen) {

		int[] iRet = new int[1];
		iRet[0] = 0;

		TextLog.log.o("BXLSERVICE", "IcApdu");

		if (iMsrReadMode != 8 && m_lState == 604) {
			RespBufLen[0] = 0;
			return iRet[0] = 103;
		}

		if (pCmdBuf == null || CmdBufLen == 0 || pRespBuf == null || RespBufLen[0] == 0) {
			RespBufLen[0] = 0;
			return iRet[0] = 201;
		}

		iRet[0] = GetStatus();
		if (iRet[0] == 0 || iRet[0] == 604
				|| iRet[0] == 605
				|| iRet[0] == 603) {
		} else {
			TextLog.log.o("BXLSERVICE", "IcApdu_Printer status fail : " + iRet[0]);
			RespBufLen[0] = 0;
			return iRet[0];
		}

		if (GetPrinterModel() != 2000) {
			return iRet[0] = 103;
		}

		// Frame layout: the 3-byte header, one length byte, the command, then one trailing byte
		// left at zero by allocate. For example, CmdBufLen 5 gives a 10-byte frame.
		ByteBuffer bb = ByteBuffer.allocate(IC_ApduHeader.length + CmdBufLen + 1);

		for (int i = 0; i < IC_ApduHeader.length; i++) {
			bb.array()[i] = IC_ApduHeader[i];
		}

		// Only the low 8 bits of CmdBufLen fit in the length byte.
		bb.array()[IC_ApduHeader.length] = (byte) CmdBufLen;

		for (int i = 0; i < CmdBufLen; i++) {
			bb.array()[IC_ApduHeader.length + 1 + i] = pCmdBuf[i];
		}

		// MsgType is set before write(), but recievedState is cleared only after it.
		MsgType = 3;
		iRet[0] = 0;

		iRet[0] = write(bb.array());
		((Buffer) bb).clear();

		if (iRet[0] == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "IcApduSendData_write_ERROR");
			recievedState = true;

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log
					.o("BXLSERVICE",
							"IcApduSendData_Unable to write; closed the socket and get out");
			RespBufLen[0] = 0;
			return iRet[0];
		}

		iRet[0] = 0;
		recievedState = false;
		recvBytes = 0;

		readloop: for (int waiting = 0; true; waiting++) {

			if (waiting > 100) {
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.o("BXLSERVICE", "IcApdu_Unable to read; close the socket and get out");

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log.o("BXLSERVICE",
						"IcApdu_Unable to read; close the socket and get out");
				return iRet[0] = 403;
			}
			if (recievedState == true && recvBytes != 0) {
				if (recvBytes > RespBufLen[0]) {
					recvBytes = 0;
					recievedState = true;
					RespBufLen[0] = 0;
					return iRet[0] = 102;
				}
				if (!(recvBuffer[0] == (byte) 0x02 && recvBuffer[1] == (byte) 0x80)) {
					RespBufLen[0] = 0;
					return iRet[0] = 403;
				}
				// The data is the reply minus 4 leading bytes and 1 trailing byte. For example,
				// recvBytes 12 gives 7 data bytes copied from [4].
				for (int i = 0; i < recvBytes - 5; i++) {
					pRespBuf[i] = recvBuffer[i + 4];
				}

				RespBufLen[0] = recvBytes - 5;
				// The status byte is returned as a signed value.
				iRet[0] = recvBuffer[3];
				break readloop;

			} else {
				SystemClock.sleep(100);
			}
		}

		return iRet[0];
	}

	/**
	 * Only available in mode 1. Returns null on reconnect failure, timeout or a malformed reply.
	 */
	public String GetPrinterName() {

		String iRet = null;
		int[] Ret = new int[1];

		TextLog.log.o("BXLSERVICE", "GetBluetoothPrinterName");

		if (Com_Mode != 1)
			return null;

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE", "GetPrinterName_Bluetooth reconnect fail");
				return null;
			}
		}

		MsgType = 1;
		recvBytes = 0;
		recievedState = false;

		Ret[0] = 0;
		// Command bytes for the name query.
		byte[] GetBluetoothName = new byte[4];
		GetBluetoothName[0] = 0x1F;
		GetBluetoothName[1] = 0x1F;
		GetBluetoothName[2] = 0x69;
		GetBluetoothName[3] = 0x64;
		Ret[0] = write(GetBluetoothName);

		// On a write error the link is closed, but polling still continues and ends in a timeout.
		if (Ret[0] == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "GetBluetoothPrinterName_write_ERROR");
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log
					.o("BXLSERVICE",
							"GetBluetoothPrinterName_Unable to write; closed the socket and get out");
		}

		for (int waiting = 0; true; waiting++) {

			// Here the limit uses >=, so at most 100 polls happen, about 10 seconds.
			if (waiting >= 100) {
				iRet = null;
				Ret[0] = 403;
				break;
			}

			if (recievedState == true && recvBytes != 0) {
				// A valid reply starts with these three bytes and ends with 0x00. The name lies
				// between them. For example, recvBytes 10 gives a 6-byte name starting at index 3.
				if (recvBuffer[0] == 0x37 && recvBuffer[1] == 0x42
						&& recvBuffer[2] == 0x64
						&& recvBuffer[recvBytes - 1] == (byte) 0x00) {
					Ret[0] = 0;
					try {
						// The bytes are decoded with the platform default charset.
						iRet = new String(recvBuffer, 3, recvBytes - 4);
					} catch (Exception e) {
						iRet = null;
						e.printStackTrace();
						Ret[0] = 403;
						TextLog.log.o("BXLSERVICE", e.toString());
					}
					break;
				}
			}

			TextLog.log.o("BXLSERVICE", "GetBluetoothPrinterName_readBuffer check repeat :"
					+ waiting);
			SystemClock.sleep(100);
		}

		if (Ret[0] == 403) {
			TextLog.log.o("BXLSERVICE",
					"GetBluetoothPrinterName_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;

			// In state 604 recievedState is left false with MsgType 2, as on the other 604 paths.
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}
		return iRet;
	}
}
