// Stand-in for the AIR runtime's FREObject (the host that loads this extension is not here):
// a value passed between ActionScript and the extension, holding a string or an int.
package com.adobe.fre;

public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	public String getAsString() {
		return String.valueOf(value);
	}

	public int getAsInt() {
		// Parses a numeric string, where AIR throws a type mismatch.
		return value instanceof Integer ? (Integer) value : Integer.parseInt(getAsString().trim());
	}
}
