package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BxlService {

	// Thread
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	static boolean recievedState = true;

	// Connection state
	private int m_lState = 600;
	private int Com_Mode = 0;
	private int StatusCheck = 0;
	private boolean bTerminate = false;

	private boolean connectState = false;

	private byte[] recvBuffer = new byte[3072+2];

	private int recvBytes;
	private int MsgType;

	private boolean mIsPageMode;
	private boolean mKeepConnection;

	private ArrayList<ByteBuffer> NVImageAddressList;

	// Asks the printer for the key codes of its stored NV images and fills NVImageAddressList.
	 private int GetNVImageAddressList(){
		TextLog.log.o("BXLSERVICE","GetNVImageAddressList");
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.o("BXLSERVICE","GetNVImageAddressList fail : ");
			return StatusCheck;
		}
		if(m_lState == 604){
			recievedState = false;
			MsgType = 2;
		}
		MsgType = 1;
		recvBytes = 0;
		recievedState = false;
		byte[] sendBuffer = new byte[4+5];
		sendBuffer[0] = (byte)0x1D; sendBuffer[1] = (byte)0x28;
		sendBuffer[2] = (byte)0x4C; sendBuffer[3] = (byte)0x04;
		sendBuffer[4] = (byte)0x00; sendBuffer[5] = (byte)0x30;
		sendBuffer[6] = (byte)0x40; sendBuffer[7] = (byte)0x4B;
		sendBuffer[8] = (byte)0x43;
		ret = write(sendBuffer);
		// On a failed write, both connection threads are torn down and connectState is cleared, so
		// the next call goes through ReConnect.
		if(ret != 0){
			connectState = false;
			
			TextLog.log.o("BXLSERVICE","GetNVImageAddressList_write_ERROR");

			if(mConnectThread != null){
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if(mConnectedThread != null){
				// The thread is interrupted and given 100 ms before cancel is called.
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.o("BXLSERVICE","GetNVImageAddressList_Unable to write; closed the socket and get out");
			return ret;
		}

		try{
			if(NVImageAddressList==null){
				NVImageAddressList = new ArrayList<ByteBuffer>();
			}
			// Polls up to 100 times at 100 ms, about 10 seconds. If no matching reply arrives, the
			// method still returns 0 and the list keeps its earlier contents.
			for(int i = 0; i < 100; i++){
		        if(recievedState){
			        // A reply is accepted only when it starts with these three bytes. Key codes
			        // are read as byte pairs from index 3 until a zero byte.
			        if(recvBuffer[0] == 0x37 && recvBuffer[1] == 0x72 && recvBuffer[2] == 0x40){
			        	int beginIndex = 3;
			        	NVImageAddressList.clear();
			        	while(true){
			        		if(recvBuffer[beginIndex] == 0x00){
			        			break;
			        		}
			        		byte[] code = new byte[2];
			        		code[0] = recvBuffer[beginIndex++]; code[1] = recvBuffer[beginIndex++];
			        		ByteBuffer addressByteBuffer = ByteBuffer.wrap(code);
			        		NVImageAddressList.add(addressByteBuffer);
			        	}
			        	// A single byte is sent back once the list has been read.
			        	byte[] sendBuffer2 = new byte[1]; sendBuffer2[0] = (byte)0x06;
						if(write(sendBuffer2) != 0){
							connectState = false;
							
							TextLog.log.o("BXLSERVICE","GetNVImageAddressList_write_ERROR");

							if(mConnectThread != null){
								mConnectThread.cancel();
								mConnectThread = null;
							}
							if(mConnectedThread != null){
								mConnectedThread.interrupt();
								bTerminate = true;
								SystemClock.sleep(100);
								
								mConnectedThread.cancel();
								mConnectedThread = null;
							}
							TextLog.log.o("BXLSERVICE","GetNVImageAddressList_Unable to write; closed the socket and get out");
			    		}
						ret = 0;
						break;
			        }
		        }
				TextLog.log.o("BXLSERVICE","GetNVImageAddressList_readBuffer check repeat :"+i);
				SystemClock.sleep(100);
			}
		}catch(Exception e){
			ret = 403;
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		
		if(ret != 0){
			TextLog.log.o("BXLSERVICE","GetNVImageAddressList_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if(m_lState == 604){
				recievedState = false;
				MsgType = 2;
			}
			if(mConnectThread != null){
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if(mConnectedThread != null){
				mConnectedThread.interrupt();
				bTerminate = true;
				SystemClock.sleep(100);
				
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}
		return ret;
	} 
	
	/**
	 * Converts each image file into a printer buffer and sends the buffers in chunks. Returns 0 on
	 * success or an error code.
	 */
	public int DownloadNVImage(String[] filepaths, byte[] pageCodes){
		for(int i = 0; i < filepaths.length; i++)  TextLog.log.o("BXLSERVICE","DownloadNVImage "+filepaths[i]);
		TextLog.log.o("BXLSERVICE","DownloadNVImage_ExternalStorageDirectory "+Environment.getExternalStorageDirectory().getAbsolutePath());
		TextLog.log.o("BXLSERVICE","DownloadNVImage_ExternalStorageState "+Environment.getExternalStorageState());

		int lRet = 0;
		int loadImagelen = 0;
		int lPrinterModel;
		ByteBuffer[] loadImage = null;

		try{
			lRet = GetStatus();
			// Status codes 603, 604 and 605 let the download go ahead. Any other nonzero status
			// aborts with 501.
			if(lRet != 0 && lRet != 604 && lRet != 605 && lRet != 603){
				TextLog.log.o("BXLSERVICE","DownloadNVImage_Printer status fail : "+lRet);
				if(m_lState == 604){
					recievedState = false;
					MsgType = 2;
				}
				throw new Exception();
			}
			if(StatusCheck != 0){
				TextLog.log.o("BXLSERVICE","Printer status fail : ");
				return StatusCheck;
			}
			if(m_lState == 604){
				recievedState = false;
				MsgType = 2;
			}
			if(!connectState){
				int ret = ReConnect();
				if(ret != 0){
					if(m_lState == 604){
						recievedState = false;
						MsgType = 2;
					}
					TextLog.log.o("BXLSERVICE","GetPrinterName_Bluetooth reconnect fail");
					throw new Exception();
				}	
			}
			lPrinterModel = GetPrinterModel();
			// Model 2000 takes one image per file path. The other listed models take one per page
			// code, so pageCodes must not be shorter than filepaths.
			if(lPrinterModel == 2000){
				loadImagelen = filepaths.length;
			}else if(lPrinterModel == 3000 || lPrinterModel == 3100 ||
					lPrinterModel == 3120 || lPrinterModel == 2002 ||
					lPrinterModel == 3500 || lPrinterModel == 3520 || 
					lPrinterModel == 4000){
				loadImagelen = pageCodes.length;
				lRet = (int)GetNVImageAddressList();
				if(lRet != 0){
					throw new Exception();
				}
				if(NVImageAddressList.size() > 0){
					for(int i = 0; i < pageCodes.length; i++){
						ByteBuffer tempBuffer = NVImageAddressList.get(i);
						byte[] temp = tempBuffer.array();
						// Uses the same two-digit form to compare each requested code with the
						// entry at the same index of the printer's list; a match aborts the
						// download. If the list has fewer entries than pageCodes, get throws and
						// the method returns 402.
						if(temp[0] == pageCodes[i]/10+0x30 && temp[1] == pageCodes[i]%10+0x30){
							throw new Exception();
						}
					}
				}
			}else{
				throw new Exception();
			}
			loadImage = new ByteBuffer[loadImagelen];
			int imageBufferCapacity = 0;
			for(int imageNum = 0; imageNum < loadImagelen; imageNum++){
	        	BitmapFactory.Options opts = new BitmapFactory.Options();
	        	opts.inJustDecodeBounds = false;
	        	opts.inSampleSize = 1;
	        	// Decoding to RGB_565 uses two bytes per pixel, half of what ARGB_8888 needs. An
	        	// OutOfMemoryError is still caught below and returned as 102.
	        	opts.inPreferredConfig = Bitmap.Config.RGB_565;
	        	Bitmap bitmap = BitmapFactory.decodeFile(filepaths[imageNum], opts);
				if(bitmap==null){
					TextLog.log.o("BXLSERVICE",filepaths[imageNum]+" does not exist_DownloadNVImage");
					throw new Exception();
				}
        		int bmpWidth = bitmap.getWidth(); 
        		// 384 is the width used for any model that has no branch of its own below,
        		// including 2000 and 2002.
        		int bodyPaperWidth = 384;
        		if(lPrinterModel == 3000){
        			bodyPaperWidth = 576;
        		}else if(lPrinterModel == 3100){
        			bodyPaperWidth = 512;
        		}else if(lPrinterModel == 3120){
        			bodyPaperWidth = 576;
        		}else if(lPrinterModel == 3500){
        			bodyPaperWidth = 512;
        		}else if(lPrinterModel == 3520){
        			bodyPaperWidth = 576;
        		}else if(lPrinterModel == 4000){
        			bodyPaperWidth = 832;
        		}
        		// Images wider than the model's print width are cut to that width. A 600-pixel
        		// image on model 3000 is sent as 576, whose header bytes are 64 and 2.
        		if(bmpWidth > bodyPaperWidth){
        			bmpWidth = bodyPaperWidth;
        		}
        		byte[] data = BxlBitmap.bitmap2printerData(bitmap,bmpWidth,50);
        		int dataWidthBytes_Height = BxlBitmap.getBitmapHeight(bitmap,bmpWidth);
        		// The bitmap is recycled right after its data and height are taken, and it must
        		// not be used after this line.
        		bitmap.recycle();
				int dataLength = data.length;

				imageBufferCapacity += dataLength;
				// The combined size of all converted images is capped at 262144 bytes. This is
				// checked after each image, before its buffer is allocated.
				if(imageBufferCapacity > 262144){
					throw new Exception();
				}
				byte[] bmpProtocol = null;
				int dataPoint = 0;
				if(lPrinterModel == 2000){
	        		bmpProtocol = new byte[dataLength + 6];
					loadImage[imageNum] = ByteBuffer.allocate(bmpProtocol.length);
					// array() returns the buffer's own backing array, so the header and pixel
					// bytes written through bmpProtocol end up in loadImage.
					bmpProtocol = loadImage[imageNum].array();
					int index = 0;
					bmpProtocol[index++] = 0x01; 
					bmpProtocol[index++] = (byte) (bmpWidth % 256); 
					bmpProtocol[index++] = (byte) (bmpWidth / 256); 
					bmpProtocol[index++] = (byte) (dataWidthBytes_Height % 256);
					bmpProtocol[index++] = (byte) (dataWidthBytes_Height / 256);
					bmpProtocol[index++] = 0x31;	
					dataPoint = index;
				}else if(lPrinterModel == 3000 || lPrinterModel == 3100 ||
				lPrinterModel == 3120 || lPrinterModel == 2002 ||
				lPrinterModel == 3500 || lPrinterModel == 3520 || 
				lPrinterModel == 4000){
					int storeCapacity = 0;
					if(lPrinterModel == 3000 || lPrinterModel == 2002 || lPrinterModel == 4000){
						String storeCapacityStr = GetUnusedNVImageCapacity();

						storeCapacity = Integer.parseInt(storeCapacityStr);
						
						// Only these three models are checked against the printer's reported free
						// space. A reply that is not a number makes parseInt throw, which becomes
						// 501.
						if(dataLength > storeCapacity){
							throw new Exception();
						}
					}
					int replaceXwidth = bmpWidth/8;
					int remainderReplaceXwidth = bmpWidth%8;

					int beginIndex = 0;
	        		bmpProtocol = new byte[dataLength + 16];
					loadImage[imageNum] = ByteBuffer.allocate(bmpProtocol.length);
					bmpProtocol = loadImage[imageNum].array();
					
					int i = 0;
					bmpProtocol[beginIndex++] = 0x1D;
					bmpProtocol[beginIndex++] = 0x28;
					bmpProtocol[beginIndex++] = 0x4C;

					// The length field is dataLength minus 5, low byte first; 1000 data bytes give
					// 995, sent as 227 then 3.
					i = dataLength - 5;
					bmpProtocol[beginIndex++] = (byte)(i % 256);
					bmpProtocol[beginIndex++] = (byte)(i / 256);
					bmpProtocol[beginIndex++] = 0x30; 			bmpProtocol[beginIndex++] = 0x43; 			
					bmpProtocol[beginIndex++] = 0x30;
					// Page codes go out as two ASCII digits, tens then units, so 23 becomes 0x32
					// 0x33. Codes outside 0 to 99 do not fit this two-digit form.
					bmpProtocol[beginIndex++] = (byte)(pageCodes[imageNum]/10+0x30);
					bmpProtocol[beginIndex++] = (byte)(pageCodes[imageNum]%10+0x30);

					bmpProtocol[beginIndex++] = 0x01;
					bmpProtocol[beginIndex++] = (byte) (bmpWidth % 256); 
					bmpProtocol[beginIndex++] = (byte) (bmpWidth / 256); 
					bmpProtocol[beginIndex++] = (byte) (dataWidthBytes_Height % 256);
					bmpProtocol[beginIndex++] = (byte) (dataWidthBytes_Height / 256);
					bmpProtocol[beginIndex++] = 0x31;	
	
					dataPoint = beginIndex;
				}else{
					throw new Exception();
				}
				for (int j = 0; j < dataLength; j++) {
					bmpProtocol[dataPoint+j] = data[j];
				}
			}
			byte[] bmpProtocol = null;
			// Only model 2000 gets this size preamble before the image data. The other models
			// carry a header inside each image buffer.
			if(lPrinterModel == 2000){
				bmpProtocol = new byte[9];
				bmpProtocol[0] = 0x08;
				bmpProtocol[1] = 0x5E;
				bmpProtocol[2] = 0x37;
				bmpProtocol[7] = 0x43;
				bmpProtocol[8] = (byte)loadImagelen;
				int index = 0;
				// The total size plus 2 is split into four bytes, low word in [3],[4] and high
				// word in [5],[6]; 70000 gives 70002, stored as 114, 17, 1, 0.
				index = imageBufferCapacity + 2;
				bmpProtocol[5] = (byte) ((index%(256*256*256))/(256*256)); 
				bmpProtocol[6] = (byte) (index/(256*256*256)); 
				index %= 256*256;
				bmpProtocol[3] = (byte) (index%256); 
				bmpProtocol[4] = (byte) (index/256);
				lRet = write(bmpProtocol);		
				if(lRet != 0){
			        recievedState = true;
					if(m_lState == 604){
						recievedState = false;
						MsgType = 2;
					}
					connectState = false;
					
					if(mConnectThread != null){
						mConnectThread.cancel();
						mConnectThread = null;
					}
					if(mConnectedThread != null){
						mConnectedThread.interrupt();
						bTerminate = true;
						SystemClock.sleep(100);
						
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log.o("BXLSERVICE","DownloadNVImage_Unable to write; closed the socket and get out");
					throw new Exception();
				}
			}
        	int StoredDataLen = 0;
			for(int imageNum = 0; imageNum < loadImagelen; imageNum++){
				StoredDataLen = 0;
				int chunkSizeTmp;
				if(Com_Mode == 3)
					chunkSizeTmp = 1024*16;
				else 
					chunkSizeTmp = 1024*4;

				int lengthToSend = loadImage[imageNum].capacity();
					
				// Sending stops at the first nonzero write result, and that result carries over
				// into the next image's loop, so later images are skipped too.
				while(lRet == 0 && StoredDataLen < lengthToSend){
			
					byte[] storeImage;
					// Chunks are 16384 bytes when Com_Mode is 3 and 4096 otherwise; a 10000-byte
					// image at 4096 goes out as 4096, 4096 and 1808.
					if((lengthToSend-StoredDataLen) > chunkSizeTmp){
						storeImage = new byte[chunkSizeTmp];
					}else{
						storeImage = new byte[lengthToSend-StoredDataLen];
					}
					
					// ByteBuffer.get advances the buffer position, so each pass sends the next
					// slice of the same image without an explicit offset.
					loadImage[imageNum].get(storeImage, 0, storeImage.length);
					StoredDataLen += storeImage.length;
					lRet = write(storeImage);
					if(lRet == 402){
 						connectState = false;
						
						TextLog.log.o("BXLSERVICE","DownloadNVImage_write_ERROR");

 						if(mConnectThread != null){
							mConnectThread.cancel();
							mConnectThread = null;
						}
						if(mConnectedThread != null){
							mConnectedThread.interrupt();
							bTerminate = true;
							SystemClock.sleep(100);
							
							mConnectedThread.cancel();
							mConnectedThread = null;
						}
						TextLog.log.o("BXLSERVICE","DownloadNVImage_Unable to write; closed the socket and get out");
			    	}
				}
				// Waits 3 seconds after each image before starting the next one.
				SystemClock.sleep(3000);
			}
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
			lRet = 201;
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
			lRet = 402;
		}catch(BufferUnderflowException e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
			lRet = 402;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
			lRet = 102;
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
			lRet = 501;
		}
		// When Com_Mode is 2 and mKeepConnection is false, the link is closed after every call,
		// whether it succeeded or failed.
		if(Com_Mode == 2 && !mKeepConnection){
			this.Disconnect(0);
		}
		return lRet;
	}
	
	/**
	 * Switches the printer to page mode for models 2000, 3000, 2002 and 4000 only. mIsPageMode
	 * changes only when the write succeeds.
	 */
	public int SelectPageMode(){
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.o("BXLSERVICE","SelectPageMode status fail : ");
			return StatusCheck;
		}
		if(!connectState){
			int ret2 = ReConnect();
			if(ret2 != 0){
				if(m_lState == 604){
					recievedState = false;
					MsgType = 2;
				}
				ret = 401;
				return ret;
			}
		}
		if(m_lState == 604){
			recievedState = false;
			MsgType = 2;
		}
		try{
			int lRet = GetPrinterModel();
			if(lRet == 2000 
			|| lRet == 3000
			|| lRet == 2002
			|| lRet == 4000){
			}else{
				if(Com_Mode == 2 && !mKeepConnection){
					this.Disconnect(0);
				}
				ret = 103;
				// The 103 code set just before this throw is what the caller gets back, because
				// the catch only logs.
				throw new Exception("This command is not supported for the model");
			}
			ret = write(new byte[] {0x1B, 0x4C});
			if(ret == 0){
				mIsPageMode = true;
			}else{
				connectState = false;
				if(mConnectThread != null){
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if(mConnectedThread != null){
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}
			if(m_lState == 604){
				recievedState = false;
				MsgType = 2;
			}
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		if(Com_Mode == 2 && !mKeepConnection){
			this.Disconnect(0);
		}
		return ret;
	}

	/**
	 * Returns the printer to standard mode for the same four models. mIsPageMode is cleared only
	 * on a successful write.
	 */
	public int SelectStandardMode(){
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.o("BXLSERVICE","SelectStandardMode status fail : ");
			return StatusCheck;
		}
		if(!connectState){
			int ret2 = ReConnect();
			if(ret2 != 0){
				if(m_lState == 604){
					recievedState = false;
					MsgType = 2;
				}
				ret = 401;
				return ret;
			}
		}
		if(m_lState == 604){
			recievedState = false;
			MsgType = 2;
		}
		try{
			int lRet = GetPrinterModel();
			if(lRet == 2000 
			|| lRet == 3000
			|| lRet == 2002
			|| lRet == 4000){
			}else{
				if(Com_Mode == 2 && !mKeepConnection){
					this.Disconnect(0);
				}
				ret = 103;
				throw new Exception("This command is not supported for the model");
			}
			ret = write(new byte[] {0x1B, 0x53});
			if(ret == 0){
				mIsPageMode = false;
			}else{
				connectState = false;
				if(mConnectThread != null){
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if(mConnectedThread != null){
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}
			if(m_lState == 604){
				recievedState = false;
				MsgType = 2;
			}
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		if(Com_Mode == 2 && !mKeepConnection){
			this.Disconnect(0);
		}
		return ret;
	}

	
	public int SetPrintArea(int startX, int startY, int areaWidth, int areaHeight){
		int ret = 0;
		if(StatusCheck != 0){
			TextLog.log.o("BXLSERVICE","SetPrintArea status fail : ");
			return StatusCheck;
		}
		// Page mode must have been selected through SelectPageMode first; otherwise the method
		// returns 103 without sending anything.
		if(mIsPageMode == false){
			return 103;
		}
		if(!connectState){
			int ret2 = ReConnect();
			if(ret2 != 0){
				if(m_lState == 604){
					recievedState = false;
					MsgType = 2;
				}
				ret = 401;
				return ret;
			}
		}
		if(m_lState == 604){
			recievedState = false;
			MsgType = 2;
		}
		try{
			int lRet = GetPrinterModel();
			if(lRet == 2000 
			|| lRet == 3000
			|| lRet == 2002
			|| lRet == 4000){
			}else{
				if(Com_Mode == 2 && !mKeepConnection){
					this.Disconnect(0);
				}
				ret = 103;
				throw new Exception("This command is not supported for the model");
			}
			// Ten bytes are built: two command bytes, then x, y, width and height, each as a low
			// byte followed by a high byte. Values from 0 to 65535 fit; a width of 300 is sent as
			// 44 and 1.
			ByteBuffer bb = ByteBuffer.allocate(10);
			bb.put((byte)0x1B);
			bb.put((byte)0x57);	
			int j = 0;
			j = startX;				//x
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH
			j = startY;				//y
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH
			j = areaWidth;			//dx
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH
			j = areaHeight;			//dy
			bb.put((byte)(j % 256));		//nL
			bb.put((byte)(j / 256));		//nH

			ret = write(bb.array());
			// Only result 402 tears down the connection here, while other nonzero results are
			// returned as they are.
			if(ret == 402){
				connectState = false;											
				if(mConnectThread != null){
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if(mConnectedThread != null){
					mConnectedThread.interrupt();
					bTerminate = true;
					SystemClock.sleep(100);
					
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}
			if(m_lState == 604){
				recievedState = false;
				MsgType = 2;
			}
		}catch(Exception e){
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		if(Com_Mode == 2 && !mKeepConnection){
			this.Disconnect(0);
		}
		return ret;
	}


}
