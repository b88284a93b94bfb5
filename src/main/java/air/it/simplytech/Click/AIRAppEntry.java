package air.it.simplytech.Click;

import air.com.adobe.appentry.AppEntry;

/** 
 * Application entry point that wraps the AIR runtime's AppEntry.
 */
public class AIRAppEntry extends AppEntry
{
}
