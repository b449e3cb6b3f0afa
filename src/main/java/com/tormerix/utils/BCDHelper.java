package com.tormerix.utils;

/**
 * Conversions between hex/BCD text and packed bytes (two digits per byte).
 */
public class BCDHelper {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Packs the first len hex digits of str, two per byte, into (len+1)/2 bytes. An odd count is
	 * padded with a leading 0, e.g. "123" gives 01 23.
	 */
	public static byte[] stringToBcd(String str, int len) {
		if (str == null) {
			return null;
		}
		if (len > str.length()) {
			len = str.length();
		}
		String s = str.substring(0, len);
		if (len % 2 != 0) {
			s = "0" + s;
		}
		byte[] bcd = new byte[s.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) ((nibble(s.charAt(2 * i)) << 4) | nibble(s.charAt(2 * i + 1)));
		}
		return bcd;
	}

	/**
	 * Unpacks len bytes from off into upper-case hex text, e.g. 01 2A gives "012A".
	 */
	public static String bcdToString(byte[] bcd, int off, int len) {
		if (bcd == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len && i < bcd.length; i++) {
			sb.append(HEX[(bcd[i] >> 4) & 0x0F]).append(HEX[bcd[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The first len bytes as "01 2A FF" for logs.
	 */
	public static String hex2DebugHexString(byte[] data, int len) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * True when len bytes of a from aOff equal len bytes of b from bOff.
	 */
	public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		if (a == null || b == null || a.length < aOff + len || b.length < bOff + len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i]) {
				return false;
			}
		}
		return true;
	}

	public static void memset(byte[] buf, byte value, int len) {
		for (int i = 0; i < len && i < buf.length; i++) {
			buf[i] = value;
		}
	}

	/**
	 * Value of a hex digit; any other character gives its low four bits ('=' gives D).
	 */
	static int nibble(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		return c & 0x0F;
	}
}
