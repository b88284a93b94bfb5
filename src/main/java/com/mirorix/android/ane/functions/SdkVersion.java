/*
 * Returns the device's Android API level as a string, read once when the object is created.
 */
package com.mirorix.android.ane.functions;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SdkVersion implements FREFunction {

	int sdkVersion = Build.VERSION.SDK_INT;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {					
		FREObject result = null;
		// At least one argument is required, although none is read.
		if (args == null || args.length < 1) {
			Log.e("AndroidExtensions", "Invalid arguments number for SdkVersion!");
			return null;
		}
		
		try {
			result = FREObject.newObject(String.valueOf(sdkVersion));
		}
		catch(Exception e) {
			Log.e("AndroidExtensions", "Error: " + e.getMessage(),e);
		}
		
		return result;
	}
}
