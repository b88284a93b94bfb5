package com.brilavik.sdk.thermalprinter.printer;

/**
 * This class represents the DPU-S245 mobile printer.
 */
public class DPU_S245 extends MobilePrinter {
	
	/**
	 * DPU-S245 constructor
	 * @param sendTimeout  Send timeout(ms)
	 * @param receiveTimeout Receive timeout(ms)
	 * @param internationalCharacter International character set
	 * @param codepage CodePage Code page of text data
	 */
	public DPU_S245(int sendTimeout, int receiveTimeout, int internationalCharacter, int codepage){
		super(sendTimeout, receiveTimeout, internationalCharacter, codepage);
		// These limits are static and shared by every MobilePrinter, so building this printer also
		// changes the limits seen by any other mobile printer instance created earlier.
		PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
		PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;
		MAX_PRINT_SPAN = 384;
	}
}
