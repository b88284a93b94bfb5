/*
 * Code page Bxl-Windows1251, encoding and decoding through the JDK's windows-1251 charset.
 */
package com.bixolon.android.library.charset;

public class Windows1251 extends CodePage {

	public Windows1251() {
		super("Bxl-Windows1251", "windows-1251");
	}
}
