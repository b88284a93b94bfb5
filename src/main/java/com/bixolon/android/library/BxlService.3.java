package com.bixolon.android.library;
import android.os.SystemClock;

import com.bixolon.android.library.charset.Cp437;
import com.bixolon.android.library.charset.Cp737;
import com.bixolon.android.library.charset.Cp775;
import com.bixolon.android.library.charset.Cp850;
import com.bixolon.android.library.charset.Cp852;
import com.bixolon.android.library.charset.Cp855;
import com.bixolon.android.library.charset.Cp857;
import com.bixolon.android.library.charset.Cp860;
import com.bixolon.android.library.charset.Cp862;
import com.bixolon.android.library.charset.Cp863;
import com.bixolon.android.library.charset.Cp864;
import com.bixolon.android.library.charset.Cp865;
import com.bixolon.android.library.charset.Cp866;
import com.bixolon.android.library.charset.Windows1251;
import com.bixolon.android.library.charset.Windows1252;
import com.bixolon.android.library.charset.Windows1253;
import com.bixolon.android.library.charset.Windows1254;
import com.bixolon.android.library.charset.Windows1255;
import com.bixolon.android.library.charset.Windows1256;
import com.bixolon.android.library.charset.Windows1257;
import com.bixolon.android.library.charset.Windows1258;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Shared state for one printer link. The static recievedState flag is how a caller waits for a
 * reply: a method clears it before or after a write, then polls until it turns true.
 */
public class BxlService {
    static boolean recievedState = true;
    private int MsgType;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private boolean connectState = false;
    private int recvBytes;
    /**
     * Fixed receive area. The status checks read only its first bytes, and the power check reads
     * only the first four.
     */
    private byte[] recvBuffer = new byte[3074];
    private int m_lState = 600;
    private boolean logenable = true;
    private int Com_Mode = 0;
    private int StatusCheck = 0;
    private boolean bTerminate = false;
    private boolean mKeepConnection;
    /**
     * Status request sent before the paper check. GetStatus reads bits 4 and 64 of the first reply
     * byte.
     */
    private static final byte[] czESC02 = new byte[]{16, 4, 2};
    /**
     * Status request sent before the offline check. GetStatus reads bits 96 of the first reply
     * byte.
     */
    private static final byte[] czESC04 = new byte[]{16, 4, 4};
    /**
     * Power query. A reply only counts when exactly four bytes have arrived.
     */
    private static final byte[] GetCmdPower = new byte[]{29, 73, 98};

    /**
     * Builds one job and writes it in one call. The job holds the security code, the base-mode
     * block (14 bytes), the alignment block (3 bytes), the text-size block (3 bytes), the encoded
     * text and a trailing 0. A nonzero StatusCheck returns at once and nothing is sent. A 201 from
     * any mode builder also returns before anything is written.
     */
    public int PrintText(String szData, int AlignmentMode, int TextFontMode, int TextSize, String encoding_code) {
        TextLog.log.o("BXLSERVICE","PrintText");
        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE","PrintText_Printer status fail : ");
            return this.StatusCheck;
        }

        byte[] tmpBuffer = new byte[128];
        int tmpAlignBuf_Size = 3;
        byte[] tmpAlignBuf = new byte[tmpAlignBuf_Size];
        int tmpBaseModeBuf_Size = 14;
        byte[] tmpBaseModeBuf = new byte[tmpBaseModeBuf_Size];
        int tmpTextSize_Size = 3;
        byte[] tmpTextSize = new byte[tmpTextSize_Size];
        int r = 0;
        int[] res = new int[]{r};
        int nSecurity;
        // Whenever m_lState is 604, each exit path clears recievedState and sets MsgType to 2.
        // This step repeats that rule at the start.
        if (this.m_lState == 604) {
            recievedState = false;
            this.MsgType = 2;
        }

        // nSecurity is the number of bytes MakeSecurityCode put into tmpBuffer. The copy below
        // reads that many bytes, so the count must stay within tmpBuffer's 128 bytes.
        nSecurity = this.MakeSecurityCode(tmpBuffer);
        res[0] = this.prnAlignMode(AlignmentMode, tmpAlignBuf);
        if (res[0] == 201) {
            if (this.m_lState == 604) {
                recievedState = false;
                this.MsgType = 2;
            }
            return 201;
        }

        res[0] = this.prnBaseMode(TextFontMode, tmpBaseModeBuf);
        if (res[0] == 201) {
            if (this.m_lState == 604) {
                recievedState = false;
                this.MsgType = 2;
            }
            return 201;
        }

        res[0] = this.prnTextSizeMode(TextSize, tmpTextSize);
        if (res[0] == 201) {
            if (this.m_lState == 604) {
                recievedState = false;
                this.MsgType = 2;
            }
            return 201;
        }

        // The names listed here use the bundled charset classes, and any other name goes to the
        // platform lookup. The byte array is decoded back only for the log line, so a character
        // the charset cannot map shows up there.
        byte[] baEncodingData;
        try {
            String encodedString;
            if (encoding_code.equals("Cp437")) {
                baEncodingData = szData.getBytes(new Cp437());
                encodedString = new String(baEncodingData, new Cp437());
            } else if (encoding_code.equals("Cp737")) {
                baEncodingData = szData.getBytes(new Cp737());
                encodedString = new String(baEncodingData, new Cp737());
            } else if (encoding_code.equals("Cp775")) {
                baEncodingData = szData.getBytes(new Cp775());
                encodedString = new String(baEncodingData, new Cp775());
            } else if (encoding_code.equals("Cp850")) {
                baEncodingData = szData.getBytes(new Cp850());
                encodedString = new String(baEncodingData, new Cp850());
            } else if (encoding_code.equals("Cp852")) {
                baEncodingData = szData.getBytes(new Cp852());
                encodedString = new String(baEncodingData, new Cp852());
            } else if (encoding_code.equals("Cp855")) {
                baEncodingData = szData.getBytes(new Cp855());
                encodedString = new String(baEncodingData, new Cp855());
            } else if (encoding_code.equals("Cp857")) {
                baEncodingData = szData.getBytes(new Cp857());
                encodedString = new String(baEncodingData, new Cp857());
            } else if (encoding_code.equals("Cp860")) {
                baEncodingData = szData.getBytes(new Cp860());
                encodedString = new String(baEncodingData, new Cp860());
            } else if (encoding_code.equals("Cp862")) {
                baEncodingData = szData.getBytes(new Cp862());
                encodedString = new String(baEncodingData, new Cp862());
            } else if (encoding_code.equals("Cp863")) {
                baEncodingData = szData.getBytes(new Cp863());
                encodedString = new String(baEncodingData, new Cp863());
            } else if (encoding_code.equals("Cp864")) {
                baEncodingData = szData.getBytes(new Cp864());
                encodedString = new String(baEncodingData, new Cp864());
            } else if (encoding_code.equals("Cp865")) {
                baEncodingData = szData.getBytes(new Cp865());
                encodedString = new String(baEncodingData, new Cp865());
            } else if (encoding_code.equals("Cp866")) {
                baEncodingData = szData.getBytes(new Cp866());
                encodedString = new String(baEncodingData, new Cp866());
            } else if (encoding_code.equals("windows-1251")) {
                baEncodingData = szData.getBytes(new Windows1251());
                encodedString = new String(baEncodingData, new Windows1251());
            } else if (encoding_code.equals("windows-1252")) {
                baEncodingData = szData.getBytes(new Windows1252());
                encodedString = new String(baEncodingData, new Windows1252());
            } else if (encoding_code.equals("windows-1253")) {
                baEncodingData = szData.getBytes(new Windows1253());
                encodedString = new String(baEncodingData, new Windows1253());
            } else if (encoding_code.equals("windows-1254")) {
                baEncodingData = szData.getBytes(new Windows1254());
                encodedString = new String(baEncodingData, new Windows1254());
            } else if (encoding_code.equals("windows-1255")) {
                baEncodingData = szData.getBytes(new Windows1255());
                encodedString = new String(baEncodingData, new Windows1255());
            } else if (encoding_code.equals("windows-1256")) {
                baEncodingData = szData.getBytes(new Windows1256());
                encodedString = new String(baEncodingData, new Windows1256());
            } else if (encoding_code.equals("windows-1257")) {
                baEncodingData = szData.getBytes(new Windows1257());
                encodedString = new String(baEncodingData, new Windows1257());
            } else if (encoding_code.equals("windows-1258")) {
                baEncodingData = szData.getBytes(new Windows1258());
                encodedString = new String(baEncodingData, new Windows1258());
            } else {
                baEncodingData = szData.getBytes(encoding_code);
                encodedString = new String(baEncodingData, encoding_code);
            }

            TextLog.log.o("BXLSERVICE","encodedString: " + encodedString);
        } catch (NullPointerException e) {
            e.printStackTrace();
            baEncodingData = szData.getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            baEncodingData = szData.getBytes();
        }

        // Worked size for 5 text bytes and nSecurity 4: 4 + 14 + 3 + 3 + 5 + 1 = 30 bytes. The
        // extra byte holds the terminating 0.
        ByteBuffer buffer = ByteBuffer.allocate(nSecurity + tmpBaseModeBuf_Size + tmpAlignBuf_Size +
                tmpTextSize_Size + baEncodingData.length + 1);
        byte[] baWritebuf = buffer.array();

        int lIndex;
        // ByteBuffer.allocate already returns zeroed storage, so this loop only repeats that.
        for (lIndex = 0; lIndex < baWritebuf.length; ++lIndex) {
            baWritebuf[lIndex] = 0;
        }

        lIndex = 0;

        byte[] tmpBbBuf;
        for (tmpBbBuf = baWritebuf; lIndex < nSecurity; ++lIndex) {
            tmpBbBuf[lIndex] = tmpBuffer[lIndex];
        }

        // The order here is the order the printer receives the blocks: base mode, then alignment,
        // then size, then text. Each offset is the sum of the blocks before it.
        for (lIndex = 0; lIndex < tmpBaseModeBuf_Size; ++lIndex) {
            tmpBbBuf[nSecurity + lIndex] = tmpBaseModeBuf[lIndex];
        }

        for (lIndex = 0; lIndex < tmpAlignBuf_Size; ++lIndex) {
            tmpBbBuf[nSecurity + tmpBaseModeBuf_Size + lIndex] = tmpAlignBuf[lIndex];
        }

        for (lIndex = 0; lIndex < tmpTextSize_Size; ++lIndex) {
            tmpBbBuf[nSecurity + tmpBaseModeBuf_Size + tmpAlignBuf_Size + lIndex] = tmpTextSize[lIndex];
        }

        for (lIndex = 0; lIndex < baEncodingData.length; ++lIndex) {
            tmpBbBuf[nSecurity + tmpBaseModeBuf_Size + tmpAlignBuf_Size + tmpTextSize_Size + lIndex] = baEncodingData[lIndex];
        }

        baWritebuf = tmpBbBuf;
        baWritebuf[baWritebuf.length - 1] = 0;

        // Marked as received before the write, so a reply is not awaited for a print job.
        recievedState = true;
        this.recvBytes = 0;
        res[0] = this.write(buffer.array());
        buffer.clear();
        // A 402 from write is treated as a dead link. The connect thread is cancelled, and the
        // connected thread is interrupted and told to terminate. It then gets 100 ms to stop
        // before its cancel is called, and both references are cleared so a later call reconnects.
        if (res[0] == 402) {
            TextLog.log.o("BXLSERVICE","PrintText_write_ERROR");
            this.connectState = false;
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }

            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100L);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }

            TextLog.log.o("BXLSERVICE", "PrintText_Unable to write; closed the socket and get out");
        }

        if (this.m_lState == 604) {
            recievedState = false;
            this.MsgType = 2;
        }

        return res[0];
    }

    /**
     * Returns a bitwise OR of status codes, or an error code. The codes are 401 when reconnect
     * fails, 402 when a write fails and 403 when a reply times out. It runs two queries in
     * sequence, and adds a power query when Com_Mode is 1. After any failure the link is torn
     * down.
     */
    public int GetStatus() {
        TextLog.log.o("BXLSERVICE","GetStatus");
        if (!this.connectState) {
            int error_code = this.ReConnect();
            if (error_code != 0) {
                if (this.m_lState == 604) {
                    recievedState = false;
                    this.MsgType = 2;
                }
                TextLog.log.o("BXLSERVICE","GetStatus_Bluetooth reconnect fail");
                return 401;
            }

            // A short pause after reconnecting, before the first request.
            SystemClock.sleep(50L);
        }

        this.MsgType = 0;
        this.recvBytes = 0;
        int StatusCode = 0;
        int res2 = 0;
        // Cleared before the write, so only a reply arriving after this point ends the wait below.
        recievedState = false;
        int nRepeat;
        int ret;
        if (this.logenable) {
            TextLog.log.o("BXLSERVICE","GetStatus_receivedState to false......: current vlaue" + recievedState);
        }

        try {
            TextLog.log.o("BXLSERVICE","GetStatus_write_DLE_02");
            res2 = this.write(czESC02);
            if (res2 == 402) {
                TextLog.log.o("BXLSERVICE","GetStatus_write_ERROR");
                recievedState = true;
                if (this.m_lState == 604) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                this.connectState = false;
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }

                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100L);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }

                TextLog.log.o("BXLSERVICE","GetStatus_Unable to write; closed the socket and get out");
                // The exception only routes control to the catch below, which returns res2 (402).
                throw new Exception();
            }
        } catch (Exception e) {
            TextLog.log.o("BXLSERVICE", e.toString());
            return res2;
        }

        try {
            nRepeat = 0;

            // The wait is up to 31 polls of 100 ms, about 3.1 s, before 403 is set.
            while (true) {
                if (nRepeat > 30) {
                    res2 = 403;
                    break;
                }

                if (this.logenable) {
                    TextLog.log.o("BXLSERVICE","GetStatus :  recvBuffer[0]:" + this.recvBuffer[0] + "length :" + this.recvBytes + "receivedStatus " + recievedState);
                }

                if (!recievedState) {
                    TextLog.log.o("BXLSERVICE","GetStatus_readBuffer check repeat :" + nRepeat);
                    SystemClock.sleep(100L);
                    ++nRepeat;
                    continue;
                }

                res2 = 0;
                // Only the first reply byte is read. The paper bit (4) is checked first, and bit
                // 64 only when bit 4 is clear, so at most one of 601 and 606 is added.
                ret = this.recvBuffer[0] & 4;
                if (ret == 4) {
                    StatusCode = StatusCode | 601;
                } else {
                    ret = this.recvBuffer[0] & 64;
                    if (ret == 64) {
                        StatusCode |= 606;
                    } else {
                        TextLog.log.o("BXLSERVICE","GetStatus_paper sensor ok");
                    }
                }
                break;
            }

            try {
                if (this.m_lState == 604) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                if (res2 != 0) {
                    TextLog.log.o("BXLSERVICE","GetStatus_Unable to read; close the socket and get out");
                    this.connectState = false;
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }

                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100L);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }

                    TextLog.log.o("BXLSERVICE","GetStatus_Unable to read; closed the socket and get out");
                    throw new Exception();
                }

                // State is reset before the second request, so the first reply is not taken for
                // the second.
                this.MsgType = 0;
                this.recvBytes = 0;
                recievedState = false;
                TextLog.log.o("BXLSERVICE","GetStatus_write_DLE_04");
                res2 = this.write(czESC04);
            } catch (Exception e) {
                TextLog.log.o("BXLSERVICE", e.toString());
                return res2;
            }

            // A write returning anything but 0 counts as a failure here. The first request checked
            // only for 402.
            if (res2 != 0) {
                try {
                    TextLog.log.o("BXLSERVICE","GetStatus_write_ERROR");
                    recievedState = true;
                    if (this.m_lState == 604) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    this.connectState = false;
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }

                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100L);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }

                    TextLog.log.o("BXLSERVICE","GetStatus_Unable to write; closed the socket and get out");
                    throw new Exception();
                } catch (Exception e) {
                    TextLog.log.o("BXLSERVICE", e.toString());
                    return res2;
                }
            }

            nRepeat = 0;

            // The same 31 × 100 ms wait as for the first reply.
            while (true) {
                if (nRepeat > 30) {
                    res2 = 403;
                    break;
                }

                if (!recievedState) {
                    SystemClock.sleep(100L);
                    TextLog.log.o("BXLSERVICE","GetStatus_readBuffer check repeat :" + nRepeat);
                    ++nRepeat;
                    continue;
                }

                // offline bits of the DLE EOT 4 reply
                int bOfflineState = this.recvBuffer[0] & 96;
                if (bOfflineState == 96) {
                    if (this.m_lState == 604) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    StatusCode |= 602;
                }
                res2 = 0;
                break;
            }

            if (res2 != 0) {
                try {
                    TextLog.log.o("BXLSERVICE","GetStatus_Unable to read; close the socket and get out");
                    this.connectState = false;
                    if (this.m_lState == 604) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }

                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100L);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }

                    TextLog.log.o("BXLSERVICE","GetStatus_Unable to read; closed the socket and get out");
                    throw new Exception();
                } catch (Exception e) {
                    TextLog.log.o("BXLSERVICE", e.toString());
                    return res2;
                }
            }

            // The power query runs only when Com_Mode is 1. It may reconnect and may disconnect on
            // its own.
            if (this.Com_Mode == 1) {
                try {
                    res2 = this.GetPowerStatus();
                } catch (Exception e) {
                    TextLog.log.o("BXLSERVICE", e.toString());
                    return res2;
                }

                // Only 704 from the power query adds 603. Other results, including errors, leave
                // StatusCode unchanged.
                if (res2 == 704) {
                    if (this.m_lState == 604) {
                        recievedState = false;
                        this.MsgType = 2;
                    }

                    StatusCode |= 603;
                }
            }
        } catch (Exception e) {
            TextLog.log.o("BXLSERVICE", e.toString());
            return 403;
        }

        // When Com_Mode is 2, the link is closed after each query unless mKeepConnection is set.
        // An early error return skips this step.
        if (this.Com_Mode == 2) {
            if (!this.mKeepConnection) {
                this.Disconnect(0);
            }
        }

        return StatusCode;
    }

    /**
     * Returns 700 to 704 for a reply byte of '0' to '4', and 606 for any other byte there. A
     * malformed reply or a timeout gives 403. A failed reconnect gives 401, a failed write gives
     * 402, and a model outside 2000, 3000, 2002 and 4000 gives 103. The model is checked before
     * anything is written.
     */
    public int GetPowerStatus() {
        TextLog.log.o("BXLSERVICE","GetPowerStatus");
        if (!this.connectState) {
            int error_code = this.ReConnect();
            if (error_code != 0) {
                if (this.m_lState == 604) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                TextLog.log.o("BXLSERVICE","GetPowerStatus_Bluetooth reconnect fail");
                return 401;
            }

            SystemClock.sleep(50L);
        }

        int result = this.GetPrinterModel();
        // A model outside the list still honours the Com_Mode 2 disconnect rule before returning.
        if (result != 2000 && result != 3000 && result != 2002 && result != 4000) {
            if (this.Com_Mode == 2) {
                if (!this.mKeepConnection) {
                    this.Disconnect(0);
                }
            }
            return 103;
        }

        int res = 0;
        try {
            // MsgType is set to 1 before the write, presumably so the reader side treats the reply
            // as a power reply; the reader is not shown.
            this.MsgType = 1;
            this.recvBytes = 0;
            res = this.write(GetCmdPower);
            if (res == 402) {
                TextLog.log.o("BXLSERVICE","GetPowerStatus_write_ERROR");
                recievedState = true;
                if (this.m_lState == 604) {
                    recievedState = false;
                    this.MsgType = 2;
                }

                this.connectState = false;
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }

                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100L);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }

                TextLog.log.o("BXLSERVICE","GetPowerStatus_Unable to write; closed the socket and get out");
                // This is caught below, so execution continues to the Com_Mode 2 disconnect, and
                // 402 is returned.
                throw new Exception();
            }

            // Cleared after the write, so a reply that arrives between the write and this line is
            // missed, and the wait runs to its end.
            recievedState = false;
            int nRepeat = 0;

            // Waits up to 101 polls of 100 ms, about 10 s. If the loop ends without a valid reply,
            // res keeps its value from the write (0), not 403.
            while (nRepeat <= 100) {
                if (!recievedState || this.recvBytes != 4) {
                    SystemClock.sleep(100L);
                    ++nRepeat;
                    continue;
                }

                // A valid reply is exactly 4 bytes: 55, 69, a digit character, then 0. A reply of
                // the right length with any other bytes gives 403.
                if (this.recvBuffer[0] == 55 && this.recvBuffer[1] == 69 && this.recvBuffer[3] == 0) {
                    switch(this.recvBuffer[2]) {
                        case '0':
                            res = 700;
                            break;
                        case '1':
                            res = 701;
                            break;
                        case '2':
                            res = 702;
                            break;
                        case '3':
                            res = 703;
                            break;
                        case '4':
                            res = 704;
                            break;
                        default:
                            res = 606;
                    }
                } else {
                    res = 403;
                }
                break;
            }

            // The count is reset so a later four-byte check cannot match this reply.
            this.recvBytes = 0;
            if (this.m_lState == 604) {
                recievedState = false;
                this.MsgType = 2;
            }

            // Only a malformed reply tears down the link. A timeout leaves it open, because res is
            // still 0.
            if (res == 403) {
                this.connectState = false;
                recievedState = true;
                TextLog.log.o("BXLSERVICE","GetPowerStatusUnable to read; close the socket and get out");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }

                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100L);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }

                TextLog.log.o("BXLSERVICE","GetPowerStatusUnable to read; closed the socket and get out");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE",e.toString());
        }

        if (this.Com_Mode == 2) {
            if (!this.mKeepConnection) {
                this.Disconnect(0);
            }
        }

        return res;
    }
}
