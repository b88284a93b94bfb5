package com.bixolon.android.library;
import android.os.SystemClock;
import java.nio.ByteBuffer;

public class BxlService {

    /**
     * Read mode shared by all instances. Values 1 to 7 are accepted, and 8 makes the MSR calls
     * return 103.
     */
    public static int iMsrReadMode = 1;
    static boolean recievedState = true;

    private static final byte[] MSR_TRACK123_READERMODE_COMMAND = new byte[] {0x1B, 0x4D, 0x42};
    private static final byte[] MSR_CANCEL_READERMODE_COMMAND = new byte[] {0x1B, 0x4D, 0x63};

    private static final byte[] ESC_LF = new byte[] { 0x0A};
    private static final byte[] ESC_FF = new byte[] { 0x0C};
    /**
     * These three commands are used by AutoCalibration and ChangeMode. Their bytes are assigned
     * outside these lines.
     */
    private static final byte[] Label_Mode;
    private static final byte[] Receipt_Mode;
    private static final byte[] Auto_Calibration;

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;


    private boolean connectState = false;
    private byte[] recvBuffer = new byte[3074];
    private byte[] recvBuffer2 = new byte[1024];
    private int recvBytes;
    /**
     * 600 is idle and 604 is MSR read mode; 605 blocks the MSR calls.
     */
    private int m_lState=600;
    private int MsgType;

    private int Com_Mode = 0;
    private int StatusCheck = 0;

    private byte[] MsrTrack1 = new byte[200];
    private byte[] MsrTrack2 = new byte[200];
    private byte[] MsrTrack3 = new byte[200];
    private int MsrTrack1_Status = 0;
    private int MsrTrack2_Status = 0;
    private int MsrTrack3_Status = 0;

    private boolean bTerminate=false;
    private boolean mKeepConnection;


    public int AutoCalibration() {
        int error = 0;
        byte[] auto_Cut =Auto_Calibration;
        int model=103;

        TextLog.log.o("BXLSERVICE", "AutoCalibration");

        // A nonzero StatusCheck is returned as the error code before any connection attempt.
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "AutoCalibration_Printer status fail : " );
            return StatusCheck;
        }

        // ReConnect is tried only when not connected. Any failure is reported as 401.
        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        model=GetPrinterModel();
        // Only models 2000, 3000, 2002 and 4000 are accepted. Others return 103, and the
        // Disconnect result is discarded so the caller still sees 103.
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {
        } else {
            error = 103;
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        // While MSR read mode is active (604), this keeps recievedState false and MsgType 2 around
        // the write, so incoming data is still handled as MSR data.
        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        //set and send written stream
        error = 0;
        ByteBuffer bb = ByteBuffer.allocate((auto_Cut.length));
        byte[] byteArray = bb.array();
        for(int i=0; i<byteArray.length; i++){
            byteArray[i] = auto_Cut[i];
        }

        error=0;
        // recievedState and recvBytes are reset just before writing, so the reply is counted from
        // zero.
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            // Only error 402 is treated as a broken link. connectState is cleared and both threads
            // are dropped, so the next call goes through ReConnect.
            connectState = false;

            TextLog.log.o("BXLSERVICE", "AutoCalibration_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            // Interrupts the thread first and sets bTerminate before the 100 ms pause. This gives
            // the connected thread a chance to leave its loop before cancel closes it.
            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.o("BXLSERVICE", "AutoCalibration_Unable to write; closed the socket and get out");
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        // With Com_Mode 2 and no kept connection, each command opens and closes its own
        // connection.
        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    public int ChangeMode(boolean receipt) {
        int error = 0;
        byte[] auto_Cut = Receipt_Mode;
        int model=103;

        TextLog.log.o("BXLSERVICE", "AutoCalibration");

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "ChangeMode_Printer status fail : " );
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        model=GetPrinterModel();
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {
        } else {
            error = 103;
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        //set and send written stream
        error = 0;
        ByteBuffer bb = ByteBuffer.allocate((auto_Cut.length));
        byte[] byteArray = bb.array();

        // Selects receipt mode when true and label mode when false. The buffer is sized from
        // Receipt_Mode.
        if (receipt) {
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = auto_Cut[i];
            }
        }
        else {
            auto_Cut = Label_Mode;
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = auto_Cut[i];
            }
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.o("BXLSERVICE", "ChangeMode_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.o("BXLSERVICE", "ChangeMode_Unable to write; closed the socket and get out");
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    public int LineFeed(int nline) {
        int error = 0;
        byte[] auto_Cut = ESC_LF;

        TextLog.log.o("BXLSERVICE", "LineFeed");

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "LineFeed_Printer status fail : " );
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        //set and send written stream
        error = 0;
        // Buffer size is ESC_LF length times nline. One feed byte is repeated nline times; for
        // example, nline 3 gives 3 bytes. If nline is 0, an empty array is written, and a negative
        // nline makes allocate throw.
        ByteBuffer bb = ByteBuffer.allocate(auto_Cut.length * nline );
        byte[] byteArray = bb.array();
        // Zero filling is overwritten at once by the next loop, so only the second loop decides
        // the content.
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte)0;
        }

        for(int i=0; i<byteArray.length; i++){
            byteArray[i] = auto_Cut[0];
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.o("BXLSERVICE", "LineFeed_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.o("BXLSERVICE", "LineFeed_Unable to write; closed the socket and get out");
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    public int LineFeed(int nline, boolean pause) {
        int error = 0;
        byte[] auto_Cut = ESC_LF;
        int model;

        TextLog.log.o("BXLSERVICE", "LineFeed");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                return 401;
            }
        }

        try {

            // Here the status check comes after reconnecting. Its code is carried out through the
            // catch, so the final disconnect check still runs.
            if (StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "LineFeed_Printer status fail : " );
                error = StatusCheck;
                throw new Exception();
            }

            if (m_lState == 604) {
                recievedState = false;
                MsgType=2;
            }

            //set and send written stream
            ByteBuffer bb = ByteBuffer.allocate(auto_Cut.length * nline );
            // put advances the buffer position once per byte until capacity is reached. array()
            // still returns the whole backing array, so all nline bytes are sent.
            for(int c=0;c<bb.capacity();c++){
                bb.put((byte)(auto_Cut[0]));
            }

            recievedState = true;
            recvBytes = 0;
            error=write(bb.array());
            bb.clear();

            // The extra two-byte command is sent only for the four listed models, only when pause
            // is true, and only after the feed succeeded.
            model = GetPrinterModel();
            if (model == 3100 || model == 3120 || model == 3500 || model == 3520) {
                if (error == 0) {
                    if (pause) {
                        byte[] cmd = {0x1B, 0x69};
                        recvBytes = 0;
                        error = write(cmd);
                    }
                }

                // For these models, any nonzero result closes the connection, not just 402. For
                // other models, a failed write is returned without tearing down the threads.
                if(error != 0) {
                    connectState = false;

                    TextLog.log.o("BXLSERVICE", "LineFeed_write_ERROR");

                    if(mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if(mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }

                    TextLog.log.o("BXLSERVICE", "LineFeed_Unable to write; closed the socket and get out");
                }

                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
            }
        }  catch (Exception e) {
            // overall method exception
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    public int FormFeed(int nline) {
        int error = 0;
        byte[] auto_Cut = ESC_FF;
        int model;

        TextLog.log.o("BXLSERVICE", "LineFeed");

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "FormFeed_Printer status fail : " + error);
            return StatusCheck;
        }

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                error = 401;
                return error;
            }
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        model=GetPrinterModel();
        // Form feed is limited to the same four models as calibration.
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {
        } else {
            error = 103;
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        //set and send written stream
        error = 0;
        // Buffer size is ESC_FF length times nline; an nline of 0 sends nothing.
        ByteBuffer bb = ByteBuffer.allocate(auto_Cut.length * nline );
        byte[] byteArray = bb.array();
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte)0;
        }

        for(int i=0; i<byteArray.length; i++){
            byteArray[i] = auto_Cut[0];
        }

        error=0;
        recievedState = true;
        recvBytes = 0;
        error=write(bb.array());
        bb.clear();
        if(error == 402) {
            connectState = false;

            TextLog.log.o("BXLSERVICE", "FormFeed_write_ERROR");

            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.interrupt();
                bTerminate = true;
                SystemClock.sleep(100);
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            TextLog.log.o("BXLSERVICE", "FormFeed_Unable to write; closed the socket and get out");
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    public int MsrReady() {
        int error;
        int model = 103;

        TextLog.log.o("BXLSERVICE", "MsrReady");

        // Keeping the connection open is set before anything else. This stops the Com_Mode 2
        // branches from disconnecting between MsrReady and the following MSR calls. MsrCancel is
        // the call that clears it again.
        mKeepConnection = true;
        if ( !connectState  ) {
            if (ReConnect() != 0) {
                TextLog.log.o("BXLSERVICE", "MsrGetData_Bluetooth reconnect fail");
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                return 401;
            }
            SystemClock.sleep(50);
        }
        model=GetPrinterModel();
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {
        } else {
            error = 103;
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        // Read mode 8 and state 605 are rejected before the range check. Only modes 1 to 7 go on
        // to enter read mode.
        if(iMsrReadMode == 8)
            return 103;

        if(m_lState == 605)
            return 103;

        if((iMsrReadMode == 1) || (iMsrReadMode == 2) || (iMsrReadMode == 3) ||
                (iMsrReadMode == 4) || (iMsrReadMode == 5) || (iMsrReadMode == 6)||(iMsrReadMode == 7))
        {
        }
        else
        {
            if (m_lState == 604) {
                recievedState = false;
                MsgType=2;
            }
            return 103;
        }

        // Entering read mode sets m_lState to 604, clears recievedState and selects MsgType 2.
        // Elsewhere, MsrGetData with iMsrReadMode 1 and MsrCancel refuse to act unless this state
        // is set. MsrCancel resets it to 600.
        m_lState = 604;
        MsgType=2;
        recievedState = false;
        recvBytes = 0;

        try {
            // Waits one second before clearing the buffers. The clearing runs even if the wait is
            // interrupted, so the method still returns 0.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        //Receive buffer clear
        for (int i = 0; i < recvBuffer.length; i++) {
            recvBuffer[i] = (byte)0;
        }
        for (int i = 0; i < recvBuffer2.length; i++) {
            recvBuffer2[i] = (byte)0;
        }

        for (int i = 0; i < MsrTrack1.length; i++) {
            MsrTrack1[i] = (byte)0;
        }
        for (int i = 0; i < MsrTrack2.length; i++) {
            MsrTrack2[i] = (byte)0;
        }
        for (int i = 0; i < MsrTrack3.length; i++) {
            MsrTrack3[i] = (byte)0;
        }


        MsrTrack1_Status = 0;
        MsrTrack2_Status = 0;
        MsrTrack3_Status = 0;


        return 0;
    }

    public int MsrGetData() {
        int error = 0;
        int model = 103;

        TextLog.log.o("BXLSERVICE", "msrGetData");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                TextLog.log.o("BXLSERVICE", "MsrGetData_Bluetooth reconnect fail");
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }
                return 401;
            }
            SystemClock.sleep(50);
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        model=GetPrinterModel();
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {

        } else {
            error = 103;
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }

            return error;
        }

        try{
            TextLog.log.o("BXLSERVICE", "msrGetData");

            // Mode 1 needs a prior MsrReady, which leaves m_lState at 604. The other modes send
            // the track command without that precondition. This early return skips the final
            // disconnect check.
            if((iMsrReadMode == 1) && (m_lState != 604))
                return 103;

            error=0;
            // Requests tracks 1 to 3. The data arrives asynchronously and is read later through
            // the MsrTrack methods.
            error=write(MSR_TRACK123_READERMODE_COMMAND);
            if(error == 402) {
                connectState = false;
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }

                TextLog.log.o("BXLSERVICE", "MsrReady_write_ERROR");

                if(mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }

                if(mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }

                TextLog.log.o("BXLSERVICE", "MsrReady_Unable to write; closed the socket and get out");
            }
        }  catch (Exception e) {
            // overall method exception
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    public int MsrCancel() {
        int error = 0;
        int model = 103;

        TextLog.log.o("BXLSERVICE", "MsrCancel");

        // Clearing mKeepConnection first means every exit path that reaches the Com_Mode 2 check
        // will disconnect, including the early model rejection.
        mKeepConnection = false;
        if(iMsrReadMode == 8)
            return 103;

        if(m_lState == 605)
            return 103;

        MsgType=1;
        if ( !connectState  ) {
            if (ReConnect() != 0) {
                // error is still 0 here, so any ReConnect failure returns 401.
                if ((error != 604)&&(error != 603)) {
                    TextLog.log.o("BXLSERVICE", "MsrCancel_Bluetooth reconnect fail");
                    error = 401;
                    return error;
                }
            }
            SystemClock.sleep(50);
        }

        model=GetPrinterModel();
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {
        } else {
            error = 103;
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    error = Disconnect(0);
                    error=103;
                }
            }
            return error;
        }

        try{
            if((iMsrReadMode == 1) || (iMsrReadMode == 2) || (iMsrReadMode == 3) ||
                    (iMsrReadMode == 4) || (iMsrReadMode == 5) || (iMsrReadMode == 6)||(iMsrReadMode == 7))
            {
                // When read mode was never entered, the thrown exception jumps straight to the
                // catch. The method returns 0 without sending the cancel command and without
                // changing m_lState.
                if (m_lState != 604) {
                    error = 0;
                    throw new Exception();
                }

                error = 0;
                recievedState = true;
                recvBytes = 0;
                error=write(MSR_CANCEL_READERMODE_COMMAND);
                if(error == 402) {
                    connectState = false;

                    TextLog.log.o("BXLSERVICE", "MsrReady_write_ERROR");

                    if(mConnectThread != null) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }

                    if(mConnectedThread != null) {
                        mConnectedThread.interrupt();
                        bTerminate = true;
                        SystemClock.sleep(100);
                        mConnectedThread.cancel();
                        mConnectedThread = null;
                    }

                    TextLog.log.o("BXLSERVICE", "MsrReady_Unable to write; closed the socket and get out");
                }

                // Back to 600 after the cancel command is sent. This happens whether or not the
                // write failed.
                m_lState = 600;
            }
            else
            {
                error = 103;
            }


        }
        catch (Exception e) {
            // overall method exception
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return error;
    }

    /**
     * Returns a copy of track 1, or null when not connected, when the model is unsupported, or
     * when no new data is flagged.
     */
    public byte[] MsrTrack1() {
        int model = 103;
        byte[] recieveStream = null;

        TextLog.log.o("BXLSERVICE", "Msrtrack1");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }

                TextLog.log.o("BXLSERVICE", "MsrTrack1_Bluetooth reconnect fail");
                return recieveStream;
            }
        }

        model=GetPrinterModel();
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {

        } else {
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    Disconnect(0);
                }
            }

            return recieveStream;
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        // A track is handed out at most once. The status flag is cleared after copying, so a
        // second call returns null until new data sets the flag again. The copy is always the full
        // 200 bytes, including trailing zeros.
        if (MsrTrack1_Status != 0) {
            recieveStream = new byte[MsrTrack1.length];
            for (int i = 0; i < MsrTrack1.length; i++) {
                recieveStream[i] = MsrTrack1[i];

            }
            MsrTrack1_Status = 0;
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return recieveStream;
    }

    /**
     * Same contract as MsrTrack1, applied to track 2.
     */
    public byte[] MsrTrack2() {
        int model = 103;
        byte[] recieveStream = null;

        TextLog.log.o("BXLSERVICE", "Msrtrack2");

        if ( !connectState  ) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType=2;
                }

                TextLog.log.o("BXLSERVICE", "MsrTrack2_Bluetooth reconnect fail");
                return recieveStream;
            }
        }

        model=GetPrinterModel();
        if ((model == 2000) || (model == 3000) || (model == 2002) || (model == 4000)) {

        } else {
            if (Com_Mode == 2) {
                if (mKeepConnection == false) {
                    Disconnect(0);
                }
            }

            return recieveStream;
        }

        if (m_lState == 604) {
            recievedState = false;
            MsgType=2;
        }

        if (MsrTrack2_Status != 0) {
            recieveStream = new byte[MsrTrack2.length];
            for (int i = 0; i < MsrTrack2.length; i++) {
                recieveStream[i] = MsrTrack2[i];
            }
            MsrTrack2_Status = 0;
        }

        if (Com_Mode == 2) {
            if (mKeepConnection == false) {
                Disconnect(0);
            }
        }

        return recieveStream;
    }
}
