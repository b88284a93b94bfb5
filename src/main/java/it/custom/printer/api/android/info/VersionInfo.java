/*
 * Holds the library version string and a package-private serial number constant.
 */
package it.custom.printer.api.android.info;

public class VersionInfo {
	public static final String version = "2.47";
	
	static final String serialNumber = "01SW0000000134";
}
