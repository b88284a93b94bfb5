package com.bixolon.android.library;
import java.nio.ByteBuffer;

public class BxlService {
	private boolean logenable = true;
	
	private byte[] globaliOutBuffer_iOutBuffer = null;
    private int globaliOutBuffer_MaxLength = 0;
    private int globaliOutBuffer_Size = 0;
    private ByteBuffer globaliOutBuffer_ByteBuffer = null;
	
	/**
	 * Logs each byte of sendbuffer as decimal and hex, and only while logenable is set.
	 */
	public void PrintOutput(String methodName, byte[] sendbuffer)
    {
    	// chBuff is reused for every byte and receives two hex characters per call.
    	char chBuff[] = new char[2];
    	
    	if(logenable){
	    	for(int i=0; i<sendbuffer.length; i++){
	    		DexToHex(sendbuffer[i], chBuff);
	    		TextLog.log.o("BXLSERVICE", methodName + "Data["+i+"]= Dec:"+sendbuffer[i]+", Hex:0x"+chBuff[0]+chBuff[1]);
	    	}
    	}
    }
    
    public void DexToHex( byte bDex, char[] pHex )
   	{
   		byte temp;
   		
   		// Masking with 0xFF treats the byte as unsigned, 0 to 255, so negative bytes give two hex
   		// digits. For example, -1 becomes "ff".
   		temp = (byte) ((bDex & 0xFF) / (byte)16);
   		if( temp < (byte)10 )
   		{
   			temp = (byte)(temp + (byte)0x30);
   			pHex[0] = (char) temp;
   		}
   		else
   		{
   			// Adding 0x57 maps 10 to 15 onto 'a' to 'f', so the output is lowercase.
   			temp = (byte)(temp + (byte)0x57);
   			pHex[0] = (char) temp;
   		}
   		
   		temp = (byte) ((bDex & 0xFF) % (byte)16);
   		if( temp < (byte)10 )
   		{
   			temp = (byte)(temp + (byte)0x30);
   			pHex[1] = (char) temp;
   		}
   		else
   		{
   			temp = (byte)(temp + (byte)0x57);
   			pHex[1] = (char) temp;
   		}
   		
   		return;
   	}
  
    private static void mywait(int msec)
	{
		Runtime r = Runtime.getRuntime();
		
	 	// Waits on the Runtime monitor to pause for msec milliseconds. An interrupt is swallowed,
	 	// so the pause can end early without any sign of it.
	 	synchronized(r)
	 	{
	 		try {
	 			r.wait((long)msec);
			} catch (InterruptedException e) {
			}
	 	}
	}
    
    private void checkGC() {
		// Finalizers are run before the collection is requested.
		System.runFinalization();
		System.gc();
		
	}
    
    /**
     * Appends the first uiCount bytes of byUserData uiLength times over. It stops at the first
     * nonzero result and returns it, or returns 0 when uiLength is 0 or less.
     */
    private int inputOutBuffer_uiCount( byte[] byUserData, int uiCount, int uiLength )
    {
    	int uiErrorBXF = 0;
    	
    	for( int i=0 ; i<uiLength ; i++ )
		{
			uiErrorBXF = inputOutBuffer( byUserData, uiCount );
			if( uiErrorBXF != 0 )
				break;
		}
		
		return uiErrorBXF;
    }
    
    private int inputOutBuffer( byte[] byUserData, int uiLength )
    {
    	// The grow path calls clear() on globaliOutBuffer_ByteBuffer, so that field must already
    	// be non-null before the first append that exceeds globaliOutBuffer_MaxLength.
    	if( (globaliOutBuffer_Size + uiLength) > globaliOutBuffer_MaxLength )
    	{
    		byte[] byTempBuffer;
    		ByteBuffer TempByteBuffer;
    		int uiBakUserDataSize;
    		
    		// The bytes held so far are copied aside first, because the array they live in is
    		// replaced below.
    		TempByteBuffer = ByteBuffer.allocate(globaliOutBuffer_Size);
    		byTempBuffer = TempByteBuffer.array();
    		for( int i=0 ; i<globaliOutBuffer_Size ; i++ )
    		{
    			byTempBuffer[i] = globaliOutBuffer_iOutBuffer[i];
    		}
    		
    		// The buffer grows to the needed size plus 999 bytes of slack, so a run of small
    		// appends does not reallocate each time. For example, a size of 10 plus 5 new bytes
    		// gives a capacity of 1014.
    		int uiReAllocSize = globaliOutBuffer_Size + uiLength + 999;	
    		globaliOutBuffer_ByteBuffer.clear();
    		globaliOutBuffer_ByteBuffer = null;
    		globaliOutBuffer_ByteBuffer = ByteBuffer.allocate(uiReAllocSize);
    		globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
    		globaliOutBuffer_MaxLength = uiReAllocSize;
    		
    		// The saved bytes go back to the start of the new array, and globaliOutBuffer_Size is
    		// restored so that the append below lands right after them.
    		uiBakUserDataSize = globaliOutBuffer_Size;
    		globaliOutBuffer_Size = 0;
    		for( int i=0 ; i<uiBakUserDataSize ; i++ )
    		{
    			globaliOutBuffer_iOutBuffer[globaliOutBuffer_Size+i] = byTempBuffer[i];
    		}
    		globaliOutBuffer_Size = uiBakUserDataSize;
    		
    		TempByteBuffer.clear();
    	}
    	
    	for( int i=0 ; i<uiLength ; i++ )
    	{
    		globaliOutBuffer_iOutBuffer[globaliOutBuffer_Size+i] = byUserData[i];
    	}
    	globaliOutBuffer_Size += uiLength;
    	
    	return 0;
    		
    }
   
    
    /*
     * ====================================================================
     * bcMake
     * ====================================================================
     */
    
	private int bcMake1st(byte[] bData, int uiDataLen, int uiCodeSet, int uiHeight,
			int uiLeft, int uiAlignment, int uiHri, byte[] pCommand,
			int[] puiCommandLen)
	{
		int i, j;

		byte ucHeight, ucPitch;
		
		byte[] ucCommand = new byte[300];
		byte[] ucCommand1st = new byte[17];
		
		for(i=0; i<300; i++) ucCommand[i] = 0; // Initialize
		
		//Add prefix GS 'k'
		ucCommand[0] = 29; 
		ucCommand[1] = 107;
		
		//Range the 1st Parameter and Create Command
		switch(uiCodeSet)
		{
		case 101:
		{
			//Checking Length
			ucCommand[2] = 65;
			// This code set takes 11 or 12 digits only.
			if(uiDataLen <= 12 && uiDataLen >= 11)
			{
				ucCommand[3] = (byte) (uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(bData[i] >= 48 && bData[i] <= 57)
					ucCommand[j] = bData[i];
				else
					return 301;
				j++;
			}
			
			break;
		}
		case 102:
		{
			//Checking Length
			ucCommand[2] = 66;
			if(uiDataLen <= 12 && uiDataLen >= 11)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i<uiDataLen; i++)
			{
				// The first digit must be '0'.
				if(i==0 && bData[i]!=0x30)
				{
					return 301;
				}
				else if(bData[i] >= 48 && bData[i] <= 57)
					ucCommand[j] = bData[i];
				else
					return 301;
				j++;
			}
			
			break;
		}
		case 103:
		case 104:
		{
			//Checking Length
			ucCommand[2] = 67;
			// Accepts 12 or 13 digits. Codes 103 and 104 produce the same command.
			if(uiDataLen <= 13 && uiDataLen >= 12)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i<uiDataLen; i++)
			{
				if( bData[i]>=48 && bData[i]<=57)
				{
					ucCommand[j] = bData[i];
					j++;
				}
				else
					return 301;
				
			}
			
			break;
		}
		case 105:
		case 106:
		{
			//Checking Length
			ucCommand[2] = 68;
			if(uiDataLen <= 8 && uiDataLen >= 7)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(bData[i] >= 48 && bData[i] <= 57)
					ucCommand[j] = bData[i];
				else
					return 301;
				
				j++;
				
				
			}
			
			break;
		}
		case 107:
		{
			//Checking Length
			ucCommand[2] = 69;
			if(uiDataLen <= 255)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(bData[i]==0x20 || bData[i]==0x24 || bData[i]==0x25 ||
						bData[i]==0x2B || bData[i]==0x2D || bData[i]==0x2E ||
						bData[i]==0x2F || (bData[i]>=0x41 && bData[i]<=0x5A) || 
						(bData[i] >= 48 && bData[i] <= 57))
					ucCommand[j++] = bData[i];
				else
					return 301;
			}
			
			break;
		}
		case 108:
		{
			//Checking Length
			ucCommand[2] = 70;
			// The length must be even and at most 255.
			if(uiDataLen <= 255 && ((uiDataLen%2) == 0))
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j=4;
			for(i=0; i<uiDataLen; i++)
			{
				if(bData[i]>=48 && bData[i]<=57)
					ucCommand[j] = bData[i];
				else
					return 301;
				
				j++;
			}
			
			break;
		}
		case 109:
		{
			//Checking Length
			ucCommand[2] = 71;
			if(uiDataLen <= 255)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				// The first character must be A to Z here. Since the allowlist below admits only
				// the letters A to D, the first character can in practice only be one of A to D.
				if( i == 0)
				{
					if( bData[i]>=65 && bData[i]<=90 )
					{
					}
					else
					{
						return 301;
					}
				}
				
				if( (bData[i]>=48 && bData[i]<=57) 
						|| bData[i]==65 || bData[i]==66 || bData[i]==67
						|| bData[i]==68 || bData[i]==36 || bData[i]==45
						|| bData[i]==43 || bData[i]==46 || bData[i]==47
						|| bData[i]==58 )
					ucCommand[j++] = bData[i];
				else
					return 301;
			
			}
			
			break;
		}
		case 110:
		{
			//Checking Length
			ucCommand[2] = 72;
			if(uiDataLen <= 255)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			//Ckecking Charcter
			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if((-128 > bData[i]) && (bData[i] < 0))
					return 301;
				else
					ucCommand[j++] = bData[i];
			}
			
			break;
		}
		case 111:
		{
			//Checking Length
			ucCommand[2] = 73;
			if(uiDataLen <= 255 && uiDataLen >= 2)
			{
				ucCommand[3] = (byte)(uiDataLen & 0xff);
			}
			else
			{
				return 301;
			}

			j = 4;
			for(i=0; i < uiDataLen; i++)
			{
				if(i == 0)
				{
					// Data without a leading '{' gets "{A" inserted and the length adjusted
					if (bData[i] != '{')
					{
						// When the data lacks a leading '{', "{A" is put ahead of it and the
						// length byte at index 3 is rewritten to cover the two extra bytes. For
						// example, "12345" goes out as length 7, followed by "{A12345".
						ucCommand[j-1] = (byte) ((uiDataLen + 2) & 0xFF);
						ucCommand[j++] = '{';
                    	ucCommand[j++] = 'A';
                	}
				}
				
				if((-128 > bData[i]) && (bData[i] < 0))
					return 301;
				else
					ucCommand[j++] = bData[i]; 
			}
			
			break;
		}
		default:
		{
			return 103;
		}
		}
		
		// These casts keep only the low byte. The range checks below reject values that would
		// truncate.
		ucHeight = (byte) (uiHeight & 0xff);
		ucPitch = (byte) (uiLeft & 0xff);
		
		for(i=0; i<17; i++) ucCommand1st[i] = 0; // Initialize
		
		//Add Sequences of the First
		ucCommand1st[0] = 0;
		ucCommand1st[1] = 0;
		
		//Add Prefix ESC 'a' + 1st Parameter
		ucCommand1st[2] = 27;
		ucCommand1st[3] = 97;
		switch(uiAlignment)
		{
			case 0:
			{
				ucCommand1st[4] = 0;
				break;
			}
			case 1:
			{
				ucCommand1st[4] = 1;
				break;
			}
			case 2:
			{
				ucCommand1st[4] = 2;
				break;
			}
			default:
			{
				return 201;	
			}
		}	
		
		//Add Prefix GS 'H'
		ucCommand1st[5] = 29;
		ucCommand1st[6] = 72;
		
		switch(uiHri)
		{
			case 0:
			{
				ucCommand1st[7] = 0;
				break;
			}
			case 1:
			{
				ucCommand1st[7] = 1;
				break;
			}
			case 2:
			{
				ucCommand1st[7] = 2;
				break;
			}
			default:
			{
				return 201;
			}
		}
		
		//Prefix GS 'f'
		ucCommand1st[8] = 29;
		ucCommand1st[9] = 102;
		// GS f is always sent with the fixed value 1.
		ucCommand1st[10] = 1;

		//Range the 2nd Barcode Unit Height		
		if(uiHeight >= 1 && uiHeight <= 255)
		{
			ucCommand1st[11] = 29;
			ucCommand1st[12] = 104;
			ucCommand1st[13] = ucHeight;
		}
		else
		{
			return 201;
		}		
		
		//Range the 3rd Barcode Unit Pitch	
		if(uiLeft >=1 && uiLeft <= 6)
		{
			ucCommand1st[14] = 29;
			ucCommand1st[15] = 119;
			ucCommand1st[16] = ucPitch;
		}		
		else
		{
			return 201;
		}		

		// Make Print Data of 1st Complete!	
		for(i=0; i<17; i++) pCommand[i] =  ucCommand1st[i];
		// j is the number of GS k bytes written, so pCommand must have room for 17 + j bytes.
		for(i=0; i<j; i++) pCommand[17+i] = ucCommand[i];

		puiCommandLen[0] = 17 + j;
		
		return 0;
	
	}					
	
	/**
	 * Builds a GS ( k 2D symbol command: optional model or size settings, then store, then the
	 * data, then print. It writes from pCommand[0], sets puiCommandLen[0] to the total, and
	 * returns 103 for an unknown code set. pCommand must have room for the header bytes plus
	 * uiDataLen.
	 */
	private int bcMake2st(byte[] pData, int uiDataLen, int uiCodeSet, int uiLeft,
			int uiScale, int uiHri, int uiPeriodChar, byte[] pCommand,
			int[] puiCommandLen)
	{
		int i, j;
		
		// GS ( k sequences, cn = 48
		byte[] ucBarcodeSize_default = new byte[16];
		byte[] ucCn48Fn67 = new byte[8];
		byte[] ucCn48Fn68 = new byte[8];
		byte[] ucCn48Store = new byte[8];
		byte[] ucCn48Print = new byte[8];
		
		// GS ( k sequences, cn = 49
		byte[] ucCn49Model = new byte[9];
		byte[] ucCn49Size = new byte[8];
		byte[] ucCn49Store = new byte[8];
		byte[] ucCn49Print = new byte[8];
		
		// GS ( k sequences, cn = 51
		byte[] ucCn51Size = new byte[8];
		byte[] ucCn51Store = new byte[8];
		byte[] ucCn51Print = new byte[8];
		
		// GS ( k sequences, cn = 50
		byte[] ucCn50Mode = new byte[8];
		byte[] ucCn50Store = new byte[8];
		byte[] ucCn50Print = new byte[8];
		
		ucBarcodeSize_default[0] = 29;	//GS	
		ucBarcodeSize_default[1] = 40;	//(	
		ucBarcodeSize_default[2] = 107;	//k	
		ucBarcodeSize_default[3] = 3;	//pL
		ucBarcodeSize_default[4] = 0;	//pH
		ucBarcodeSize_default[5] = 48;	//cn
		ucBarcodeSize_default[6] = 65;	//fn
		ucBarcodeSize_default[7] = 0;	//n
		ucBarcodeSize_default[8] = 29;	//GS
		ucBarcodeSize_default[9] = 40;	//(
		ucBarcodeSize_default[10] = 107;	//k
		ucBarcodeSize_default[11] = 3;	//pL
		ucBarcodeSize_default[12] = 0;	//pH
		ucBarcodeSize_default[13] = 48;	//cn
		ucBarcodeSize_default[14] = 66;	//fn
		ucBarcodeSize_default[15] = 0;	//n

		ucCn48Fn67[0] = 29;	//GS
		ucCn48Fn67[1] = 40;	//(
		ucCn48Fn67[2] = 107;	//k
		ucCn48Fn67[3] = 3;	//pL
		ucCn48Fn67[4] = 0;	//pH
		ucCn48Fn67[5] = 48;	//cn
		ucCn48Fn67[6] = 67;	//fn
		ucCn48Fn67[7] = 3;	//n

		ucCn48Fn68[0] = 29;	//GS
		ucCn48Fn68[1] = 40;	//(
		ucCn48Fn68[2] = 107;	//k
		ucCn48Fn68[3] = 3;	//pL
		ucCn48Fn68[4] = 0;	//pH
		ucCn48Fn68[5] = 48;	//cn
		ucCn48Fn68[6] = 68;	//fn
		ucCn48Fn68[7] = 3;	//n

		// The store headers leave pL and pH at indexes 3 and 4 unset. They are filled per call
		// from the data length.
		ucCn48Store[0] = 29;	//GS
		ucCn48Store[1] = 40;	//(
		ucCn48Store[2] = 107;	//k
		ucCn48Store[5] = 48;	//cn
		ucCn48Store[6] = 80;	//fn
		ucCn48Store[7] = 48;	//m

		ucCn48Print[0] = 29;	//GS
		ucCn48Print[1] = 40;	//(
		ucCn48Print[2] = 107;	//k
		ucCn48Print[3] = 3;	//pL
		ucCn48Print[4] = 0;	//pH
		ucCn48Print[5] = 48;	//cn
		ucCn48Print[6] = 81;	//fn
		ucCn48Print[7] = 48;	//m

		ucCn49Model[0] = 29;	//GS
		ucCn49Model[1] = 40;	//(
		ucCn49Model[2] = 107;	//k
		ucCn49Model[3] = 4;	//pL
		ucCn49Model[4] = 0;	//pH
		ucCn49Model[5] = 49;	//cn
		ucCn49Model[6] = 65;	//fn
		ucCn49Model[7] = 50;	//n1
		ucCn49Model[8] = 0;	//n2

		ucCn49Size[0] = 29;	//GS
		ucCn49Size[1] = 40;	//(
		ucCn49Size[2] = 107;	//k
		ucCn49Size[3] = 3;	//pL
		ucCn49Size[4] = 0;	//pH
		ucCn49Size[5] = 49;	//cn
		ucCn49Size[6] = 67;	//fn
		ucCn49Size[7] = 3;	//n

		ucCn49Store[0] = 29;	//GS
		ucCn49Store[1] = 40;	//(
		ucCn49Store[2] = 107;	//k
		ucCn49Store[5] = 49;	//cn
		ucCn49Store[6] = 80;	//fn
		ucCn49Store[7] = 48;	//m

		ucCn49Print[0] = 29;	//GS
		ucCn49Print[1] = 40;	//(
		ucCn49Print[2] = 107;	//k
		ucCn49Print[3] = 3;	//pL
		ucCn49Print[4] = 0;	//pH
		ucCn49Print[5] = 49;	//cn
		ucCn49Print[6] = 81;	//fn
		ucCn49Print[7] = 48;	//m

		ucCn51Size[0] = 29;	//GS
		ucCn51Size[1] = 40;	//(
		ucCn51Size[2] = 107;	//k
		ucCn51Size[3] = 3;	//pL
		ucCn51Size[4] = 0;	//pH
		ucCn51Size[5] = 51;	//cn
		ucCn51Size[6] = 67;	//fn
		ucCn51Size[7] = 3;	//n

		ucCn51Store[0] = 29;	//GS
		ucCn51Store[1] = 40;	//(
		ucCn51Store[2] = 107;	//k
		ucCn51Store[5] = 51;	//cn
		ucCn51Store[6] = 80;	//fn
		ucCn51Store[7] = 48;	//m

		ucCn51Print[0] = 29;	//GS
		ucCn51Print[1] = 40;	//(
		ucCn51Print[2] = 107;	//k
		ucCn51Print[3] = 3;	//pL
		ucCn51Print[4] = 0;	//pH
		ucCn51Print[5] = 51;	//cn
		ucCn51Print[6] = 81;	//fn
		ucCn51Print[7] = 48;	//m

		ucCn50Mode[0] = 29;	//GS
		ucCn50Mode[1] = 40;	//(
		ucCn50Mode[2] = 107;	//k
		ucCn50Mode[3] = 3;	//pL
		ucCn50Mode[4] = 0;	//pH
		ucCn50Mode[5] = 50;	//cn
		ucCn50Mode[6] = 65;	//fn
		ucCn50Mode[7] = 50;	//n

		ucCn50Store[0] = 29;	//GS
		ucCn50Store[1] = 40;	//(
		ucCn50Store[2] = 107;	//k
		ucCn50Store[5] = 50;	//cn
		ucCn50Store[6] = 80;	//fn
		ucCn50Store[7] = 48;	//m

		ucCn50Print[0] = 29;	//GS
		ucCn50Print[1] = 40;	//(
		ucCn50Print[2] = 107;	//k
		ucCn50Print[3] = 3;	//pL
		ucCn50Print[4] = 0;	//pH
		ucCn50Print[5] = 50;	//cn
		ucCn50Print[6] = 81;	//fn
		ucCn50Print[7] = 48;	//m
		
		switch(uiCodeSet)
		{
		case 200:
		{
			for(i=0; i<16; i++) pCommand[i] = ucBarcodeSize_default[i];
			puiCommandLen[0] = 16;
			
			// Any scale above 2 selects 3, and anything else selects 2.
			if(uiScale > 2) ucCn48Fn67[7] = 3;
			else ucCn48Fn67[7] = 2;
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Fn67[i];
			puiCommandLen[0] += 8;

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Fn68[i];
			puiCommandLen[0] += 8;

			// pL/pH: data length plus the 3 bytes cn, fn, m
			j = uiDataLen + 3;
			ucCn48Store[3] = (byte)(j % 256 & 0xFF);
			ucCn48Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn48Print[i];
			puiCommandLen[0] += 8;
			
			break;
		}
		case 202:
		case 203:
		{
			// Code 203 selects model value 49, and code 202 selects 50.
			if(uiCodeSet == 203)
				ucCn49Model[7] = 49;
			else
				ucCn49Model[7] = 50;
			for(i=0; i<9; i++) pCommand[i] = ucCn49Model[i];
			puiCommandLen[0] = 9;

			// The scale is clamped to 1 to 8 before being sent.
			if(uiScale > 8) uiScale = 8;
			
			if(uiScale < 1) ucCn49Size[7] = 1;
			else ucCn49Size[7] = (byte)(uiScale & 0xFF);
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn49Size[i];
			puiCommandLen[0] += 8;

			j = uiDataLen + 3;
			ucCn49Store[3] = (byte)(j % 256 & 0xFF);
			ucCn49Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn49Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;
					
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn49Print[i];
			puiCommandLen[0] += 8;

			break;
		}
		case 204:
		{
			if(uiScale > 8) uiScale = 7;

			// Scales below 2 are raised to 2.
			if(uiScale < 2) ucCn51Size[7] = 2;
			else ucCn51Size[7] = (byte)(uiScale & 0xFF);
			for(i=0; i<8; i++) pCommand[i] = ucCn51Size[i];
			puiCommandLen[0] = 8;

			j = uiDataLen + 3;
			ucCn51Store[3] = (byte)(j % 256 & 0xFF);
			ucCn51Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn51Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;
					
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn51Print[i];
			puiCommandLen[0] += 8;

			break;
		}
		case 205:
		case 206:
		case 207:
		{
			// Codes 205, 206 and 207 select mode values 50, 51 and 52 respectively.
			if(uiCodeSet == 205)
				ucCn50Mode[7] = 50;
			else if(uiCodeSet == 206)
				ucCn50Mode[7] = 51;
			else
				ucCn50Mode[7] = 52;
			for(i=0; i<8; i++) pCommand[i] = ucCn50Mode[i];
			puiCommandLen[0] = 8;

			j = uiDataLen + 3;
			ucCn50Store[3] = (byte)(j % 256 & 0xFF);
			ucCn50Store[4] = (byte)(j / 256 & 0xFF);

			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn50Store[i];
			puiCommandLen[0] += 8;

			for(i=0; i<uiDataLen; i++)
			{
				pCommand[puiCommandLen[0]+i] = pData[i];
			}
			puiCommandLen[0] += uiDataLen;
					
			for(i=0; i<8; i++) pCommand[puiCommandLen[0]+i] = ucCn50Print[i];
			puiCommandLen[0] += 8;

			break;
		}
		default:
		{
			return 103;
		}
		}
		
		return 0;
	
	}				
		
}
