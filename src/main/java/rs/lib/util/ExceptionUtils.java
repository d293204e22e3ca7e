/*
 * Captures printStackTrace output, causes included, in memory and returns it as one String.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
	public static String stackTraceOf(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
