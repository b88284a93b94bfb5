package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterConstants;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;

import java.io.UnsupportedEncodingException;

/**
 * This class represents mobile printers.
 */
public class MobilePrinter extends PrinterBase {

	/** Command/Initialize printer */
	private static final byte[] INITIALIZE_PRINTER = {0x1b, 0x40};
	/** Command/Select Image LSB/MSB */
	private static final byte[] SELECT_IMAGE_LSB_MSB = {0x12, 0x3d};
	/** Mobile Printer only supports MSB. */
	private static final byte[] IMAGE_MSB = {0x01};
	/** Command/Auto Status Response command */
	private static final byte[] AUTO_STATUS_RESPONSE = {0x12, 0x65};
	/** Set auto Status Response 'ON' mode. */
	private static final byte[] AUTO_STATUS_RESPONSE_ON = {0x01};
	/** Set auto Status Response 'OFF' mode. */
	private static final byte[] AUTO_STATUS_RESPONSE_OFF = {0x00};
	/** Command/Select international character */
	private static final byte[] SELECT_INTERNATIONAL_CHARACTER = {0x1b, 0x52};
	/** Command/Select  characters code table  */
	private static final byte[] SELECT_CHARA_CODE_TABLE = {0x1b, 0x74};
	/** Set  Katakana code */
	private static final byte[] CHARA_CODE_TABLE_KATAKANA = {0x01};
	/** Set  code page 1252 */
	private static final byte[] CHARA_CODE_TABLE_CODE_PAGE_1252 = {0x02};
	/** Ignore  Katakana code */
	private static final byte[] CHARA_CODE_TABLE_IGNORE = {0x03};
	/** Command/Select kanji code system */
	private static final byte[] SELECT_KANJI_CODE_SYSTEM = {0x1c, 0x43};
	/** Set JIS code */
	private static final byte[] KANJI_CODE_SYSTEM_JIS = {0x00};
	/** Set Shift-JIS code */
	private static final byte[] KANJI_CODE_SYSTEM_SJIS = {0x01};
	/** Command/Cancel kanji mode */
	private static final byte[] CANCEL_KANJI_MODE = {0x1c, 0x2e};
	/** Command/Print raster bit image */
	private static final byte[] PRINT_RASTER_BIT_IMAGE = {0x1d,0x76,0x30,0x00};
	/** Maximum image width(dots) which can be specified for printing. */
	protected static int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 65535 * 8;
	/** Maximum image height(lines) which can be specified for printing. */
	protected static int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 65535;
	/** Command/Register or unregister stamp */
	private static final byte[] REGISTER_STAMP = {0x12, 0x54};
	/** Command/Unregister stamp */
	private static final byte[] UNREGISTER_STAMP = {0x12, 0x55};
	/** Command/Execution response request */
	private static final byte[] EXECUTION_RESPONSE_REQUEST = {0x12, 0x6a};
	/** Command/User area remaining capacity response */
	private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE = {0x12, 0x2a, 0x32};	
	/** Maximum number which can be specified for registering stamp(Width). */
	private static final int REGISTER_STAMP_MAX_WIDTH = 1016;
	/** Maximum number which can be specified for registering stamp(Height). */
	private static final int REGISTER_STAMP_MAX_HEIGHT = 2047;
	/** Maximum stamp number which can be specified for stamp command. */
	private static final int REGISTER_STAMP_MAX_NUM = 127;
	/** Max number of printer dots */
	protected static int MAX_PRINT_SPAN = 384;
	
	/**
	 * MobilePrinter constructor
	 * @param sendTimeout  Send timeout(ms)
	 * @param receiveTimeout Receive timeout(ms)
	 * @param internationalCharacter International character set
	 * @param codepage CodePage Code page of text data
	 */
	public MobilePrinter(int sendTimeout, int receiveTimeout, int internationalCharacter, int codepage){
		super(sendTimeout, receiveTimeout, internationalCharacter, codepage);
	}
	
	/**
	 * Initialize printer
     * @throws PrinterException This exception broadcasts error detail code that is defined in PrinterException.
	 */
	@Override
	public void initializePrinter() throws PrinterException {
		// Initialize is sent first so that the settings that follow are not reset by it.
		mPortManager.send(INITIALIZE_PRINTER, mSendTimeout);
		
		mPortManager.send(SELECT_IMAGE_LSB_MSB, mSendTimeout);
		mPortManager.send(IMAGE_MSB, mSendTimeout);
		
		mPortManager.send(AUTO_STATUS_RESPONSE, mSendTimeout);
		mPortManager.send(AUTO_STATUS_RESPONSE_OFF, mSendTimeout);
		// Status response is turned off and then on again, matching getCommandAutoStatusResponse.
		mPortManager.send(AUTO_STATUS_RESPONSE, mSendTimeout);
		mPortManager.send(AUTO_STATUS_RESPONSE_ON, mSendTimeout);
		
		// These three commands depend on mCodePage and mInternationalCharacter, so those must be
		// set before initialization.
		mPortManager.send(getCommandInternationalCharacter(), mSendTimeout);
		mPortManager.send(getCommandCharacterCode(), mSendTimeout);
		mPortManager.send(getCommandKanjiCodeSystem(), mSendTimeout);
		mPortManager.send(CANCEL_KANJI_MODE, mSendTimeout);
	}
	
	/**
	 * Converts text data to byte array.
	 * Obtains byte array of text data that is set to the initialized instance by code page .<br>
	 * @return the byte array of text.
     * @throws PrinterException This exception broadcasts error detail code that is defined in PrinterException.
	 */
	@Override
	public byte[] getTextBinaryData(String text) throws PrinterException {
		String charsetName = convertCharsetName(mCodePage);
		// Only the Katakana and 1252 code pages map to a charset; every other page fails here, before any
		// encoding is tried.
		if ("".equals(charsetName)){
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, PrinterConstants.FAILED_ENCODE);
		}
		
		byte[] data = null;
		try {
			data = text.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, PrinterConstants.FAILED_ENCODE);
		}
		return data;
	}		

	/**
	 * Returning data of printer commands.<br><br>
	 * 
	 * The values of arguments differ in meaning by the type(commandNo) of the following commands.<br>
	 * 1. PRINTER_CMD_AUTO_STATUS_RESPONSE<br>
	 * No arguments are used.
	 * 2. PRINTER_CMD_EXECUTE_RESPONSE_REQUEST<br>
	 * arg1 is used by sequence No<br>
	 * 3. PRINTER_CMD_USER_AREA_RESPONSE<br>
	 * No arguments are used.
	 * 4. PRINTER_CMD_PRINT_RASTER_BIT_IMAGE<br>
	 * arg1 is used by dot width of image, and arg2 is used by the number of lines.
	 * 5. PRINTER_CMD_REGISTER_STAMP_<br>
	 * arg1 is used by stamp number, arg2 is used by dot width of image, and arg3 is used by dot height of image.
	 * 6. PRINTER_CMD_UNREGISTER_STAMP_<br>
	 * arg1 is used by stamp number.
	 * 7. Commands other than the above<br>
	 * No arguments are used.<br>
	 * <br>
	 * @param commandNo The type of the commands(PrintingCommand)
	 * @param arg1 The 1st argument of printer commands.
	 * @param arg2 The 2nd argument of printer commands.
	 * @param arg3 The 3rd argument of printer commands.
	 * @return The binary data of printer commands. If printer commands([arg1,arg2,arg3]) are invalid, '{}' is returned.
	 */
	@Override
	public byte[] getPrinterCommand(int commandNo, int arg1, int arg2, int arg3){
		// An unknown command number returns an empty array rather than throwing.
		byte[] command = new byte[]{}; 
    	switch(commandNo){
    	case PRINTER_CMD_AUTO_STATUS_RESPONSE:
    		command = getCommandAutoStatusResponse();
    		break;
    	case 100:	// international character
			command = getCommandInternationalCharacter();
			break;
    	case 101:	// character code
			command = getCommandCharacterCode();
			break;
    	case 102:	// kanji code system
			command = getCommandKanjiCodeSystem();
			break;
    	case PRINTER_CMD_EXECUTE_RESPONSE_REQUEST:
			command = getCommandExecutionResponseRequest(arg1);
			break;
    	case PRINTER_CMD_USER_AREA_RESPONSE:
			command = getCommandUserAreaRemainingCapacityResponse();
			break;
    	case PRINTER_CMD_PRINT_RASTER_BIT_IMAGE:
			command = getCommandPrintRasterBitImage(arg1, arg2);
			break;
    	case 10:	// register stamp
			command = getCommandRegisterStamp(arg1, arg2, arg3);
			break;
    	case 11:	// unregister stamp
			command = getCommandUnregisterStamp(arg1);
			break;
    	}
    	return command;
	}
	
	
	/**
	 * Get auto status response command data.
	 * @return auto status response command data
	 */
	private byte[] getCommandAutoStatusResponse(){
		byte[] command = new byte[
		                          (AUTO_STATUS_RESPONSE.length + 
		                           AUTO_STATUS_RESPONSE_OFF.length + 
		                           AUTO_STATUS_RESPONSE.length +
		                           AUTO_STATUS_RESPONSE_ON.length)
		                          ];
		
		// Set auto status response off.
		System.arraycopy(AUTO_STATUS_RESPONSE, 0, command, 0, AUTO_STATUS_RESPONSE.length);
		System.arraycopy(AUTO_STATUS_RESPONSE_OFF, 0, command, AUTO_STATUS_RESPONSE.length, AUTO_STATUS_RESPONSE_OFF.length);
		// set auto status response on.
		System.arraycopy(AUTO_STATUS_RESPONSE, 0, command, 
				(AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_OFF.length), 
				AUTO_STATUS_RESPONSE.length);
		System.arraycopy(AUTO_STATUS_RESPONSE_ON, 0, command, 
				(AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_OFF.length + AUTO_STATUS_RESPONSE.length), 
				AUTO_STATUS_RESPONSE_ON.length);
		
		return command;
	}

	/**
	 * Get internatinal market character command data.
	 * @return internatinal market character command data.
	 */
	private byte[] getCommandInternationalCharacter(){
		byte[] command = new byte[SELECT_INTERNATIONAL_CHARACTER.length + 1];
		
		System.arraycopy(SELECT_INTERNATIONAL_CHARACTER, 0, command, 0, SELECT_INTERNATIONAL_CHARACTER.length);
		// Get the lowest byte.
		byte internationalMarketID = (byte)(mInternationalCharacter & 0xff);
		command[SELECT_INTERNATIONAL_CHARACTER.length] = internationalMarketID;
		
		return command;
	}

	/**
	 * Get character code command data.
	 * @return character code command data.
	 */
	private byte[] getCommandCharacterCode(){
		byte[] command = new byte[SELECT_CHARA_CODE_TABLE.length + CHARA_CODE_TABLE_KATAKANA.length];
		
		System.arraycopy(SELECT_CHARA_CODE_TABLE, 0, command, 0, SELECT_CHARA_CODE_TABLE.length);
		
		// Must stay consistent with convertCharsetName, which uses the same two code pages.
		switch(mCodePage){
		case PrinterManager.CODE_PAGE_KATAKANA:		// SJIS
			System.arraycopy(CHARA_CODE_TABLE_KATAKANA, 0, command, SELECT_CHARA_CODE_TABLE.length, CHARA_CODE_TABLE_KATAKANA.length);
			break;
		case PrinterManager.CODE_PAGE_1252:
			System.arraycopy(CHARA_CODE_TABLE_CODE_PAGE_1252, 0, command, SELECT_CHARA_CODE_TABLE.length, CHARA_CODE_TABLE_CODE_PAGE_1252.length);
			break;
			default:	// Ignore KATAKANA for other code pages
			System.arraycopy(CHARA_CODE_TABLE_IGNORE, 0, command, SELECT_CHARA_CODE_TABLE.length, CHARA_CODE_TABLE_IGNORE.length);
			break;
		}
		return command;
	}
	
	/**
	 * Get kanji code system command data.
	 * @return kanji code system command data.
	 */
	private byte[] getCommandKanjiCodeSystem(){
		byte[] command = new byte[SELECT_KANJI_CODE_SYSTEM.length + KANJI_CODE_SYSTEM_SJIS.length];
		
		System.arraycopy(SELECT_KANJI_CODE_SYSTEM, 0, command, 0, SELECT_KANJI_CODE_SYSTEM.length);
		
		switch(mCodePage){
		case PrinterManager.CODE_PAGE_KATAKANA:		// SJIS
			System.arraycopy(KANJI_CODE_SYSTEM_SJIS, 0, command, SELECT_KANJI_CODE_SYSTEM.length, KANJI_CODE_SYSTEM_SJIS.length);
			break;
			default:
			System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, command, SELECT_KANJI_CODE_SYSTEM.length, KANJI_CODE_SYSTEM_JIS.length);			
			break;
		}
		return command;
	}

	/**
	 * Get rasterbit image command data.
	 * @param imageWidth Raster bit image width in dot.
	 * @param imageHeight Raster bit image height in dot.
	 * @return rasterbit image command data.
	 */
	private byte[] getCommandPrintRasterBitImage(int imageWidth,int imageHeight){
		byte[] command = new byte[PRINT_RASTER_BIT_IMAGE.length + 4];
		
		System.arraycopy(PRINT_RASTER_BIT_IMAGE, 0, command, 0, PRINT_RASTER_BIT_IMAGE.length);
		
		int u = PRINT_RASTER_BIT_IMAGE.length;
		// Convert image width(bytes)
		int imageWidthByte = imageWidth / 8;
		// A partial last byte still needs a full byte of data, so any remainder adds one.
		if(imageWidth % 8 != 0){
			imageWidthByte += 1;
		}
		int highbyte = imageWidthByte / 256;
		int lowbyte = imageWidthByte % 256;
		// Set image width
		command[u] = (byte)(lowbyte & 0xff);
		command[u+1] = (byte)(highbyte & 0xff);
		// Set image height
		highbyte = imageHeight / 256;
		lowbyte = imageHeight % 256;
		command[u+2] = (byte)(lowbyte & 0xff);
		command[u+3] = (byte)(highbyte & 0xff);
		
		return command;
	}
	
	/**
	 * Get stamp register command data.
	 * @param logoId Specify the ID to give to the object you are going to print.
	 * @param imageWidth Raster bit image width in dot.
	 * @param imageHeight Raster bit image height in dot.
	 * @return stamp register command data.
	 */
	private byte[] getCommandRegisterStamp(int logoId,int imageWidth,int imageHeight){
		byte[] command = new byte[REGISTER_STAMP.length + 4];
		
		System.arraycopy(REGISTER_STAMP, 0, command, 0, REGISTER_STAMP.length);
		int u = REGISTER_STAMP.length;
		int imageWidthByte = imageWidth / 8;
		if(imageWidth % 8 != 0){
			imageWidthByte += 1;
		}
		
		// Set stamp ID
		command[u] = (byte)(logoId & 0xff);
		// Set image width
		command[u+1] = (byte)(imageWidthByte & 0xff);
		// Set image height
		int highbyte = imageHeight / 256;
		int lowbyte = imageHeight % 256;
		command[u+2] = (byte)(lowbyte & 0xff);
		command[u+3] = (byte)(highbyte & 0xff);		
		return command;
	}
	
	/**
	 * Get stamp unregister command data.
	 * @param logoId stamp ID to be specified for unregistering.
	 * @return stamp unregister command data.
	 */
	private byte[] getCommandUnregisterStamp(int logoId){
		byte[] command = new byte[UNREGISTER_STAMP.length + 1];
		System.arraycopy(UNREGISTER_STAMP, 0, command, 0, UNREGISTER_STAMP.length);
		// Get the lowest byte.
		byte stampID = (byte)(logoId & 0xff);
		command[UNREGISTER_STAMP.length] = stampID;
		return command;
	}
	
	/**
	 * Get execution response request command data.
	 * @param sequence Command sequence
	 * @return execution response request command data.
	 */
	private byte[] getCommandExecutionResponseRequest(int sequence){
		byte[] command = new byte[EXECUTION_RESPONSE_REQUEST.length + 1];
		System.arraycopy(EXECUTION_RESPONSE_REQUEST, 0, command, 0, EXECUTION_RESPONSE_REQUEST.length);
		// Get the lowest byte.
		byte commandSequence = (byte)(sequence & 0xff);
		command[EXECUTION_RESPONSE_REQUEST.length] = commandSequence;
		return command;
	}
	
	/**
	 * Get user area response request command data.
	 * @return user area response request command data.
	 */
	private byte[] getCommandUserAreaRemainingCapacityResponse(){
		// Returns the shared constant array itself, so callers must not modify it.
		return USER_AREA_REMAINING_CAPACITY_RESPONSE;
	}
	
	/**
	 * Analyzing the printer response.
	 * @param response analytic result.
	 * @param responseType  response type.
	 * @throws PrinterException Occurs receive error. 
	 */
	@Override
	protected void analyzeReceiveData(int[] response,int responseType) throws PrinterException {
		if(responseType == PRINTER_CMD_USER_AREA_RESPONSE){
			// The six-digit buffer is reset before each capacity request so digits from an earlier
			// reply are not carried over.
			mReceiveOffset = 0;
			mReceiveData = new byte[6];
		}
				
		boolean bResult = false;
		// Loops until a matching response is parsed; it only ends early if receive throws, for
		// example on timeout.
		while(!bResult){
			// Receive.
			byte[] Buffer = mPortManager.receive(mReceiveTimeout);
			// Analyzing received data
			bResult = checkPrinterResponse(response, Buffer, responseType);
		}
	}
	
	/**
	 * Check printer response packet.
	 */
	private boolean checkPrinterResponse(int[] response, byte[] value,int responseType){
		boolean bResult = false;
		// An empty or null receive counts as no answer yet, so the caller keeps waiting.
		if(value == null || value.length == 0){
			return bResult;
		}
		if(responseType == PRINTER_CMD_AUTO_STATUS_RESPONSE){
	    	for(int i=0; i<value.length; i++){
	    		// Status bytes are recognized by the top bit; if several arrive in one buffer, the
	    		// last one wins.
	    		if((value[i] & 0x80 ) > 0 ) {
	    			response[0] = value[i] & 0xff;
	    			bResult = true;
	    		}
	    	}
		}else if(responseType == PRINTER_CMD_EXECUTE_RESPONSE_REQUEST){
			byte nSequence;
	    	for(int i=0; i<value.length; i++){
	    		// Only the low four bits of the sequence are compared, so sequences 3 and 19 match
	    		// the same reply byte 0x53.
	    		nSequence = (byte)(response[0]&0xf);
	    		if(value[i] >= 0x50 && value[i] <= 0x5f){
	    			if((value[i] & 0xf) == nSequence){
	    				response[0] = value[i] & 0xff;
	    				bResult = true;
	    			}
	    		}
	    	}	
		}else if(responseType == PRINTER_CMD_USER_AREA_RESPONSE){
			// 6 hex digits
			for(int i=0; i<value.length; i++){
	    		if(('0' <= value[i] && value[i] <= '9') ||
	    				('A' <= value[i] && value[i] <= 'F') || 
	    				('a' <= value[i] && value[i] <= 'f') ){
	    			mReceiveData[mReceiveOffset] = value[i];
	    			mReceiveOffset = mReceiveOffset + 1; 
	    			// Six hex digits may arrive spread across several receive calls; the offset
	    			// persists in the fields between calls. Example: "0003E8" parses to 1000.
	    			if(mReceiveOffset == 6){
	    				bResult = true;
	    				String str = new String(mReceiveData);
	    				try{
	    				    response[0] = Integer.parseInt(str,16);
	    				}catch (NumberFormatException nfe){
	    					response[0] = 0;
	    				}
	    				return bResult;
	    			}
	    		}else{
	    			// Any non-hex byte restarts the count, so only six consecutive hex digits are
	    			// accepted.
	    			mReceiveOffset = 0;
	    		}
	    	}
		}
		return bResult;
	}
	
	/**
	 * Convert code page.
	 * @return character set name.
	 */
	private String convertCharsetName(int codepage){
		switch(codepage){
		case PrinterManager.CODE_PAGE_1252:
			return "Cp1252";
		case PrinterManager.CODE_PAGE_KATAKANA:
			return "SJIS";
		default:
			// Failed to encode text data in case of other code page.
			break;
		}
		return "";
	}
	
	/**
	 * Check for maximum print span of image data.
	 * @param command printing command.
	 * @param arg2 image width in dot.
	 * @param arg3 raster bit image height in dot.
	 * @return true ok false ng.
	 */
	@Override
	protected boolean checkImageFileSize(int command, int arg2,int arg3){
		boolean bResult = true;
		switch(command){
		case 10:	// register stamp
			if(arg2 > REGISTER_STAMP_MAX_WIDTH || arg3 > REGISTER_STAMP_MAX_HEIGHT){
				bResult = false;
			}
			// Either side may exceed the print span, but not both at once. Example on a 384-dot
			// printer: 400 by 100 passes, while 400 by 400 fails.
			if(arg2 > MAX_PRINT_SPAN && arg3 > MAX_PRINT_SPAN){
				bResult = false;
			}
			break;
		case PRINTER_CMD_PRINT_RASTER_BIT_IMAGE:
			// Limits are read at call time from the static fields that the subclass constructors
			// set.
			if(arg2 > PRINT_RASTER_BIT_IMAGE_MAX_WIDTH || arg3 > PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT){
				bResult = false;
			}
			if(arg2 > MAX_PRINT_SPAN && arg3 > MAX_PRINT_SPAN){
				bResult = false;
			}
			break;
		// Commands other than stamp registration and raster printing are always rejected.
		default:
			bResult = false;
			break;
		}
		return bResult;
	}
	
	/**
	 * Register logo.<br>
	 * Not supported by mobile printers.
     * @param filepath The file path of a logo.
	 * @param logoId Logo ID
	 * @param option Not use.
     * @throws PrinterException Always thrown.
	 */
	@Override
	public void registerLogo(String filepath, int logoId, int option) throws PrinterException {
        // Logos are not supported on mobile printers, so this always fails.
        throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
    }

	/**
	 * Unregister logo.<br>
	 * Not supported by mobile printers.
     * @param logoId Logo ID
	 * @param option Not use.
     * @throws PrinterException Always thrown.
	 */
	@Override
	public void unregisterLogo(int logoId, int option) throws PrinterException {
        throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
    }
	
	/**
	 * Register the style sheet file.<br>
	 * Not supported by mobile printers.
     * @param filepath The file path of a style sheet.
	 * @param stylesheetId Style Sheet ID.
     * @throws PrinterException Always thrown.
	 */
	@Override
	public void registerStyleSheet(String filepath, int stylesheetId) throws PrinterException {
		throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
	}

	/**
	 * Unregister the style sheet file.<br>
	 * Not supported by mobile printers.
     * @param stylesheetId Style Sheet ID.
     * @throws PrinterException Always thrown.
	 */
	@Override
	public void unregisterStyleSheet(int stylesheetId) throws PrinterException {
        throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
    }
	
	/**
	 * Check the specifiable range of the logo ID.
	 * @param logoId The logo ID to be chacked.
	 * @return true ok false ng.
	 */
	@Override
	public boolean checkLogoId(int logoId){
		if(logoId < 0 || logoId > REGISTER_STAMP_MAX_NUM){
			return false;
		}
		return true;
	}
}
