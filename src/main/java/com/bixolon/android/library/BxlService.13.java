package com.bixolon.android.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

public class BxlService {
	static boolean recievedState				= true;
	private BluetoothAdapter mAdapter			= null;
	private BluetoothDevice mDevice				= null;
	private BluetoothSocket mSocket				= null;
	private InputStream mInStream				= null;
	private OutputStream mOutStream				= null;
	private Socket wSocket						= null;
	private boolean connectState				= false;
	private byte[] recvBuffer					= new byte[3074];
	private byte[] recvBuffer2					= new byte[1024];
	private boolean logenable					= true;
	private int Com_Mode						= 0;
	private boolean bTerminate					= false;	
	private int MsgType;
	private int recvBytes;
	private class ConnectThread extends Thread {
    	
        public ConnectThread(BluetoothDevice device) {
        	TextLog.log.o("BXLSERVICE", "Bluetooth ConnectThread ..");	//함수 시작 알림
        	mDevice = device;	//디바이스 저장
        	BluetoothSocket socket = null;
            
            Method m;
            try {
                // The method is looked up by reflection; if the device class lacks it, the
                // constructor returns with mSocket left null.
                m = mDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                Log.i("BXLSERVICE", "BluetoothDevice.getMethod(createInsecureRfcommSocket): " + m.toString());
            } catch (NoSuchMethodException e) {
                Log.e("BXLSERVICE", "getMethod: " + e.toString());
                mSocket = null;
                return;
            }
 
            try {
                // If invoke fails, socket stays null and is stored as such, so run() must cope
                // with a null mSocket.
                socket = (BluetoothSocket) m.invoke(device, 1);
                							// NOTE: the argument is the RFCOMM channel number
            } catch (IllegalArgumentException e) {
                Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
            } catch(IllegalAccessException e) {
                Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
            } catch(InvocationTargetException e) {
                Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
            }	
            	
            mSocket = socket;	//최종 소켓
            
        }
        public void run() {		//소켓 연결 시작.
        	// Discovery is cancelled before connecting because an active scan competes with the
        	// connection attempt.
        	if(mAdapter.isDiscovering()) {	//블루투스 어댑터가 검색 중이면,
        		Log.i("BXLSERVICE", ".BluetoothAdapter.cancelDiscovery(): " + mAdapter.cancelDiscovery());		//검색을 중지한다.
        	}
        	try {
        		TextLog.log.o("BXLSERVICE", "BXLSERVICE connect thread try connect bluetooth socket");	//연결 시작 알림.
        		mSocket.connect();	//소켓 연결 시작.
        		
    		} catch (IOException e) {	
    			Log.e("BXLSERVICE", "ConnectThread.run() connect exception: " + e.toString());	//오류생김.
    			Log.e("BXLSERVICE", "BluetoothDevice.getBondState(): " + mDevice.getBondState());
    			connectState =  false;	//연결 실패로 인식함
    			try {
    				if(mSocket != null) {	//소켓이 죽어있지 않으면,
    					mSocket.close();	//소켓 공백으로 만듬
    					mSocket = null;
    				}
    			} catch (IOException e2) {
    				Log.e("BXLSERVICE", "ConnectThread.run() close exception: " + e2.toString());	//에러 표시
    			}
    			TextLog.log.o("BXLSERVICE", "BXLSERVICE connection errors");		//에러임을 알림.
    			return;
    		} catch(NullPointerException e){
    			e.printStackTrace();
    			TextLog.log.o("BXLSERVICE", e.toString());
    		}
    		TextLog.log.o("BXLSERVICE", "BXLSERVICE connection : mConnectThread connection complete..");	//정상 연결 알림.
        }
        public ConnectThread(String ip, int port) {		//무선 네트워크 연결
        	wSocket = null;
        	try {
        		// Connects in the constructor, so this blocks the calling thread until the
        		// connection succeeds or fails.
        		wSocket =  new Socket(ip, port);
				
			} catch (IOException e) {
				e.printStackTrace();
				connectState =  false;
			}
        }
        public void cancel() {		//소켓 연결 중지
            try {
            	TextLog.log.o("BXLSERVICE", "ConnectThread close socket");		//로그 알림
            	connectState =  false;
            	
            	// Com_Mode 1 selects the Bluetooth socket; any other value closes the network
            	// socket instead.
            	if(Com_Mode==1)			//만일 블루투스 모드였다면
            	{
            		if(mSocket != null) {
                		mSocket.close();
                		mSocket = null;
                	}
            	}
            	else
            	{
            		if(wSocket != null) {
                		wSocket.close();
                		wSocket = null;
                	}
				}
        		
        		
        	} catch (IOException e) {
        		Log.e("BXLSERVICE", "ConnectThread.cancel() " + e.toString());
        	}
        }
    }
	
    private class ConnectedThread extends Thread {
    	char[] HexValue = new char[2];
        
    	public ConnectedThread(BluetoothSocket socket) {
        	
        	TextLog.log.o("BXLSERVICE", "ConnectedThread_Start");	// 연결 되었음을 알림
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();	//통신을 위한 스트림을 얻었다.
			} catch (IOException e) {
				e.printStackTrace();
				connectState =  false;
			}	
            
            // If getting a stream failed, the null stays in the field and later reads or writes on
            // it will fail.
            mInStream = tmpIn;
            mOutStream = tmpOut;		//InputStream과 OutputStream을 설정하였다.
        }

        public ConnectedThread(Socket socket) { 	//와이파이 소켓 설정
        	TextLog.log.o("BXLSERVICE", "ConnectedThread_Start");	//연결 되었음을 알림
        	
            try {
            	mInStream = socket.getInputStream();
            	mOutStream = socket.getOutputStream();	//통신을 위한 스트림을 얻었다.
			} catch (IOException e) {
				Log.e("BXLSERVICE", "ConnectedThread exception: " + e.toString());
				connectState =  false;
			}
            
        }
        public void run() {
        	
        	TextLog.log.o("BXLSERVICE", "ConnectedThread Run Starated");
			try {
				int Count =0; 
	        	while(!bTerminate) {	
	        		TextLog.log.o("BXLSERVICE", "ConnectedThread(StandBYGet_message)");	//입력받는 메세지 읽기 시작
						
						// Blocks until the stream delivers up to 1024 bytes; a closed stream ends
						// the loop only through the IOException below.
						recvBytes = mInStream.read( recvBuffer2 ,0 ,1024);

	        			TextLog.log.o("BXLSERVICE", "ConnectedThread(Get_throw away message)");	//메세지를 받았음
	        			
	                    // recievedState is static, so its value is shared by every instance of
	                    // this class.
	                    if( recievedState == true )
	                    {
	                    	TextLog.log.o("BXLSERVICE", "throw away message");
	                    }
		        	
						// If the new chunk would run past the 3074-byte assembly buffer,
						// everything gathered so far is dropped and assembly restarts at offset 0,
						// so a partial message is lost rather than overflowing the array.
						if( Count + recvBytes > recvBuffer.length ){
							TextLog.log.o("BXLSERVICE", "recvBuffer full, discard " + Count + " bytes");
							Count = 0;
						}
		        	
						// Appends this read after the Count bytes already assembled.
						for(int loop=0;loop<recvBytes;loop++){
							recvBuffer[loop+Count] = recvBuffer2[loop];
						}
						
						Count += recvBytes;
	        			
	        			if(logenable){
	        				TextLog.log.o("BXLSERVICE", "Recv Ok : " + recvBytes + " " + Count );
	        				// Dumps the whole assembled buffer on every read, so the log grows
	        				// with the message length.
	        				for(int i=0;i<Count; i++){
	        					DexToHex(recvBuffer[i], HexValue);
	        					TextLog.log.o("BXLSERVICE", " recvBuffer["+i+"] = Dec: " + recvBuffer[i] + " ,Hex :0x" + HexValue[0] + HexValue[1]);
	        				}
	        				
	        			}
	                    
	                    switch( MsgType )	//메세지 종류별 처리
	                    {
	                    case 0:	
	                    	if(logenable){TextLog.log.o("BXLSERVICE", "MsgType == 0");};
	                    	// Any non-empty read completes the message.
	                    	if( Count >= 1 ){
	                            TextLog.log.o("BXLSERVICE", "asembly message ok");
	                            recvBytes = Count;
	                            recievedState = true;
	                            Count=0;
	                    	}
	                    	break;
	                    case 1:
	                    	if(logenable){TextLog.log.o("BXLSERVICE", "MsgType == 1");};
	                    	// A message counts as complete once 4 or more bytes have gathered;
	                    	// extra bytes from the same read are kept in the same message.
	                    	if( Count >= 4 ){
	                    		TextLog.log.o("BXLSERVICE", "asembly message ok");
	                    		recvBytes = Count;    		
	                    		recievedState = true;
	                    		Count=0;
	                    	}
	                    	break;
	                    case 2:
	                    	if(logenable){TextLog.log.o("BXLSERVICE", "MsgType == 2");};
	                    	if( Count >= 3 ){
	                    		// STX, 'A'~'G', '1' 로 시작하고 ETX, CR, LF 로 끝나는 프레임
	                    		if( recvBuffer[Count-3]==3 && recvBuffer[Count-2]==13 && recvBuffer[Count-1]==10 && recvBuffer[0]==2 && recvBuffer[2]==49 &&
	                    			(recvBuffer[1]==65||recvBuffer[1]==66||recvBuffer[1]==67||recvBuffer[1]==68||recvBuffer[1]==69||recvBuffer[1]==70||recvBuffer[1]==71) ){
	                    		   	recvBytes = Count;
	                    		   	// Only this case hands the data on directly and resets
	                    		   	// recvBytes to 0; the other cases leave the assembled length
	                    		   	// in recvBytes and signal through recievedState.
	                    		   	ptrmsrGetDataReceiveData( recvBuffer, recvBytes );
	                    		   	recvBytes = 0;
	                    		   	Count = 0;
	                    		}
	                    	}
	                    	break;
	                    case 3:
	                    	if(logenable){TextLog.log.o("BXLSERVICE", "MsgType == 3");};
	                    	// Complete once 5 or more bytes have gathered.
	                    	if( Count >= 5 ){
	                    		TextLog.log.o("BXLSERVICE", "asembly message ok");
	                    		recvBytes = Count;        		
	                    		recievedState = true;
	                    		Count=0;
	                    	}	
	                    	break;
	                    case 11:
	                    	if(logenable){TextLog.log.o("BXLSERVICE", "MsgType == 11");};
	                    	// Waits for at least 11 bytes, then switches MsgType to 1, so the next
	                    	// reply is assembled with the 4-byte rule.
	                    	if( Count >= 11 ){
	                    		TextLog.log.o("BXLSERVICE", "asembly message ok");
	                    		recvBytes = Count;        		
	                    		recievedState = true;
	                    		MsgType = 1;
	                    		Count=0;
	                    	}
	                    	break;
	                    // For other MsgType values bytes keep piling up in recvBuffer until the
	                    // overflow reset above clears them.
	                    default:
	                    	break;
	                    }
	        			
	        		
	        		
				}
	        	
        	} catch (IOException e) {	//메세지 읽기중에 에러 발생
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE", "ConnectedThread IOException.." + e.toString());
				connectState =  false;
			}
        }

        
        /**
         * Returns 0 on success and 402 when the write or flush throws; connectState is cleared in
         * that case.
         */
        public int write(byte[] buffer) {
            try {
                mOutStream.write(buffer);	//데이터 쓰기
                // Flush pushes the bytes out at once instead of leaving them buffered.
                mOutStream.flush();
            } catch (IOException e) {
            	e.printStackTrace();
            	connectState =  false;
            	TextLog.log.o("BXLSERVICE", "Data Write IOException..");		//데이터를 쓰다가 에러 발생
            	return 402;
            }
            
            return 0;
        }

        /**
         * Streams are closed before the socket underneath; an IOException from any close skips the
         * remaining closes.
         */
        public void cancel() {
            try {
            	TextLog.log.o("BXLSERVICE", "ConnectedThread close socket");
            	connectState =  false;
            	
                if(mInStream != null) {
                	mInStream.close();
                	mInStream = null;
                } 
                if(mOutStream != null) {
			     	mOutStream.close();
			     	mInStream = null;
		    	}
                
                // Com_Mode decides which socket is closed, so it must still match the connection
                // that was opened.
                if(Com_Mode==1)			//만일 블루투스 모드였다면
            	{
            		if(mSocket != null) {
            			TextLog.log.o("BXLSERVICE", "BluetoothSocket close");
                		mSocket.close();
                		mSocket = null;
                	}
            	}
            	else
            	{
            		if(wSocket != null) {
                		wSocket.close();
                		wSocket = null;
                	}
				}

                
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("BXLSERVICE", "ConnectedThread.cancel(): close exception: " + e.toString());
			}
            
        }
    }    
}
