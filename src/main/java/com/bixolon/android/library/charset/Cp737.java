/*
 * Code page Bxl-Cp737, encoding and decoding through the JDK's x-IBM737 charset.
 */
package com.bixolon.android.library.charset;

public class Cp737 extends CodePage {

	public Cp737() {
		super("Bxl-Cp737", "x-IBM737");
	}
}
