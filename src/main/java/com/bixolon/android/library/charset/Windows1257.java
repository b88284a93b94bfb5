/*
 * Code page Bxl-Windows1257, encoding and decoding through the JDK's windows-1257 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1257 extends CodePage {

	public Windows1257() {
		super("Bxl-Windows1257", "windows-1257");
	}
}
