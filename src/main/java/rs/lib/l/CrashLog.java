/*
 * The private constructor leaves instance as the only object; each method passes its arguments
 * straight to the matching Crashlytics static call.
 */
package rs.lib.l;

import com.crashlytics.android.Crashlytics;

/**
 * Hands keys and exceptions on to Crashlytics.
 */
public final class CrashLog {
	public static final CrashLog instance = new CrashLog();

	private CrashLog() {
	}

	public final void setString(String key, String value) {
		Crashlytics.setString(key, value);
	}

	public final void logException(Throwable e) {
		Crashlytics.logException(e);
	}
}
