// Stand-in for the AIR runtime's activity (the runtime itself is not here): once created, it is
// the activity that FREContext.getActivity() returns.
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {

	public static Activity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
	}
}
