// Stands in for xUtils 2.x LogUtils: one-line logging to android.util.Log, tagged with the calling class.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private static String tag() {
		// [0] getStackTrace, [1] tag, [2] d/e/v/w/i, [3] the caller
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace.length < 4) {
			return "LogUtils";
		}
		String name = trace[3].getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static void d(String msg) {
		Log.d(tag(), String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(tag(), String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(tag(), String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(tag(), String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(tag(), String.valueOf(msg));
	}
}
