/*
 * Code page Bxl-Cp857, encoding and decoding through the JDK's IBM857 charset.
 */
package com.bixolon.android.library.charset;

public class Cp857 extends CodePage {

	public Cp857() {
		super("Bxl-Cp857", "IBM857");
	}
}
