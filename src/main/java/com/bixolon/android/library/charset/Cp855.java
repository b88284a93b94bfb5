/*
 * Code page Bxl-Cp855, encoding and decoding through the JDK's IBM855 charset.
 */
package com.bixolon.android.library.charset;

public class Cp855 extends CodePage {

	public Cp855() {
		super("Bxl-Cp855", "IBM855");
	}
}
