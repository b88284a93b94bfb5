/*
 * Code page Bxl-Cp864, encoding and decoding through the JDK's IBM864 charset.
 */
package com.bixolon.android.library.charset;

public class Cp864 extends CodePage {

	public Cp864() {
		super("Bxl-Cp864", "IBM864");
	}
}
