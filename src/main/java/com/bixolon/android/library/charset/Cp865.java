/*
 * Code page Bxl-Cp865, encoding and decoding through the JDK's IBM865 charset.
 */
package com.bixolon.android.library.charset;

public class Cp865 extends CodePage {

	public Cp865() {
		super("Bxl-Cp865", "IBM865");
	}
}
