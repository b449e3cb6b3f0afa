package com.tormerix.utils;

/**
 * Card number, expiry date and service code out of track 2 data (PAN '=' YYMM service code ...).
 */
public class DoCardInfoHelper {

	/** The PAN: the digits before the separator ('=' or 'D'). */
	public static String GetCardNumber(byte[] track2, int len) {
		String t = new String(track2, 0, len);
		int sep = separator(t);
		return sep < 0 ? t : t.substring(0, sep);
	}

	/** The three digits that follow the expiry date. */
	public static String getMagCardServerCode(byte[] track2) {
		return field(new String(track2), 4, 3);
	}

	/** The expiry date, YYMM. */
	public static String getMagCardExtDate(byte[] track2) {
		return field(new String(track2), 0, 4);
	}

	/** With mask, all but the first 6 and the last 4 digits become '*'. */
	public static String formatCardNum(String pan, boolean mask) {
		if (pan == null || !mask || pan.length() <= 10) {
			return pan;
		}
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}

	private static int separator(String t) {
		int sep = t.indexOf('=');
		return sep < 0 ? t.indexOf('D') : sep;
	}

	private static String field(String t, int off, int len) {
		int start = separator(t) + 1 + off;
		if (start <= off || start + len > t.length()) {
			return "";
		}
		return t.substring(start, start + len);
	}
}
