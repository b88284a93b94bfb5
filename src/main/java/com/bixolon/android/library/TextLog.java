package com.bixolon.android.library;

import android.content.Context;
import android.util.Log;

/**
 * The library's log: each line goes to android.util.Log at the level set by init (INFO until
 * then). Safe to use from several threads.
 */
public class TextLog {

	private static final String TAG = "BXLSERVICE";

	/**
	 * Volatile so that a level set by init on one thread is seen by writers on other threads.
	 */
	private static volatile int level = Log.INFO;

	public static final TextLog log = new TextLog();

	public static void init(Context context, int logLevel) {
		level = logLevel;
	}

	public void write(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.println(level, tag, String.valueOf(msg));
	}

	public void write(String msg) {
		write(TAG, msg);
	}
}
