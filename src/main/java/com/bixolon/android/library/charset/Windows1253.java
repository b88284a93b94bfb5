/*
 * Code page Bxl-Windows1253, encoding and decoding through the JDK's windows-1253 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1253 extends CodePage {

	public Windows1253() {
		super("Bxl-Windows1253", "windows-1253");
	}
}
