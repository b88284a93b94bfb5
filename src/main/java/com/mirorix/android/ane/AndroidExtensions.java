package com.mirorix.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer: the AIR runtime loads it by name and asks it for the context.
 */
public class AndroidExtensions implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		// Every context type gets the same kind of context, and contextType is not checked.
		return new AndroidExtensionsContext();
	}

	@Override
	public void dispose() {
	}
}
