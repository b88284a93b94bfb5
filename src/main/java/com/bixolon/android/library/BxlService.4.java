package com.bixolon.android.library;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class BxlService 
{
	static boolean recievedState = true;
	private int MsgType;
	private int recvBytes;
    private ConnectThread mConnectThread = null ;
    private ConnectedThread mConnectedThread = null;
    private boolean connectState = false;
	private int m_lState=600;//Printer_Status
	private int m_cCodePage=0;
	private int m_cInterCharSet=0;
	private int Com_Mode=0;
	private int StatusCheck=0;
	private byte[] globaliOutBuffer_iOutBuffer = null;
	private int globaliOutBuffer_MaxLength = 0;
	private int globaliOutBuffer_Size = 0;
	private ByteBuffer globaliOutBuffer_ByteBuffer = null;
	private boolean bTerminate = false;
	private boolean mKeepConnection;
	private String mstrEncoding;

	public int SetCharacterSet(int cCodePage)
	{

		TextLog.log.o("BXLSERVICE","SetCharacterSet");
		// Valid code pages are 0 to 5, 16 to 19, 21 to 31, 33 to 41 and 255. A valid value with no
		// case below leaves mstrEncoding as it was.
		if(((cCodePage >= 0) && (cCodePage <= 5)) 
				|| ((cCodePage >= 16) && (cCodePage <= 19)) 
				|| ((cCodePage >= 21) && (cCodePage <= 31)) 
				|| ((cCodePage >= 33) && (cCodePage <= 41)) 
				|| (cCodePage == 255))
		{
	        // Set Code Page
			m_cCodePage = cCodePage;
	        if( cCodePage != 0 )
	        {
	        	switch( cCodePage ){
	        	case 2:
		        	mstrEncoding = "Cp850";
	        		break;
	        	case 3:
		        	mstrEncoding = "Cp860";
	        		break;
	        	case 4:
		        	mstrEncoding = "Cp863";
	        		break;	        	
	        	case 5:
		        	mstrEncoding = "Cp865";
	        		break;
	        	case 16:
		        	mstrEncoding = "windows-1252";
	        		break;		        		
	        	case 17:
		        	mstrEncoding = "Cp866";
	        		break;
	        	case 18:
		        	mstrEncoding = "Cp852";
	        		break;		        		
	        	case 24:
		        	mstrEncoding = "windows-1253";
	        		break;		        	
	        	case 25:
		        	mstrEncoding = "windows-1254";
	        		break;	
	        	case 26:
		        	mstrEncoding = "windows-1257";
	        		break;		        		
	        	case 28:
		        	mstrEncoding = "windows-1251";
	        		break;		        		
	        	case 29:
		        	mstrEncoding = "Cp737";
	        		break;
	        	case 30:
		        	mstrEncoding = "Cp775";
	        		break;	 
	        	case 33:
		        	mstrEncoding = "windows-1255";
	        		break;
	        	case 21:
		        	mstrEncoding = "Cp862";
	        		break;	 
	        	case 22:
		        	mstrEncoding = "Cp864";
	        		break;	 		        		
	        	case 36:
		        	mstrEncoding = "Cp855";
	        		break;	 
	        	case 37:
		        	mstrEncoding = "Cp857";
	        		break;	 		        		
	        	case 40:
		        	mstrEncoding = "windows-1256";
	        		break;	 
	        	case 41:
		        	mstrEncoding = "windows-1258";
	        		break;	 		        		
	        	default:
	        		break;
	        	}
	        }
	        else
	        {
	        	mstrEncoding = "Cp437";
	        }

	        return 0;
		}
		else
		{
			// An invalid code page resets the stored page to 0 and returns 201, but it does not
			// change mstrEncoding.
			m_cCodePage = 0x00;	        
	        return 201;
		}
	}

	public int CheckSetCharacterSet()
	{

		TextLog.log.o("BXLSERVICE","CheckSetCharacterSet");
		return m_cCodePage;
	}	
	
	public int SetInterCharacterSet(int cInterCharSet)
	{

		TextLog.log.o("BXLSERVICE","SetInterCharacterSet");
		// Only values 0 to 13 are stored. Anything else resets the value to 0 and returns 201.
		if((cInterCharSet >= 0) && (cInterCharSet <= 13))
		{
	        // Set International Character Set.
			m_cInterCharSet = cInterCharSet;
	        return 0;
		}
		else
		{
			m_cInterCharSet = 0x00;
	        return 201;
		}
	}
	
	public int CheckSetInterCharacterSet()
	{

		TextLog.log.o("BXLSERVICE","CheckSetCharacterSet");
		return m_cInterCharSet;
	}	
	
	
	public int PrintEscText(byte[] printData) 
	{
		int[] nReturn = new int[1];
		nReturn[0] =0;
		
	
		TextLog.log.o("BXLSERVICE","PrintEscText");
		// A non-zero StatusCheck is returned as-is before any connection attempt.
		if(StatusCheck!=0)
		{
			TextLog.log.o("BXLSERVICE","PrintEscText_Printer status fail : " );
			return StatusCheck;	
		}
		if( !connectState )
		{
			// If reconnecting fails, the method returns 401 without building or sending any data.
			if(ReConnect()!=0)
			{
				if( m_lState==604)
				{
		        	recievedState=false;
		        	MsgType=2;
				}
				return 401;
			}
		}
		if( m_lState==604)
	  	{
	   		recievedState=false;
	   		MsgType=2;
	  	}
		nReturn[0]=0;
		TextLog.log.o("BXLSERVICE","PrintEscText_Step0 : ");
		if(0 == nReturn[0])
		{
			if(null != globaliOutBuffer_ByteBuffer)
			{
				globaliOutBuffer_ByteBuffer.clear();
				globaliOutBuffer_ByteBuffer = null;
			}
			if(null != globaliOutBuffer_iOutBuffer)
			{
				globaliOutBuffer_iOutBuffer = null;
				globaliOutBuffer_MaxLength = 0;
				globaliOutBuffer_Size = 0;
			}

			// A fresh 999-byte output buffer is made on every call, so nothing from an earlier job
			// is left in it.
			globaliOutBuffer_ByteBuffer = ByteBuffer.allocate( 999 );
			globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
			globaliOutBuffer_MaxLength = 999;
			globaliOutBuffer_Size = 0;
			
			for(int i=0; i < globaliOutBuffer_iOutBuffer.length; i++)
			{
				globaliOutBuffer_iOutBuffer[i] = 0;
			}
			
			TextLog.log.o("BXLSERVICE","PrintEscText_Step1 : ");
			nReturn[0] = ptrPrintEscText(printData, printData.length);
			TextLog.log.o("BXLSERVICE","PrintEscText_Step2 : ");
			try{
				if(0 != nReturn[0])
		    	{
					if( m_lState==604)
				  	{
				   		recievedState=false;
				   		MsgType=2;
				  	}
					throw new Exception();
		    	}
	
				// Only the bytes counted in globaliOutBuffer_Size are copied. That keeps the
				// unused tail of the 999-byte buffer from being sent.
				byte[] strData = ByteBuffer.allocate(globaliOutBuffer_Size).array();
				for(int i=0; i < strData.length; i++)
				{
					strData[i] = globaliOutBuffer_iOutBuffer[i];
				}
	
				nReturn[0] = 0;
				
				// recievedState and recvBytes are reset just before the send. recievedState is
				// static, so this reset is shared by every BxlService instance.
				recievedState=true;
				recvBytes=0;
	    	      	  // Send data to Printer
				nReturn[0] = write(strData);
				// 'write()' method will return (402 : unable to connect).
		        if(nReturn[0] == 402) {
		            // write() has detected a disconnection
		            connectState = false;
		            TextLog.log.o("BXLSERVICE","PrintEscText_write_ERROR");
		            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

		            // Teardown order is interrupt, set bTerminate, wait 100 ms, then cancel the
		            // thread and drop the reference. The next call then sees connectState false
		            // and goes through ReConnect.
		            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
		            TextLog.log.o("BXLSERVICE","GetStatus_Unable to write; closed the socket and get out");

		        }
				recievedState=true;
				if( m_lState==604)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
			} catch (Exception e) {
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE",e.toString());
			}
		}		
		
		// In mode 2, the connection is closed after each job unless mKeepConnection is set. This
		// runs on both the success path and the error path.
		if (Com_Mode==2 && !mKeepConnection)
		{
			Disconnect(0);
		}
		

		
		return nReturn[0];
	}    
	
	public int PrintBarcode(byte[] barcode, int barcodeLength, int symbology, int width, int height, 
    		int alignment, int HRIFontType) 
   {
	   	int nReturn=0;	
   		byte[] sCode = new byte[128];
		byte[] bResult = new byte[1024];
		byte[] strLength = new byte[3];
		strLength[0]=0x1B;
		strLength[1]=0x61;
		int ncLen=0;
		int[] pnResultBytes = new int[1];
		pnResultBytes[0]=0;
		TextLog.log.o("BXLSERVICE","PrintBarcode");
		if(StatusCheck!=0)
		{
			TextLog.log.o("BXLSERVICE","PrintBarcode_Printer status fail : " );
			return StatusCheck;	
		}
		if( !connectState )
		{
			if(ReConnect()!=0)
			{
				if( m_lState==604)
				{
		        	recievedState=false;
		        	MsgType=2;
				}
				return 401;
			}
		}
		if( m_lState==604)
	  	{
	   		recievedState=false;
	   		MsgType=2;
	  	}		
		for(int i=0; i < sCode.length; i++)
		{
			sCode[i] = 0;
		}	
		for(int i=0; i < bResult.length; i++)
		{
			bResult[i] = 0;
		}	
			ncLen=MakeSecurityCode(sCode);			
			// Symbologies 200 and 202 to 207 are built by bcMake2st. Every other value, 201
			// included, goes to bcMake1st.
			switch(symbology){
			case 200:
			case 202:
			case 203:
			case 204:
			case 205:
			case 206:
			case 207:
				 nReturn = bcMake2st(barcode , barcodeLength, symbology, width, height, alignment, HRIFontType, bResult, pnResultBytes);
				 break;
			default:
				nReturn = bcMake1st(barcode , barcodeLength, symbology, width, height, alignment, HRIFontType, bResult, pnResultBytes);
				break;
			}
		
		try{
			if(0 != nReturn)
	    	{
				if( m_lState==604)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
				throw new Exception();
	    	}
			switch(alignment)
			{
			case 0:
				strLength[2]=0x00;
				break;
			case 1:
				strLength[2]=0x01;
				break;
			case 2:
				strLength[2]=0x02;
				break;
			// An alignment outside 0 to 2 returns 201 and sends nothing.
			default:
				if( m_lState==604)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
				nReturn = 201;
				throw new Exception();
			}
			// The buffer size is the security prefix, plus the 3-byte alignment command, plus the
			// barcode bytes. For example, 10 + 3 + 50 = 63. The copies below fill it in that same
			// order.
			int sizeOfBuff = pnResultBytes[0] + ncLen+strLength.length;

			byte[] strData = ByteBuffer.allocate(sizeOfBuff).array();
			for(int i=0; i < ncLen; i++)
			{
				strData[i] = sCode[i];
			}
			for(int j=0; j < strLength.length; j++)
			{
				strData[j+ncLen] = strLength[j];
			}
			
			for(int k=0; k < pnResultBytes[0]; k++)
			{
				strData[k+ncLen+strLength.length] = bResult[k];
			}
				recievedState=true;
				recvBytes=0;
				nReturn = write(strData);
				// any non-zero result from 'write()' is treated as a lost connection
		        if(nReturn != 0) {
		            connectState = false;
		            TextLog.log.o("BXLSERVICE","PrintBarcode_write_ERROR");
		            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

		            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
		            TextLog.log.o("BXLSERVICE","PrintBarcode_Unable to write; closed the socket and get out");

		        }
		        if( m_lState==604)
			  	{
			   		recievedState=false;
			   		MsgType=2;
			  	}
		}catch(Exception e)
		{
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		if (Com_Mode==2 && !mKeepConnection)
		{
			Disconnect(0);
		}
		return nReturn;

    }  	
   


	public int PrintDownloadedImage(String url, String tempPath, int width, int alignment, int level)
	{
		// The local file name is the part of the URL after the last '/'. If the URL has no '/',
		// the whole URL is used.
		int pos = url.lastIndexOf('/');
		String saveName = url.substring(pos+1);
		
		if( tempPath.lastIndexOf('/') != tempPath.length() )
		{
			tempPath = tempPath + "/" + saveName;
		}else
			tempPath = tempPath + saveName;

		// Copy Data To Local File
		// if exist, Delete file
		File localFile = new File(tempPath);
		// Any existing file at the target path is deleted first, so the download always starts
		// from an empty file.
		if(localFile.exists()){
			localFile.delete();
		}
		       
	      try {
				localFile.createNewFile();
		        URL srcUrl = new URL(url);       
		        HttpURLConnection httpConnection = (HttpURLConnection)srcUrl.openConnection();
		        
		        byte[] readBuffer = new byte[8192];

		        BufferedInputStream bis = new BufferedInputStream(httpConnection.getInputStream(), readBuffer.length);
		        FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
		         
		        int bufferLength = 0;
		        // The loop copies until read returns -1 at end of stream.
		        while(( bufferLength = bis.read(readBuffer)) > 0){
		              fileOutputStream.write(readBuffer, 0, bufferLength);
		        }

		        bis.close();
		        fileOutputStream.close();
		        httpConnection.disconnect();
	      } catch (Exception e) {
	    	  e.printStackTrace();		  
	    	  TextLog.log.o("TAG", "Create Image file fail");
	    	  // Any failure while creating, downloading or writing the file returns 501, and no
	    	  // print is attempted.
	    	  return 501;
	      }
		  
	      // print file
	      return PrintImage(tempPath, width, alignment, level); 	
	}
	
	
	public int PrintImage(String pszImgPath, int width, int alignment, int level)
	{
		int nReturn = 0;
		nReturn = printImage2(pszImgPath, width, alignment, level);
		
		return nReturn;
		
	}
	public int printImage2(String pszImgPath, int width, int nAlignment,
			int nLevel) {

		byte[] alignmentCMD = new byte[3];
		alignmentCMD[0] = 0x1B;
		alignmentCMD[1] = 0x61;
		byte[] imagePrintCMD = new byte[8];
		byte[] bitImageData = null;
		int nReturn = 0;

		if( !connectState )
		{
			if(ReConnect()!=0)
			{
				if( m_lState==604)
				{
		        	recievedState=false;
		        	MsgType=2;
				}
				return 401;
			}
		}
		
		TextLog.log.o("BXLSERVICE","* printImage: " + pszImgPath + ", width = " + width + ", alignment = " + nAlignment + ", level = " + nLevel);
		TextLog.log.o("BXLSERVICE","PrintImage_ExternalStorageDirectory "+String.valueOf( Environment.getExternalStorageDirectory().getAbsolutePath()));
		TextLog.log.o("BXLSERVICE","PrintImage_ExternalStorageState "+String.valueOf( Environment.getExternalStorageState()));
		try{
			// Accepted widths are -1, -2 or any value of 1 or more. Alignment must be 0 to 2. The
			// level is passed on without a check here.
			if( !(width == -1 || width == -2 ) && !(1 <= width) || nAlignment < 0 || nAlignment > 2 )
			{
				TextLog.log.o("BXLSERVICE","PrintImage_Width(or Alignment or Level)\' value Error");
				nReturn = 201;
				throw new Exception();
			}
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options(); 
			bmpFactoryOptions.inJustDecodeBounds = false;
			bmpFactoryOptions.inSampleSize = 1;
			bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Bitmap currentImage = null;
			currentImage = BitmapFactory.decodeFile(pszImgPath, bmpFactoryOptions);
			
			int WidthLimit=0;
			if (null != currentImage) {

				TextLog.log.o("BXLSERVICE", "currentImage "+currentImage.getConfig());
				// The model number sets the widest printable image in dots. Unlisted models fall
				// back to 384.
				int printerModel = GetPrinterModel();
				// maximum printable width in dots for each printer model
				switch( printerModel )
				{
					case 3000:
					case 3120:
					case 3520:
						WidthLimit =  576;
						break;
					case 3100:
					case 3500:
						WidthLimit =  512;
						break;
					case 4000:
						WidthLimit =  832;
						break;
					default:
						WidthLimit =  384;
						break;
				}

				// A width of -1, or any width above the model limit, is clamped to the limit.
				if( (width == -1) || ( width > WidthLimit) )
					width = WidthLimit;

				int imageWidth = currentImage.getWidth();
				TextLog.log.o("BXLSERVICE", "IMAGE: " + imageWidth + " " + currentImage.getHeight());
				TextLog.log.o("BXLSERVICE", "LEVEL: " + nLevel);
				
				// A width of -2 means the image's own width, capped at the model limit. When the
				// image width equals the limit, both tests match and give the same result.
				if( (width == -2) && (imageWidth >= WidthLimit) ){
					width = WidthLimit;
				}
				if( (width == -2) && (imageWidth <= WidthLimit) ){
					width = imageWidth;
				}

								// By this point width is a positive dot count. Both the conversion
								// and the height calculation must use this same value.
								bitImageData = BxlBitmap.bitmap2printerData(currentImage, width, nLevel);

				int imageHeight = BxlBitmap.getBitmapHeight(currentImage, width);

				// The bitmap is recycled only after both the conversion and the height have been
				// taken from it. Any later use of currentImage must come before this line.
				currentImage.recycle();
			
				// These models get run-length encoded data. All others get a plain raster command
				// in the else branch.
				if( printerModel == 3100 || printerModel == 3120 || printerModel == 3500 || printerModel == 3520 ){

					byte[] bitImageDataRLE = new byte[1024*168];
					int nSize =0;
					
					int rleWidth;
					// Each raster row is padded to whole bytes, so the row length is the width
					// divided by 8, rounded up. For example, a width of 100 dots gives 12 whole
					// bytes plus 1 for the last 4 dots, 13 in all.
					if ((width % 8) == 0) {
						rleWidth = (width / 8);
					} else {
						rleWidth = (width / 8) + 1;
					}
				nSize=ImageProcessor.runLengthEncoding( bitImageData, rleWidth,
						imageHeight, bitImageDataRLE );
				// Until the writes below replace it, nReturn holds the encoded size. If nSize is
				// 0, nothing is sent and this size becomes the return value.
				nReturn = nSize;
				
				byte[] bitImageDataRLECopy = new byte[nSize];
				for(int j=0; j<nSize; j++){
					bitImageDataRLECopy[j] = bitImageDataRLE[j];
				}

				if( nSize > 0) {
					// The result of the alignment write is overwritten by the data write. Only a
					// 402 from the image data triggers the teardown.
					alignmentCMD[2] = (byte) nAlignment;							
					nReturn = write(alignmentCMD);
					  nReturn = write(bitImageDataRLECopy);
				        if(nReturn == 402) {
				            // write() has detected a disconnection
				            connectState = false;
				            TextLog.log.o("BXLBITMAP","PrintImage_write_ERROR");
				            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

				            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
				        }
				}
				// the RLE path finishes through the exception handler, without the busy-state update
				throw new Exception();
			
			} else {
				int alignLength = BxlBitmap.bytesOfWidth(width);

				imagePrintCMD[0] = 0x1D;
				imagePrintCMD[1] = 0x76;
				imagePrintCMD[2] = 0x30;

				// Raster byte width is sent as a two-byte little-endian value. For example, 300
				// gives 44 and then 1, since 1*256 + 44 = 300. Byte 3 is never set, so it keeps
				// Java's default of 0.
				imagePrintCMD[4] = (byte) (alignLength % 256);
				imagePrintCMD[5] = (byte) (alignLength / 256);

				// Height uses the same low/high byte split as the width above. For example, 600
				// rows give 88 and 2.
				imagePrintCMD[6] = (byte) (imageHeight % 256);
				imagePrintCMD[7] = (byte) (imageHeight / 256);

				alignmentCMD[2] = (byte) nAlignment;
				
				// send alignment, raster header and image data in turn
                	for(int i=0; i<3; i++)
                	{
                	  // The three writes go in a fixed order: alignment, raster header, image
                	  // data. A 402 on any of them stops the loop, so the later parts are never
                	  // sent.
                	  if (i == 0)
  			            nReturn = write(alignmentCMD);
                	  else if (i == 1)
  			            nReturn = write(imagePrintCMD);
                	  else
  			            nReturn = write(bitImageData);
        			        if(nReturn == 402) {
        			            // write() has detected a disconnection
        			            connectState = false;
        			            TextLog.log.o("BXLBITMAP","PrintImage_write_ERROR");
        			            if (mConnectThread!= null) {mConnectThread.cancel(); mConnectThread = null;}

        			            if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate=true;SystemClock.sleep(100);mConnectedThread.cancel(); mConnectedThread = null;}
        			            TextLog.log.o("BXLBITMAP","PrintImage_Unable to write; closed the socket and get out");
        			            break;
        			        }
                	}
			
			}
			} else {
				TextLog.log.o("BXLSERVICE", "error: can not decode " + pszImgPath);
				nReturn = 201;
				throw new Exception();
			}
			if( m_lState==604)
		  	{
		   		recievedState=false;
		   		MsgType=2;
		  	}			
		} catch (Exception e) {
			e.printStackTrace();	
			TextLog.log.o("BXLSERVICE", e.toString());				
		}
		if (Com_Mode==2 && !mKeepConnection)
		{
			Disconnect(0);
		}
		return nReturn;
	}




}
