/*
 * Code page Bxl-Cp775, encoding and decoding through the JDK's IBM775 charset.
 */
package com.bixolon.android.library.charset;

public class Cp775 extends CodePage {

	public Cp775() {
		super("Bxl-Cp775", "IBM775");
	}
}
