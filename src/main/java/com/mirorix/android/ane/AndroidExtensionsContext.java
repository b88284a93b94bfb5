/*
 * Gives the AIR runtime the table it uses to dispatch ActionScript calls, mapping sdkVersion and
 * print to their Java function objects.
 */
package com.mirorix.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.mirorix.android.ane.functions.PrintFunction;
import com.mirorix.android.ane.functions.SdkVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's functions, by the names ActionScript calls them.
 */
public class AndroidExtensionsContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A fresh map and fresh function objects are built on each call.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("sdkVersion", new SdkVersion());
		functions.put("print", new PrintFunction());
		return functions;
	}

	@Override
	public void dispose() {
	}
}
