/*
 * Code page Bxl-Windows1256, encoding and decoding through the JDK's windows-1256 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1256 extends CodePage {

	public Windows1256() {
		super("Bxl-Windows1256", "windows-1256");
	}
}
