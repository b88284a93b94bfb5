/*
 * Code page Bxl-Cp866, encoding and decoding through the JDK's IBM866 charset.
 */
package com.bixolon.android.library.charset;

public class Cp866 extends CodePage {

	public Cp866() {
		super("Bxl-Cp866", "IBM866");
	}
}
