package com.mirorix.android.ane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program under Robolectric, doing the AIR runtime's part and no more:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Launches the manifest's launcher activity and creates the extension's context by name. */
	static FREContext launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> entry = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(entry, launcher).setup();
		FREExtension extension = (FREExtension) Class.forName("com.mirorix.android.ane.AndroidExtensions").getDeclaredConstructor().newInstance();
		extension.initialize();
		return extension.createContext("");
	}

	@Test
	public void start() throws Exception {
		FREContext context = launch();
		FREObject sdk = context.getFunctions().get("sdkVersion").call(context, new FREObject[] { FREObject.newObject(0) });
		System.out.println("sdkVersion: " + sdk.getAsString());
	}
}
