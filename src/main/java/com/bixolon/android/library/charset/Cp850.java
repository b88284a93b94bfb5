/*
 * Code page Bxl-Cp850, encoding and decoding through the JDK's IBM850 charset.
 */
package com.bixolon.android.library.charset;

public class Cp850 extends CodePage {

	public Cp850() {
		super("Bxl-Cp850", "IBM850");
	}
}
