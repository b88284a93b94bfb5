/*
 * Sends messages to android.util.Log under one tag, and only while the static flag is on; info and
 * error just forward to log and logError.
 */
package it.custom.printer.api.android.log;

import android.util.Log;

/**
 * The API's log, written to android.util.Log while enabled (CustomAndroidAPI.EnableLogAPI).
 */
public class Logger {

	private static final String TAG = "CustomAndroidAPI";

	/**
	 * Volatile, so a change made on one thread reaches logging on the others.
	 */
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static void log(String message) {
		if (enabled) Log.i(TAG, message);
	}

	public static void logError(String message) {
		if (enabled) Log.e(TAG, message);
	}

	public static void debug(String message) {
		if (enabled) Log.d(TAG, message);
	}

	public static void info(String message) {
		log(message);
	}

	public static void error(String message) {
		logError(message);
	}
}
