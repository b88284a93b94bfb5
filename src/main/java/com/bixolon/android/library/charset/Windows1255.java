/*
 * Code page Bxl-Windows1255, encoding and decoding through the JDK's windows-1255 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1255 extends CodePage {

	public Windows1255() {
		super("Bxl-Windows1255", "windows-1255");
	}
}
