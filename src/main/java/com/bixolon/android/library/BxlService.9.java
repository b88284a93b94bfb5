package com.bixolon.android.library;

import android.os.SystemClock;
import android.util.Log;
import java.nio.ByteBuffer;

public class BxlService {
    static boolean recievedState = true;
    private boolean connectState = false;
    private byte[] recvBuffer = new byte[3074];
    private int recvBytes;
    private String reAddr = new String();
    private int m_lState = 600;
    private int MsgType;
    private int Com_Mode = 0;
    private int StatusCheck = 0;
    private boolean bTerminate = false;
    private boolean mIsPageMode;
    private boolean mKeepConnection;
    private ConfigurationTool mConfigurationTool;

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;

    public int SelectPrintDirection(int prnFlag) {
        if (StatusCheck == 0) {
            if (mIsPageMode == false) {
                return 103;
            }

            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }

            int rtnState = 0;
            try {
                int printerModel = GetPrinterModel();
                if ((printerModel == 2000) || (printerModel == 3000)
                        || (printerModel == 2002) || (printerModel == 4000)) {
                    ByteBuffer sot = ByteBuffer.allocate(3);
                    sot.put((byte) 27);
                    sot.put((byte) 84);
                    sot.put((byte) prnFlag);

                    rtnState = write(sot.array());

                    if (rtnState == 402) {
                        connectState = false;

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

                } else {
                    if (Com_Mode == 2 && !mKeepConnection) {
                        Disconnect(0);
                    }
                    rtnState = 103;
                    throw new Exception("This command is not supported for the model");
                }

                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
            } catch (Exception e) {

                e.printStackTrace();
                TextLog.log.o("BXLSERVICE", e.toString());
            }
            if (Com_Mode == 2 && !mKeepConnection) {
                Disconnect(0);
            }
            return rtnState;
        } else {
            TextLog.log.o("BXLSERVICE", "LineFeed_Printer status fail : ");
            return StatusCheck;
        }
    }

    public int GetConfiguration(String[] param) {

        int rt = -1;
        int printerModel = GetPrinterModel();

        if ((printerModel == 3000) || (printerModel == 3100)
                || (printerModel == 3120) || (printerModel == 2002)
                || (printerModel == 4000)) {
            rt = mConfigurationTool.start(reAddr, true, null);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
            }

            try {
                param[0] = mConfigurationTool.getSystemName();
                param[1] = mConfigurationTool.getSsid();
            } catch (NullPointerException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
                rt = 403;
            }
            return rt;
        } else {
            return 103;
        }
    }

    public int SetConfiguration(String[] param) {

        int rt = -1;
        int printerModel = GetPrinterModel();

        if ((printerModel == 3000) || (printerModel == 3100)
                || (printerModel == 3120) || (printerModel == 2002)
                || (printerModel == 4000)) {
            rt = mConfigurationTool.start(reAddr, false, param);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
            }

            return rt;
        } else {
            return 103;
        }
    }

    public String GetSDKVersion() {
        return "1.4.9";
    }

    public int InitializePrinter() {
        TextLog.log.o("BXLSERVICE", "InitializePrinter");

        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }

            int rtnState = 0;
            try {
                recvBytes = 0;

                rtnState = write(
                        new byte[]{
                                (byte) 0x1B, (byte) 0x40
                        }
                );

                if (rtnState == 402) {
                    connectState = false;
                    TextLog.log.o("BXLSERVICE", "InitializePrinter write error");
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
                    TextLog.log.o("BXLSERVICE", "InitializePrinter unable to write; closed the socket and get out");
                }

                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
            }

            catch (Exception e) {
                e.printStackTrace();
                TextLog.log.o("BXLSERVICE", e.toString());
            }
            if (Com_Mode == 2 && !mKeepConnection) {
                Disconnect(0);
            }
            return rtnState;
        } else {
            TextLog.log.o("BXLSERVICE", "InitializePrinter status fail : ");
            return StatusCheck;

        }

    }

    public int CutPartially() {
        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }

            int rtnState = 0;
            try {

                int printerModel = GetPrinterModel();
                if ((printerModel == 3100) || (printerModel == 3120)
                        || (printerModel == 3500) || (printerModel == 3520)) {
                    TextLog.log.o("BXLSERVICE", "CutPartially");
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    recvBytes = 0;
                    rtnState = write(
                            new byte[]{
                                    (byte) 0x1B, (byte) 0x69
                            }
                    );

                    if (rtnState != 0) {
                        connectState = false;
                        TextLog.log.o("BXLSERVICE", "CutPartially write error");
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
                        TextLog.log.o("BXLSERVICE", "CutPartially unable to write; closed the socket and get out");
                    }

                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                } else {
                    rtnState = 103;
                }

            } catch (Exception e) {
                e.printStackTrace();
                TextLog.log.o("BXLSERVICE", e.toString());
            }
            if (Com_Mode == 2 && !mKeepConnection) {
                Disconnect(0);
            }
            return rtnState;
        } else {
            TextLog.log.o("BXLSERVICE", "CutPartially status fail : ");
            return StatusCheck;
        }

    }

    public int KickOutDrawer() {

        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return 401;
                }
            }

            int rtnState = 0;
            try {

                int printerModel = GetPrinterModel();
                if ((printerModel == 3100) || (printerModel == 3120)
                        || (printerModel == 3500) || (printerModel == 3520)) {
                    TextLog.log.o("BXLSERVICE", "KickOutDrawer");
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    recvBytes = 0;
                    rtnState = write(
                            new byte[]{
                                    (byte) 0x10, (byte) 0x14, (byte) 0x01, (byte) 0x00, (byte) 0x10
                            }
                    );

                    if (rtnState == 402) {
                        connectState = false;
                        TextLog.log.o("BXLSERVICE", "KickOutDrawer write error");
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
                        TextLog.log.o("BXLSERVICE", "KickOutDrawer unable to write; closed the socket and get out");
                    }

                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                } else {
                    rtnState = 103;
                }

            } catch (Exception e) {
                e.printStackTrace();
                TextLog.log.o("BXLSERVICE", e.toString());
            }

            if (Com_Mode == 2 && !mKeepConnection) {
                Disconnect(0);
            }

            return rtnState;
        } else {

            TextLog.log.o("BXLSERVICE", "KickOutDrawer status fail : ");
            return StatusCheck;
        }
    }

    public void SetConnection(boolean flag) {
        mKeepConnection = flag;
    }

    public String GetSerialNumber() {
        if (StatusCheck == 0) {
            if (connectState == false) {
                if (ReConnect() != 0) {
                    if (m_lState == 604) {
                        recievedState = false;
                        MsgType = 2;
                    }
                    return null;
                }
            }

            for (int i = 0; i < recvBuffer.length; i++) {
                recvBuffer[0] = 0;
            }
            MsgType = 11;
            int rtnState = write(null);
            if (rtnState == 402) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "GetSerialNumber write error");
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
                TextLog.log.o("BXLSERVICE", "GetSerialNumber unable to write; closed the socket and get out");
            }

            for (int i = 0; i < 100; i++) {
                Log.e("debug : ", "recievedState : " + recievedState + MsgType + "  recvbyte : " + recvBytes + "");

                TextLog.log.o("BXLSERVICE", "GetSerialNumber_readBuffer check repeat :" + i);
                SystemClock.sleep(100);
            }
            if (Com_Mode == 2 && !mKeepConnection) {
                Disconnect(0);
            }
            TextLog.log.o("serialNumber: " + null);
            return null;
        } else {

            TextLog.log.o("BXLSERVICE", "GetSerialNumber status fail : ");
            return null;
        }
    }

    public int RegisterPin(String pin) {
        TextLog.log.o("BXLSERVICE", "RegisterPin");

        if (connectState == false) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }

        int rtnState = 0;
        try {
            if (StatusCheck == 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }

                if (pin != null) {
                    byte headerByte[];
                    headerByte = new byte[]{
                    };

                    byte checkByte[];
                    checkByte = pin.getBytes();
                    if (checkByte.length == 4) {

                        // the last three bytes of the buffer stay zero
                        ByteBuffer title = ByteBuffer.allocate(headerByte.length + checkByte.length + 3);
                        title.put(headerByte);
                        title.put(checkByte);

                        recievedState = false;
                        recvBytes = 0;
                        rtnState = write(title.array());

                    } else {
                        rtnState = 201;
                        throw new Exception();
                    }

                } else {
                    rtnState = 201;
                    throw new Exception();
                }

                if (rtnState != 0) {
                    connectState = false;
                    TextLog.log.o("BXLSERVICE", "RegisterPin_write_ERROR");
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
                    TextLog.log.o("BXLSERVICE", "RegisterPin_Unable to write; closed the socket and get out");
                }

                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }

            } else {
                TextLog.log.o("BXLSERVICE", "RegisterPin_Printer status fail : ");
                rtnState = StatusCheck;
                throw new Exception();

            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return rtnState;

    }

    public int InitializeDukptKey(String dukptKey, String ksnValue) {
        TextLog.log.o("BXLSERVICE", "InitializeDukptKey");

        if (connectState == false) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }

        int rtnState = 0;
        try {
            if (StatusCheck == 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }

                if (dukptKey != null && ksnValue != null) {
                    byte headerByte[];
                    headerByte = new byte[]{
                    };

                    byte checkByte1[];
                    checkByte1 = dukptKey.getBytes();

                    byte checkByte2[];
                    checkByte2 = ksnValue.getBytes();

                    if (checkByte1.length == 32 && checkByte2.length == 20) {

                        // the last three bytes of the buffer stay zero
                        ByteBuffer initDukptKey = ByteBuffer
                                .allocate(headerByte.length + checkByte1.length + 3 + checkByte2.length);
                        initDukptKey.put(headerByte);
                        initDukptKey.put(checkByte1);
                        initDukptKey.put(checkByte2);

                        recievedState = false;
                        recvBytes = 0;
                        rtnState = write(initDukptKey.array());

                    } else {
                        rtnState = 201;
                        throw new Exception();
                    }

                } else {
                    rtnState = 201;
                    throw new Exception();
                }

                if (rtnState != 0) {
                    connectState = false;
                    TextLog.log.o("BXLSERVICE", "InitializeDukptKey_write_ERROR");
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
                    TextLog.log.o("BXLSERVICE", "InitializeDukptKey_Unable to write; closed the socket and get out");
                }

                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }

            } else {
                TextLog.log.o("BXLSERVICE", "InitializeDukptKey_Printer status fail : ");
                rtnState = StatusCheck;
                throw new Exception();

            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return rtnState;

    }

    public int SetStartSentinel(int track, String startSentinel) {
        TextLog.log.o("BXLSERVICE", "SetStartSentinel");

        if (connectState == false) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }

        int rtnState = 0;
        try {
            if (StatusCheck == 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }

                if (startSentinel != null && (track >= 1 && track <= 3)) {
                    byte headerByte[];
                    headerByte = new byte[]{
                    };

                    byte checkByte[];
                    checkByte = startSentinel.getBytes();

                    byte lenTmpData = 0;
                    byte sepLenTmpData = 0;
                    sepLenTmpData = (byte) ((checkByte.length + 2) / 256); // 나눗셈
                    lenTmpData = (byte) ((checkByte.length + 2) % 256); // 나머지

                    byte classByte = 0x32;
                    byte modeByte = (byte) (0x30 + track);

                    if (checkByte.length <= 10) {

                        // the last three bytes of the buffer stay zero
                        ByteBuffer initStartSentinel = ByteBuffer.allocate(headerByte.length
                                + checkByte.length + 7);
                        initStartSentinel.put(headerByte);

                        initStartSentinel.put(lenTmpData);
                        initStartSentinel.put(sepLenTmpData);
                        initStartSentinel.put(classByte);
                        initStartSentinel.put(modeByte);

                        initStartSentinel.put(checkByte);

                        recievedState = false;
                        recvBytes = 0;

                        rtnState = write(initStartSentinel.array());

                    } else {
                        rtnState = 201;
                        throw new Exception();
                    }

                } else {
                    rtnState = 201;
                    throw new Exception();
                }

                if (rtnState != 0) {
                    connectState = false;
                    TextLog.log.o("BXLSERVICE", "SetStartSentinel_write_ERROR");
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
                    TextLog.log.o("BXLSERVICE", "SetStartSentinel_Unable to write; closed the socket and get out");
                }

                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }

            } else {
                TextLog.log.o("BXLSERVICE", "SetStartSentinel_Printer status fail : ");
                rtnState = StatusCheck;
                throw new Exception();
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return rtnState;
    }

}
