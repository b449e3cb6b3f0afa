package com.tormerix.log;

import android.util.Log;

/**
 * Logcat wrapper. Info output (si, i) is written only while the log is open; errors always are.
 */
public class LogUtil {
	private static boolean logOpen = false;

	public static void openLog() {
		logOpen = true;
	}

	public static void closeLog() {
		logOpen = false;
	}

	public static void si(Class<?> cls, String msg) {
		if (logOpen) {
			Log.i(tag(cls), String.valueOf(msg));
		}
	}

	public static void i(Class<?> cls, String msg) {
		si(cls, msg);
	}

	public static void se(Class<?> cls, String msg) {
		Log.e(tag(cls), String.valueOf(msg));
	}

	public static void se(Class<?> cls, Throwable e) {
		Log.e(tag(cls), String.valueOf(e.getMessage()), e);
	}

	public static void e(Class<?> cls, String msg) {
		se(cls, msg);
	}

	private static String tag(Class<?> cls) {
		return cls == null ? "tormerix" : cls.getSimpleName();
	}
}
