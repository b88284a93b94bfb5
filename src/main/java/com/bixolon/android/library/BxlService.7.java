package com.bixolon.android.library;

import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BxlService {

    private boolean mKeepConnection;

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;

    private boolean connectState = false;

    static boolean recievedState = true;
    private byte[] recvBuffer = new byte[3074];
    private byte[] recvBuffer2 = new byte[1024];
    private int recvBytes;

    private int m_lState = 600;

    private int Com_Mode = 0;

    private int MsgType;

    private int StatusCheck = 0;

    private UsbLauncher mUsbLauncher;

    private boolean bTerminate = false;

    private int PrinterModelID = 0;

    private ArrayList<ByteBuffer> NVImageAddressList;

    /**
     * @ 기능 : Printer Model ID
     * @ 인자 : NULL
     * @ 리턴 : int 타입
     *          SUCCESS   : 1이상 (PrinterID 디폴트 값 0)
     */
    private int GetPrinterModel() {
        TextLog.log.o("BXLSERVICE", "GetPrinterModel");
        // A non-zero StatusCheck is returned as is, so callers cannot tell a status code from a
        // model ID.
        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "GetPrinterModel fail : ");
            return this.StatusCheck;
        }

        // The model is cached after the first good reply; later calls skip the query until
        // PrinterModelID is reset to 0.
        if (this.PrinterModelID != 0) {
            return this.PrinterModelID;
        }

        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        byte[] PrinterCMDCode = { 0x1d, 0x49, 0x43 }; // <GS> 'I' 'C'

        // MsgType, recvBytes and recievedState are reset just before the write so that only a
        // reply to this query sets recievedState back to true.
        this.MsgType = 1;
        this.recvBytes = 0;
        this.recievedState = false;

        // In USB mode the launcher waits 100 ms for a response only while the query is
        // outstanding; the wait is set back to 0 after polling.
        if (this.Com_Mode == 3) {
            mUsbLauncher.setResponseWaitTime(100); // 100ms
        }

        int iResult = write(PrinterCMDCode);
        if (iResult != 0) {
            this.connectState = false;
            TextLog.log.o("BXLSERVICE", "GetPrinterModel_write_ERROR");
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }
            TextLog.log.o("BXLSERVICE", "GetPrinterModel_Unable to write; closed the socket and get out");
            return iResult;
        }

        String strRecvBuffer = null;
        int i = 0;
        // Polls up to 100 times with a 100 ms sleep, so a model reply must arrive within about 10
        // seconds or the method fails.
        while (i < 100) {
            TextLog.log.o("jdoe : ", "recievedState : " + this.recievedState + "   msgtype : " + this.MsgType + "  recvbyte : " + this.recvBytes);
            if (this.recievedState) {
                try {
                    // The whole 3074-byte buffer is turned into a string, so text left over from
                    // an earlier reply can still match "SPP-" or "SRP-".
                    strRecvBuffer = new String(this.recvBuffer);
                    TextLog.log.o("BXLSERVICE", "recvBuffer: " + strRecvBuffer);
                    if (strRecvBuffer.indexOf("SPP-") >= 0 || strRecvBuffer.indexOf("SRP-") >= 0) {
                        TextLog.log.o("BXLSERVICE", "GetPrinterModel: " + strRecvBuffer);
                        iResult = 0;
                        break;
                    }
                } catch (NullPointerException e) {
                    TextLog.log.o("BXLSERVICE", e.toString());
                    iResult = 403;
                }
            }
            TextLog.log.o("BXLSERVICE", "GetPrinterModel_readBuffer check repeat :" + i);
            SystemClock.sleep(100);
            i++;
        }
        if (this.Com_Mode == 3) {
            mUsbLauncher.setResponseWaitTime(0); // 0ms
        }

        // If no reply matched, iResult keeps the write result 0 unless a NullPointerException set
        // 403, so a silent timeout falls through to model parsing instead of this teardown.
        if (iResult != 0) {
            TextLog.log.o("BXLSERVICE", "GetPrinterModel_Unable to read; close the socket and get out");
            this.connectState = false;
            this.recievedState = true;
            this.recvBytes = 0;
            if (this.m_lState == 604) {
                this.recievedState = false;
                this.MsgType = 2;
            }
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                // bTerminate is set after the interrupt and before the 100 ms sleep, so the
                // connected thread has time to see it before cancel closes its connection.
                this.bTerminate = true;
                SystemClock.sleep(100);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }
            return iResult;
        }

        try {
            // "SPP-R200II" must be tested before "SPP-R200", because the shorter name is contained
            // in the longer one and would match first.
            if (strRecvBuffer.indexOf("SPP-R200II") >= 0) {
                this.PrinterModelID = 2002;
            } else if (strRecvBuffer.indexOf("SPP-R200") >= 0 ||
                       strRecvBuffer.indexOf("EM 220") >= 0     ) {
                this.PrinterModelID = 2000;
            } else if (strRecvBuffer.indexOf("SPP-R300") >= 0) {
                this.PrinterModelID = 3000;
            } else if (strRecvBuffer.indexOf("SRP-F310") >= 0) {
                this.PrinterModelID = 3100;
            } else if (strRecvBuffer.indexOf("SRP-F312") >= 0) {
                this.PrinterModelID = 3120;
            } else if (strRecvBuffer.indexOf("SRP-350") >= 0 ||
                       strRecvBuffer.indexOf("T-3") >= 0      ) {
                this.PrinterModelID = 3500;
            } else if (strRecvBuffer.indexOf("SRP-352") >= 0) {
                this.PrinterModelID = 3520;
            } else if (strRecvBuffer.indexOf("SPP-R400") >= 0) {
                this.PrinterModelID = 4000;
            } else {
                // An unknown model returns 103 without caching, so the next call sends the query
                // again.
                return 103;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
            this.PrinterModelID = 0;
        }

        return this.PrinterModelID;
    }

    /**
     * @ 기능 : Set Bluetooth Interface
     * @ 인자 : bluetoothOff, baudRate(1, 2, 3), baudSet, printerName
     * @ 리턴 : int 타입
     *          기타 : BXL 실패 에러코드 참조
     */
    public int SetBluetoothInterface(boolean bluetoothOff, int baudRate, byte[] baudSet, String printerName) {
        byte[] Interface = { 0x1F, 0x1F, 0x70 }; // <US> <US> 'p'
        TextLog.log.o("BXLSERVICE", "SetBluetoothInterface");
        // Only Com_Mode 1 accepts this command; other modes get 103 at once.
        if (Com_Mode != 1) {
            return 103;
        }
        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "SetBluetoothInterface fail : ");
            return this.StatusCheck;
        }

        int iResult = 0;

        if (!this.connectState) {
            iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == 604) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }

        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        // The size is the 3-byte header plus 2 flag bytes plus two 0x0d terminators (6) plus
        // baudSet and the name; one byte is spare and stays 0 at the end of the array.
        ByteBuffer Buf = ByteBuffer.allocate(baudSet.length + 6 + printerName.length() + 1);
        try {

            Buf.put(Interface);

            if (bluetoothOff == true) {
                Buf.put((byte) 0x31);
            } else {
                Buf.put((byte) 0x30);
            }

            // baudRate 1, 2 or 3 is sent as ASCII '1' to '3'; any other value gives 201 through
            // the catch block below.
            if (baudRate == 1) {
                Buf.put((byte) 0x31);
            } else if (baudRate == 2) {
                Buf.put((byte) 0x32);
            } else if (baudRate == 3) {
                Buf.put((byte) 0x33);
            } else {
                TextLog.log.o("BXLSERVICE", "SetBluetoothInterface_argument_ERROR");
                iResult = 201;
                throw new Exception();
            }

            Buf.put(baudSet);
            Buf.put((byte) 0x0d);

            for (int n = 0; n < printerName.length(); n++) {
                // Each char is cut to its low 8 bits, so names outside single-byte characters are
                // sent changed.
                Buf.put((byte) printerName.charAt(n));
            }

            Buf.put((byte) 0x0d);

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;

            iResult = write(Buf.array());

            // Only result 402 tears the connection down; other non-zero write results are returned
            // with the connection kept.
            if (iResult == 402) {
                this.connectState = false;
                TextLog.log.o("BXLSERVICE", "SetBluetoothInterface_write_ERROR");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                TextLog.log.o("BXLSERVICE", "SetBluetoothInterface_Unable to write; closed the socket and get out");
            }
            return iResult;
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        return iResult;
    }

    /**
     * @ 기능 : Print NV image
     * @ 인자 : index
     * @ 리턴 : int 타입
     *          0 : 성공
     *          기타 : BXL 실패 에러코드 참조
     */
    public int PrintNVImage(int index) {
        TextLog.log.o("BXLSERVICE", "PrintNVImage");
        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "PrintNVImage fail : ");
            return this.StatusCheck;
        }
        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == 604) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }
        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        int iResult = 0;
        try {
            int PrinterModel = GetPrinterModel();

            byte[] PrinterCMDCode = null;
            if (PrinterModel == 2000) {
                // This command takes the index as one raw byte, so index is only meaningful in 0
                // to 255.
                PrinterCMDCode = new byte[] { 0x08, 0x5E, 0x4C, 0x04, 0x00, 0x45, (byte) index, 0x01, 0x01 };
            } else if (PrinterModel == 3000 ||
                       PrinterModel == 3100 ||
                       PrinterModel == 3120 ||
                       PrinterModel == 2002 ||
                       PrinterModel == 3500 ||
                       PrinterModel == 3520 ||
                       PrinterModel == 4000 ) {
                // The index is sent as two ASCII digits; for example 7 becomes '0' '7' and 42
                // becomes '4' '2'. Values above 99 or below 0 give bytes outside '0' to '9'.
                PrinterCMDCode = new byte[] { 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, (byte) ((index / 10) + 48), (byte) ((index % 10) + 48), 0x01, 0x01 };
            } else {
                // Any model ID not listed, including status codes from GetPrinterModel, returns
                // 103.
                iResult = 103;
                throw new Exception();
            }

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;

            if (write(PrinterCMDCode) == 402) {
                this.connectState = false;
                TextLog.log.o("BXLSERVICE", "PrintNVImage_write_ERROR");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                TextLog.log.o("BXLSERVICE", "PrintNVImage_Unable to write; closed the socket and get out");
                throw new Exception();
            } else {
                iResult = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        // In Com_Mode 2 the link is closed after each command unless mKeepConnection is set.
        if (Com_Mode == 2) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return iResult;
    }

    /**
     * @ 기능 : Print All NV image
     * @ 인자 : NULL
     * @ 리턴 : int 타입
     *          0 : 성공
     *          기타 : BXL 실패 에러코드 참조
     */
    public int PrintAllNVImage() {
        TextLog.log.o("BXLSERVICE", "PrintAllNVImage");
        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "PrintAllNVImage fail : ");
            return this.StatusCheck;
        }
        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == 604) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }
        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        int iResult = 0;
        try {
            int PrinterModel = GetPrinterModel();

            byte[] PrinterCMDCode;
            int length = 0;
            if (PrinterModel == 2000) {
                PrinterCMDCode = new byte[] { 0x08, 0x5E, 0x4C, 0x04, 0x00, 0x45, 0x00, 0x01, 0x01 };
                // Model 2000 is sent every slot index 0 to 77 (0x4E slots), whether or not an
                // image is stored there.
                length = 0x4E; // 78
            } else if (PrinterModel == 3000 ||
                       PrinterModel == 3100 ||
                       PrinterModel == 3120 ||
                       PrinterModel == 2002 ||
                       PrinterModel == 3500 ||
                       PrinterModel == 3520 ||
                       PrinterModel == 4000 ) {
                PrinterCMDCode = new byte[] { 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, 0x00, 0x00, 0x01, 0x01 };
                iResult = GetNVImageAddressList();
                if (iResult == 0) {
                    // Other models print only the keys listed by GetNVImageAddressList; each entry
                    // supplies the two key bytes at positions 7 and 8.
                    length = NVImageAddressList.size();
                } else {
                    throw new Exception();
                }
            } else {
                iResult = 103;
                throw new Exception();
            }

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;
            for (int i = 0; i < length; i++) {
                if (PrinterModel == 2000) {
                    PrinterCMDCode[6] = (byte) i;
                } else if (PrinterModel == 3000 ||
                           PrinterModel == 3100 ||
                           PrinterModel == 3120 ||
                           PrinterModel == 2002 ||
                           PrinterModel == 3500 ||
                           PrinterModel == 3520 ||
                           PrinterModel == 4000 ) {
                    PrinterCMDCode[7] = NVImageAddressList.get(i).get(0);
                    PrinterCMDCode[8] = NVImageAddressList.get(i).get(1);
                }
                // The loop goes on after a 402 write error, so later writes run with the
                // connection threads already cleared.
                iResult = write(PrinterCMDCode);
                if (iResult == 402) {
                    this.connectState = false;
                    TextLog.log.o("BXLSERVICE", "PrintAllNVImage_write_ERROR");
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }
                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }
                    TextLog.log.o(
                            "BXLSERVICE", "PrintAllNVImage_Unable to write; closed the socket and get out");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if (Com_Mode == 2) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return iResult;
    }

    /**
     * @ 기능 : Remove NV bit image Free
     * @ 인자 : Index
     * @ 리턴 : int 타입
     *          SUCCESS : 시작화면등록 이미지가 삭제 성공
     *          기타 : BXL 실패 에러코드 참조
     */
    public int RemoveNVImage(int index) {

        TextLog.log.o("BXLSERVICE", "RemoveNVImage");

        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "RemoveNVImage fail : ");
            return this.StatusCheck;
        }

        // The 604 check runs before ReConnect here, unlike PrintNVImage where it runs after.
        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == 604) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }

        }
        int iResult = 0;
        try {
            int PrinterModel = GetPrinterModel();

            // Model 2000 cannot remove one image and returns 103; every other value, including
            // unknown IDs and status codes, sends the command.
            if (PrinterModel == 2000) {
                iResult = 103;
                throw new Exception();
            } else {

                this.MsgType = 1;
                this.recvBytes = 0;
                this.recievedState = false;

                byte[] PrinterCMDCode = new byte[9];
                PrinterCMDCode[0] = 0x1d;
                PrinterCMDCode[1] = 0x28;
                PrinterCMDCode[2] = 0x4c;
                // Bytes 4 is the high byte of the parameter length and stays 0 from array
                // allocation, giving length 4 for the bytes after it.
                PrinterCMDCode[3] = 0x04;
                PrinterCMDCode[5] = 0x30;
                PrinterCMDCode[6] = 0x42;
                // Same two-digit ASCII key as in PrintNVImage, for example index 15 becomes '1'
                // '5'.
                PrinterCMDCode[7] = (byte) ((index / 10) + 48);
                PrinterCMDCode[8] = (byte) ((index % 10) + 48);

                iResult = write(PrinterCMDCode);
                // Unlike the other commands, any non-zero write result here tears the connection
                // down.
                if (iResult != 0) {
                    this.connectState = false;
                    TextLog.log.o("BXLSERVICE", "RemoveNVImage_write_ERROR");
                    if (this.mConnectThread != null) {
                        this.mConnectThread.cancel();
                        this.mConnectThread = null;
                    }
                    if (this.mConnectedThread != null) {
                        this.mConnectedThread.interrupt();
                        this.bTerminate = true;
                        SystemClock.sleep(100);
                        this.mConnectedThread.cancel();
                        this.mConnectedThread = null;
                    }
                    TextLog.log.o("BXLSERVICE", "RemoveNVImage_Unable to write; closed the socket and get out");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if (Com_Mode == 2) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        return iResult;
    }

    /**
     * @ 기능 : Remove All NV image Free
     * @ 인자 : NULL
     * @ 리턴 : int 타입
     *          항상 0
     */
    public int RemoveAllNVImage() {
        TextLog.log.o("BXLSERVICE", "RemoveAllNVImage");
        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "RemoveAllNVImage fail : ");
            return this.StatusCheck;
        }

        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        if (!this.connectState) {
            int iResult = ReConnect();
            if (iResult != 0) {
                if (this.m_lState == 604) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                return 401;
            }
        }
        byte[] PrinterCMDCode = null;
        try {
            int PrinterModel = GetPrinterModel();

            if (PrinterModel == 2000) {
                PrinterCMDCode = new byte[] { 0x08, 0x5E, 0x4C, 0x01, 0x00, 0x41 };
            } else if (PrinterModel == 3000 ||
                       PrinterModel == 3100 ||
                       PrinterModel == 3120 ||
                       PrinterModel == 2002 ||
                       PrinterModel == 3500 ||
                       PrinterModel == 3520 ||
                       PrinterModel == 4000 ) {
                PrinterCMDCode = new byte[] { 0x1d, 0x28, 0x4c, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4c, 0x52 };
            } else {
                // An unsupported model skips the write but still returns 0, as the method always
                // does.
                throw new Exception();
            }

            this.MsgType = 1;
            this.recvBytes = 0;
            this.recievedState = false;
            if (write(PrinterCMDCode) == 402) {
                this.connectState = false;
                TextLog.log.o("BXLSERVICE", "RemoveAllNVImage_write_ERROR");
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                TextLog.log.o("BXLSERVICE", "RemoveAllNVImage_Unable to write; closed the socket and get out");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2) {
            if (!mKeepConnection) {
                Disconnect(0);
            }
        }
        // Always 0; write errors and unsupported models are only logged.
        return 0;
    }

    /**
     * @ 기능 : 프린터의 잔여 NV bit image 용량을 반환
     * @ 인자 : NULL
     * @ 리턴 : String 타입
     *          SUCCESS : 잔여 용량 문자열
     *          fail : null 또는 응답이 없으면 빈 문자열
     */
    private String GetUnusedNVImageCapacity() {

        TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity");

        // GetPrinterModel runs before the StatusCheck test, and only models 3000, 2002 and 4000
        // support this query; others get null.
        int PrinterModel = GetPrinterModel();
        if (PrinterModel != 3000 &&
                PrinterModel != 2002 &&
                PrinterModel != 4000 ) {
            return null;
        }

        if (this.StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity fail : ");
            return null;
        }

        if (this.m_lState == 604) {
            this.recievedState = false;
            this.MsgType = 2;
        }

        // Unlike the other commands there is no reconnect here; the caller must already be
        // connected.
        this.MsgType = 1;
        this.recvBytes = 0;
        this.recievedState = false;
        byte[] PrinterCMDCode = new byte[7];
        PrinterCMDCode[0] = 0x1d;
        PrinterCMDCode[1] = 0x28;
        PrinterCMDCode[2] = 0x4c;
        PrinterCMDCode[3] = 0x02;
        // Byte 4, the high byte of the length, is 0 by default, so the parameter length is 2.
        PrinterCMDCode[5] = 0x30;
        PrinterCMDCode[6] = 0x33;
        if (write(PrinterCMDCode) != 0) {
            this.connectState = false;
            TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_write_ERROR");
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
            if (this.mConnectedThread != null) {
                this.mConnectedThread.interrupt();
                this.bTerminate = true;
                SystemClock.sleep(100);
                this.mConnectedThread.cancel();
                this.mConnectedThread = null;
            }
            TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_Unable to write; closed the socket and get out");
            return null;
        }

        boolean is_exit = false;
        int i = 0;
        StringBuffer Capacity = new StringBuffer();

        while (is_exit != true) {
            // A reply is accepted only when it starts with 0x37 0x31 and ends with 0x00; recvBytes
            // must be non-zero to index its last byte.
            if (this.recievedState &&
                this.recvBytes != 0 &&
                this.recvBuffer2[0] == 0x37 &&
                this.recvBuffer2[1] == 0x31 &&
                this.recvBuffer2[this.recvBytes - 1] == 0x00) {
                is_exit = true;
                // The two header bytes and the trailing 0x00 are skipped, and each ASCII digit is
                // turned into its value; for example bytes "7" "1" "1" "2" "8" 0x00 give "128".
                for (int j = 0; j < (this.recvBytes - 3); j++) {
                    Capacity.append(this.recvBuffer2[j + 2] - 48);
                }
                break;
            }
            TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_readBuffer check repeat :" + i);
            SystemClock.sleep(100);
            i++;
            // After 100 tries, about 10 seconds, the connection is torn down and an empty string
            // is returned, not null.
            if (i >= 100) {
                is_exit = true;
                TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_Unable to read; close the socket and get out");
                this.connectState = false;
                this.recievedState = true;
                this.recvBytes = 0;
                if (this.m_lState == 604) {
                    this.recievedState = false;
                    this.MsgType = 2;
                }
                if (this.mConnectThread != null) {
                    this.mConnectThread.cancel();
                    this.mConnectThread = null;
                }
                if (this.mConnectedThread != null) {
                    this.mConnectedThread.interrupt();
                    this.bTerminate = true;
                    SystemClock.sleep(100);
                    this.mConnectedThread.cancel();
                    this.mConnectedThread = null;
                }
                break;
            }
        }
        return Capacity.toString();
    }
}
