/*
 * Code page Bxl-Windows1258, encoding and decoding through the JDK's windows-1258 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1258 extends CodePage {

	public Windows1258() {
		super("Bxl-Windows1258", "windows-1258");
	}
}
