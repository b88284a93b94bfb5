package com.brilavik.sdk.thermalprinter.printer;

/**
 * This class represents the DPU-S445 mobile printer.
 */
public class DPU_S445 extends MobilePrinter {
	
	/**
	 * DPU-S445 constructor
	 * @param sendTimeout  Send timeout(ms)
	 * @param receiveTimeout Receive timeout(ms)
	 * @param internationalCharacter International character set
	 * @param codepage CodePage Code page of text data
	 */
	public DPU_S445(int sendTimeout, int receiveTimeout, int internationalCharacter, int codepage){
		// These limits are static and shared by every MobilePrinter, so building this printer also
		// changes the limits seen by any other mobile printer instance created earlier.
		super(sendTimeout, receiveTimeout, internationalCharacter, codepage);
		PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
		PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;
		MAX_PRINT_SPAN = 832;
	}
}
