/*
 * Static wrappers over android.util.Log at debug and error level; only the varargs e formats its
 * text.
 */
package kr.co.zalvevik.eversafe.log;

import android.util.Log;

/**
 * Library log: android.util.Log with String.format arguments and an optional throwable.
 */
public class EversafeLog {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(Throwable throwable, String tag, String message) {
		Log.d(tag, message, throwable);
	}

	/**
	 * String.format runs first, so a bad pattern throws before anything is logged.
	 */
	public static void e(String tag, String format, Object... args) {
		Log.e(tag, String.format(format, args));
	}

	public static void e(Throwable throwable, String tag, String message) {
		Log.e(tag, message, throwable);
	}
}
