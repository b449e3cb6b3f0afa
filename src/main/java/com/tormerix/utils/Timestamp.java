package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timestamp {
	private static long last = 0;

	/** The current time as yyyyMMddHHmmssSSS; each call returns a later one than the call before. */
	public static synchronized String GetTimesTamp() {
		last = Math.max(System.currentTimeMillis(), last + 1);
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(last));
	}
}
