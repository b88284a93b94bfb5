package com.bixolon.android.library.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * A printer code page: a Charset under the library's name that hands its work on to the JDK's
 * charset of the same page.
 */
public abstract class CodePage extends Charset {

	private final Charset page;

	protected CodePage(String name, String jdkName) {
		// No aliases are given.
		super(name, null);
		// Charset.forName throws when the JDK lacks the named charset, so a missing page fails at
		// construction.
		page = Charset.forName(jdkName);
	}

	@Override
	public boolean contains(Charset cs) {
		return page.contains(cs);
	}

	@Override
	public CharsetDecoder newDecoder() {
		return page.newDecoder();
	}

	@Override
	public CharsetEncoder newEncoder() {
		return page.newEncoder();
	}
}
