/*
 * Code page Bxl-Windows1252, encoding and decoding through the JDK's windows-1252 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1252 extends CodePage {

	public Windows1252() {
		super("Bxl-Windows1252", "windows-1252");
	}
}
