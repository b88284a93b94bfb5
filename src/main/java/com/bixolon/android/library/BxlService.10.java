package com.bixolon.android.library;
import android.os.SystemClock;
import android.util.Log;
import java.nio.ByteBuffer;

public class BxlService
{

    static private final byte[] msr_track_tail = { 0x03, 0x0d, 0x0a };

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private boolean mKeepConnection;

    private boolean connectState = false;
    //read
    static boolean recievedState = true;
    private byte[] recvBuffer = new byte[3074];
    private int recvBytes;

    private int m_lState = 600;

    private int Com_Mode = 0;

    private int StatusCheck = 0;

    private String mTrack1Start;
    private String mTrack1End;
    private String mTrack2Start;
    private String mTrack2End;
    private String mTrack3Start;
    private String mTrack3End;

    private byte[] MsrTrack1 = new byte[200];
    private byte[] MsrTrack2 = new byte[200];
    private byte[] MsrTrack3 = new byte[200];

    private int MsrTrack1_Status = 0;
    private int MsrTrack2_Status = 0;
    private int MsrTrack3_Status = 0;

    private boolean bTerminate = false;

    private int MsgType;
    
    public int SetEndSentinel(int trackNo, String strEndSentinel)
    {
        TextLog.log.o("BXLSERVICE", "SetEndSentinel");
        int ret = 0;
        int count;
        if (!connectState)
        {
            ret = ReConnect();
            if (ret !=0 ) {
                ret = 401;
                if(m_lState==604){
                    recievedState = false;
                    MsgType = 2;
                }
                return ret;
            }
        }
        try {
            if(StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "SetEndSentinel_Printer status fail : " );
                // A nonzero printer status is returned as the result in place of a send.
                ret = StatusCheck;
                throw (new Exception());
            }
            if(m_lState==604){
                recievedState = false;
                MsgType = 2;
            }
            // Set before the argument checks below, so a null sentinel, a track outside 1..3 or a
            // sentinel over 10 bytes returns 201 through the catch.
            ret = 201;
            /**
             * Set end sentinel: 0x08 'M' 'S' (length, 2 bytes) 0x33 n sentinel,
             * n = track number 1..3, sentinel up to 10 bytes.
             **/
            if (strEndSentinel == null) {
                throw (new Exception());
            }

            if((trackNo <1) || (trackNo>3)){
                throw (new Exception());
            }

            byte[] ctrlbuffer = strEndSentinel.getBytes();
            if (ctrlbuffer.length > 10) {
                throw (new Exception());
            }

            ByteBuffer mBuffer = ByteBuffer.allocate(ctrlbuffer.length + 7);
            byte[] bytes = new byte[3];
            bytes[0] = 0x08;
            bytes[1] = 0x4d;
            bytes[2] = 0x53;
            mBuffer.put(bytes);
            // Length field is little-endian and counts the payload after it: the 0x33 command
            // byte, the track byte, then the sentinel. A 1-byte sentinel gives 3, sent as 0x03
            // 0x00, in an 8-byte frame.
            mBuffer.put((byte) ((ctrlbuffer.length + 2) % 256));
            mBuffer.put((byte) ((ctrlbuffer.length + 2) / 256));
            mBuffer.put((byte) 0x33);
            // Track is sent as an ASCII digit: track 2 becomes 0x32.
            mBuffer.put((byte) (0x30 + trackNo));
            mBuffer.put(ctrlbuffer);

            // The reader thread sets recievedState back to true once a reply has been stored in
            // recvBuffer; clearing it first keeps an older reply from being taken as the answer.
            recievedState = false;
            recvBytes = 0;
            // an exception from write() leaves 0 as the result
            ret = 0;
            count = write(mBuffer.array());
            if (count != 0) {
                ret = count;
                connectState = false;
                TextLog.log.o("BXLSERVICE", "SetEndSentinel_write_ERROR");
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
                // Interrupt, raise bTerminate and wait 100 ms before cancel, so the reader thread
                // can leave its loop before its socket is closed.
                if (mConnectedThread != null) {
                    mConnectedThread.interrupt();
                    bTerminate = true;
                    SystemClock.sleep(100);
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                TextLog.log.o("BXLSERVICE","SetEndSentinel_Unable to write; closed the socket and get out");
            }
            if(m_lState==604){
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        // Runs after success and after any caught failure, but not when ReConnect failed, since
        // that path has already returned.
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return ret;
    }

    /*
     * Queries the start sentinel of the given magnetic head track (1 to 3).
     * Returns null when it could not be read.
     */
    public String GetStartSentinel(int trackNo) {
        TextLog.log.o("BXLSERVICE", "GetStartSentinel");
        String resultdata = null;
        ByteBuffer recBuffer;
        int status = 0;
        if (!connectState) {
            status = ReConnect();
            if (status !=0 ) {
                if(m_lState==604){
                    recievedState = false;
                    MsgType = 2;
                }
                return resultdata;
            }
        }
        try {
            if(StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "GetStartSentinel_Printer status fail : " );
                throw (new Exception());
            }
            if(m_lState==604){
                recievedState = false;
                MsgType = 2;
            }
            if((trackNo <1) || (trackNo>3)) {
                throw (new Exception());
            }

            ByteBuffer mBuffer = ByteBuffer.allocate(7);
            byte[] bytes = new byte[6];
            bytes[0] = 0x08;
            bytes[1] = 0x4d;
            bytes[2] = 0x53;
            bytes[3] = 0x02;
            // bytes[4] stays 0, so the length field reads 0x02 0x00: two payload bytes, 0x34 and
            // the track digit.
            bytes[5] = 0x34;
            mBuffer.put(bytes);
            mBuffer.put((byte) (0x30 + trackNo));

            recievedState = false;
            recvBytes = 0;
            status = write(mBuffer.array());
            if (status != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "GetEndSentinel_write_ERROR");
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
                TextLog.log.o("BXLSERVICE", "GetStartSentinel_Unable to write; closed the socket and get out");
            }
            recBuffer = ByteBuffer.allocate(10);
            MsgType = 1;
            // 通信確認
            for (int i = 0; i <100; i++) {
                Log.e("tracer : ",
                        "recievedState : " + recievedState + "   msgtype : " + MsgType + "  recvbyte : " + recvBytes);
                if (recievedState == true) {
                    // Reply layout is 0x37, 0x81, track digit, start sentinel ended by 0x1f, then
                    // end sentinel ended by 0x00. Byte 1 is masked because Java bytes are signed.
                    if ((recvBuffer[0] == (byte) 0x37)
                            && ((0xff&recvBuffer[1]) == (0x81)) && (recvBuffer[2] == (0x30 + trackNo))) {
                        int j;
                        // Copies at most 10 bytes (indices 3..12), stopping early at 0x1f. The
                        // 0x1f test runs before the bound test, so index 13 is read but never
                        // copied.
                        for (j = 3; recvBuffer[j] != (byte) 0x1f && j < 13; j++) {
                            recBuffer.put(recvBuffer[j]);
                        }
                        int n = j - 3;
                        // Copies only the n bytes read, so the string carries no zero padding.
                        ByteBuffer recBuf = ByteBuffer.allocate(n);
                        recBuf.put(recBuffer.array(), 0, n);
                        resultdata = new String(recBuf.array());
                    }
                    // stop at the first reply, whether it matches or not
                    break;
                } else {
                    TextLog.log.o("BXLSERVICE", "GetStartSentinel_readBuffer check repeat :" + i);
                    SystemClock.sleep(100);
                }
            }
            if(m_lState==604){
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

        // The cached value is overwritten even when null. A track outside 1..3 matches no case and
        // leaves every cache unchanged.
        switch (trackNo) {
        case 1:
            mTrack1Start = resultdata;
            TextLog.log.o("BXLSERVICE", "Track" + trackNo + " start sentinel: " + mTrack1Start);
            break;
        case 2:
            mTrack2Start = resultdata;
            TextLog.log.o("BXLSERVICE", "Track" + trackNo + " start sentinel: " + mTrack2Start);
            break;
        case 3:
            mTrack3Start = resultdata;
            TextLog.log.o("BXLSERVICE", "Track" + trackNo + " start sentinel: " + mTrack3Start);
            break;
        }
        return resultdata;
    }

    /*
     * Queries the end sentinel of the given magnetic head track (1 to 3).
     * Returns null when it could not be read.
     */
    public String GetEndSentinel(int trackNo) {
        TextLog.log.o("BXLSERVICE", "GetEndSentinel");
        String resultData = null;
        ByteBuffer sbuff;
        int status = 0;
        if (!connectState) {
            status = ReConnect();
            if (status !=0) {
                if(m_lState==604){
                    recievedState = false;
                    MsgType = 2;
                }
                return resultData;
            }
        }
        try {
            if(StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "GetStartSentinel_Printer status fail : " );
                throw (new Exception());
            }
            if(m_lState==604){
                recievedState = false;
                MsgType = 2;
            }
            if((trackNo <1) || (trackNo>3)) {
                throw (new Exception());
            }

            ByteBuffer mBuffer = ByteBuffer.allocate(7);
            byte[] bytes = new byte[6];
            bytes[0] = 0x08;
            bytes[1] = 0x4d;
            bytes[2] = 0x53;
            bytes[3] = 0x02;
            bytes[5] = 0x34;
            mBuffer.put(bytes);
            mBuffer.put((byte) (0x30 + trackNo));

            recievedState = false;
            recvBytes = 0;
            status = write(mBuffer.array());
            if (status != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "GetEndSentinel_write_ERROR");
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
                TextLog.log.o("BXLSERVICE", "GetEndSentinel_Unable to write; closed the socket and get out");
            }
            sbuff = ByteBuffer.allocate(10);
            MsgType = 1;
            // 通信確認
            for (int i = 0; i < 100; i++) {
                Log.e("tracer : ",
                        "recievedState : " + recievedState + "   msgtype : " + MsgType + "  recvbyte : " + recvBytes);
                if (recievedState == true) {
                    if ((recvBuffer[0] == (byte) 0x37)
                            && ((0xff&recvBuffer[1]) == (0x81))
                            && (recvBuffer[2] == (0x30 + trackNo))) {
                        int j;
                        // Only skips the start sentinel, leaving j at its 0x1f terminator or at
                        // index 13.
                        for (j = 3; recvBuffer[j] != (byte) 0x1f && j < 13; j++) {
                        }
                        int k = 0;
                        // Copies at most 10 bytes starting at j, stopping at the 0x00 terminator.
                        // At j = 13 this reads up to index 22, well inside recvBuffer.
                        for (k = j; recvBuffer[k] != (byte) 0x00 && k < j + 10; k++) {
                            sbuff.put(recvBuffer[k]);
                        }
                        resultData = new String(sbuff.array());
                        // The 10-byte buffer is zero-padded past the copied bytes. trim() drops
                        // those trailing zero characters along with any spaces.
                        resultData = resultData.trim();
                    }
                    // stop at the first reply, whether it matches or not
                    break;
                } else {
                    TextLog.log.o("BXLSERVICE", "GetEndSentinel_readBuffer check repeat :" + i);
                    SystemClock.sleep(100);
                }
            }
            if(m_lState==604){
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

        switch (trackNo) {
        case 1:
            mTrack1End = resultData;
            TextLog.log.o("BXLSERVICE", "Track" + trackNo + " end sentinel: " + mTrack1End);
            break;
        case 2:
            mTrack2End = resultData;
            TextLog.log.o("BXLSERVICE", "Track" + trackNo + " end sentinel: " + mTrack2End);
            break;
        case 3:
            mTrack3End = resultData;
            TextLog.log.o("BXLSERVICE", "Track" + trackNo + " end sentinel: " + mTrack3End);
            break;
        }
        return resultData;
    }

    /**
     * Parses one reader frame into MsrTrack1..3. A track's status is 1 only when this frame filled
     * it. Every rejected frame leaves all three tracks zeroed with status 0.
     */
    private void ptrmsrGetDataReceiveData(byte[] data, int len) {
        int idx;

        // Cleared first, so data from an earlier frame never survives a frame that is rejected.
        for (idx = 0; idx < MsrTrack1.length; ++idx) {
            MsrTrack1[idx] = 0;
        }
        MsrTrack1_Status = 0;

        for (idx = 0; idx < MsrTrack2.length; ++idx) {
            MsrTrack2[idx] = 0;
        }
        MsrTrack2_Status = 0;

        for (idx = 0; idx < MsrTrack3.length; ++idx) {
            MsrTrack3[idx] = 0;
        }
        MsrTrack3_Status = 0;

        if (len < 3)
            return;
        if (data[0] != 0x02)
            return;
        // Byte 1 selects the tracks: 0x41 track 1, 0x42 track 2, 0x43 tracks 1 and 2, 0x44 track
        // 3, 0x45 tracks 2 and 3, 0x46 all three. The range is checked here, so each <= test below
        // acts as an equality.
        if (0x41 <= data[1] && data[1] <= 0x46) {
            if (data[2] != 0x31)
                return;

            // Every accepted frame must end with 0x03 0x0d 0x0a. Shorter frames were already
            // refused by the len < 3 test.
            if ((data[len - 3] != msr_track_tail[0]) ||
                (data[len - 2] != msr_track_tail[1]) ||
                (data[len - 1] != msr_track_tail[2]))
                return;

            if (data[1] <= 0x41) {
                // Single-track data begins at index 5 and excludes the 3-byte tail, hence len - 8.
                // A 20-byte frame gives 12 bytes, data[5..16].
                if (len - 8 > MsrTrack1.length)
                    return;
                for (idx = 0; idx < len - 8; ++idx) {
                    MsrTrack1[idx] = data[5 + idx];
                }
                MsrTrack1_Status = 1;
            } else if (data[1] <= 0x42) {
                if (len - 8 > MsrTrack2.length)
                    return;
                for (idx = 0; idx < len - 8; ++idx) {
                    MsrTrack2[idx] = data[5 + idx];
                }
                MsrTrack2_Status = 1;
            }
            else if (data[1] <= 0x43) {
                int track1len = 0, track2pos = 0, track2len = 0;
                // Two-track data begins at index 6, with the tracks split by 0x1c. If no 0x1c
                // appears, both lengths stay 0 but both statuses are still set to 1.
                for (idx = 6; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track1len = idx-6;
                        track2pos = idx+1;
                        // Excludes the separator and the 3-byte tail. With 0x1c at index 10 and
                        // len 20: track 1 is 4 bytes, and track 2 is data[11..16], 6 bytes.
                        track2len = len-track2pos-3;
                        break;
                    }
                }
                if (track1len > MsrTrack1.length || track2len > MsrTrack2.length)
                    return;
                for (idx = 0; idx < track1len; ++idx) {
                    MsrTrack1[idx] = data[6 + idx];
                }
                MsrTrack1_Status = 1;
                for (idx = 0; idx < track2len; ++idx) {
                    MsrTrack2[idx] = data[track2pos + idx];
                }
                MsrTrack2_Status = 1;
            } else if (data[1] <= 0x44) {
                if (len - 8 > MsrTrack3.length)
                    return;
                for (idx = 0; idx < len - 8; ++idx) {
                    MsrTrack3[idx] = data[5 + idx];
                }
                MsrTrack3_Status = 1;
            } else if (data[1] <= 0x45) {
                int track2len = 0, track3pos = 0, track3len = 0;
                for (idx = 6; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track2len = idx-6;
                        track3pos = idx+1;
                        track3len = len-track3pos-3;
                        break;
                    }
                }
                if (track2len > MsrTrack2.length || track3len > MsrTrack3.length)
                    return;
                for (idx = 0; idx < track2len; ++idx) {
                    MsrTrack2[idx] = data[6 + idx];
                }
                MsrTrack2_Status = 1;
                for (idx = 0; idx < track3len; ++idx) {
                    MsrTrack3[idx] = data[track3pos + idx];
                }
                MsrTrack3_Status = 1;
            } else if (data[1] <= 0x46) {
                int track1len = 0, track2pos = 0, track2len = 0, track3pos = 0, track3len = 0;
                // The second 0x1c search starts after the first one. If no first separator is
                // found, track2pos is 0 and the search runs from the frame start.
                for (idx = 6; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track1len = idx-6;
                        track2pos = idx+1;
                        break;
                    }
                }
                for (idx = track2pos; idx < len; ++idx) {
                    if (data[idx] == 0x1c) {
                        track2len = idx-track2pos;
                        track3pos = idx+1;
                        track3len = len-track3pos-3;
                        break;
                    }
                }

                // This case has no length check; the catch turns an out-of-range copy into status
                // 0. Bytes copied before the exception stay in the arrays.
                try {
                    for (idx = 0; idx < track1len; ++idx) {
                        MsrTrack1[idx] = data[6 + idx];
                    }
                    MsrTrack1_Status = 1;
                    for (idx = 0; idx < track2len; ++idx) {
                        MsrTrack2[idx] = data[track2pos + idx];
                    }
                    MsrTrack2_Status = 1;
                    for (idx = 0; idx < track3len; ++idx) {
                        MsrTrack3[idx] = data[track3pos + idx];
                    }
                    MsrTrack3_Status = 1;
                } catch (ArrayIndexOutOfBoundsException e) {
                    TextLog.log.o("BXLSERVICE", e.toString());
                    MsrTrack1_Status = 0;
                    MsrTrack2_Status = 0;
                    MsrTrack3_Status = 0;
                }
            }
        }
    }
}
