/*
 * Boots the app under Robolectric and calls the extension's functions directly. launch starts the
 * manifest's launcher activity, then builds an FREContext from the extension class loaded by name.
 * start prints sdkVersion. When print.args is set, it also calls print with those values and waits
 * until the job's thread has finished.
 */
package com.mirorix.android.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program under Robolectric, doing the AIR runtime's part and no more:
 * mvn -q test -Dtest=Start [-Dprint.args=folder,address,copies,seconds,model,connection]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Launches the manifest's launcher activity and creates the extension's context by name. */
	public static FREContext launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launcher intent, so this follows whatever activity the
		// manifest names.
		Class<? extends Activity> entry = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume before the extension is made.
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
		String print = System.getProperty("print.args");
		if (print != null) {
			String[] values = print.split(",");
			FREObject[] args = new FREObject[values.length];
			// The first two values, folder and address, stay strings; the rest go through
			// Integer.parseInt, so a non-number there throws.
			for (int i = 0; i < values.length; i++)
				args[i] = i < 2 ? FREObject.newObject(values[i]) : FREObject.newObject(Integer.parseInt(values[i]));
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			context.getFunctions().get("print").call(context, args);
			// The job is over once no thread is in doPrint.
			do
				Thread.sleep(200);
			// Polls every 200 ms, sleeping once before the first check, until no live thread's
			// stack has a doPrint frame.
			while (Thread.getAllStackTraces().values().stream().anyMatch(
					stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("doPrint"))));
			System.out.println("print: done");
		}
	}
}
