/*
 * Code page Bxl-Cp852, encoding and decoding through the JDK's IBM852 charset.
 */
package com.bixolon.android.library.charset;

public class Cp852 extends CodePage {

	public Cp852() {
		super("Bxl-Cp852", "IBM852");
	}
}
