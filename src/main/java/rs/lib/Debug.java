/*
 * Static helpers write to android.util.Log under the single tag rs; warnWithTrace puts the trace
 * on the lines after the message.
 */
package rs.lib;

import android.util.Log;

public final class Debug {
	private static final String TAG = "rs";
	/**
	 * Off unless the app turns it on.
	 */
	public static boolean On = false;

	public static void print(String message) {
		Log.d(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void warnWithTrace(String message, String trace) {
		Log.w(TAG, message + "\n" + trace);
	}
}
