/*
 * Checks that launch starts the AIRAppEntry activity, and that sdkVersion answers "35" when given
 * an argument and null when given none.
 */
package com.mirorix.android.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import air.it.simplytech.Click.AIRAppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsAppEntryAndSdkVersionAnswers() throws Exception {
		FREContext context = Start.launch();
		// This is the activity launch found through the launcher intent.
		assertEquals(AIRAppEntry.class, context.getActivity().getClass());
		FREObject sdk = context.getFunctions().get("sdkVersion").call(context, new FREObject[] { FREObject.newObject(0) });
		assertEquals("35", sdk.getAsString());
	}

	@Test
	public void sdkVersionWithoutArgumentsIsNull() throws Exception {
		FREContext context = Start.launch();
		// An empty argument array gives null rather than an exception.
		assertNull(context.getFunctions().get("sdkVersion").call(context, new FREObject[0]));
	}
}
