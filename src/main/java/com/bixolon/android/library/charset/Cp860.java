/*
 * Code page Bxl-Cp860, encoding and decoding through the JDK's IBM860 charset.
 */
package com.bixolon.android.library.charset;

public class Cp860 extends CodePage {

	public Cp860() {
		super("Bxl-Cp860", "IBM860");
	}
}
