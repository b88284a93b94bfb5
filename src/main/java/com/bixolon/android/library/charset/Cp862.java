/*
 * Code page Bxl-Cp862, encoding and decoding through the JDK's IBM862 charset.
 */
package com.bixolon.android.library.charset;

public class Cp862 extends CodePage {

	public Cp862() {
		super("Bxl-Cp862", "IBM862");
	}
}
