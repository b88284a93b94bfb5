// Stand-in for the AIR runtime's FREExtension: the initializer class the runtime loads by name.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
