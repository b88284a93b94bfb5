/*
 * Code page Bxl-Cp863, encoding and decoding through the JDK's IBM863 charset.
 */
package com.bixolon.android.library.charset;

public class Cp863 extends CodePage {

	public Cp863() {
		super("Bxl-Cp863", "IBM863");
	}
}
