// Stand-in for the Zebra SDK: the printer's command language.
package com.zebra.sdk.printer;

public enum PrinterLanguage {
	CPCL
}
