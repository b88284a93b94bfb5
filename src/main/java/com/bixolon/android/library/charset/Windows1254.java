/*
 * Code page Bxl-Windows1254, encoding and decoding through the JDK's windows-1254 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1254 extends CodePage {

	public Windows1254() {
		super("Bxl-Windows1254", "windows-1254");
	}
}
