package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps in milliseconds; each call returns a later one than the call before.
 */
public class Timestamp {
	private static long last = 0;

	public static synchronized String GetTimesTamp() {
		long now = Math.max(System.currentTimeMillis(), last + 1);
		last = now;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now));
	}
}
