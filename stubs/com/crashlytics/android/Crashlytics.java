package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Stand-in for the Crashlytics crash-reporting service, which no registry here serves. It keeps the
 * keys and writes each exception, with them, to the log instead of sending a report.
 */
public final class Crashlytics {
	private static final LinkedHashMap<String, String> keys = new LinkedHashMap<>();

	public static synchronized void setString(String key, String value) {
		keys.put(key, value);
	}

	public static synchronized void logException(Throwable e) {
		// Keys print as {key=value} in first-set order; real Crashlytics attaches them to the
		// uploaded report instead.
		Log.e("Crashlytics", "keys=" + keys, e);
	}
}
