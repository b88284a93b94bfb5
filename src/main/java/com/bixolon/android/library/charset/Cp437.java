/*
 * Code page Bxl-Cp437, encoding and decoding through the JDK's IBM437 charset.
 */
package com.bixolon.android.library.charset;

public class Cp437 extends CodePage {

	public Cp437() {
		super("Bxl-Cp437", "IBM437");
	}
}
