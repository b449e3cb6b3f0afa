package com.tormerix.utils;

/**
 * Packs ASCII hex digits into bytes, two per byte, and back.
 */
public class BCDASCII {

	/**
	 * Packs len ASCII digits from ascii[off] into (len+1)/2 bytes. For an odd count the pad
	 * nibble 0 goes in front when rightAlign is true ("123" gives 01 23), else at the end (12 30).
	 */
	public static byte[] fromASCIIToBCD(byte[] ascii, int off, int len, boolean rightAlign) {
		byte[] bcd = new byte[(len + 1) / 2];
		fromASCIIToBCD(ascii, off, len, bcd, 0, rightAlign);
		return bcd;
	}

	public static byte[] fromASCIIToBCD(String ascii, int off, int len, boolean rightAlign) {
		return fromASCIIToBCD(ascii.getBytes(), off, len, rightAlign);
	}

	/**
	 * As above, written into bcd from bcdOff; returns the number of bytes written.
	 */
	public static int fromASCIIToBCD(byte[] ascii, int off, int len, byte[] bcd, int bcdOff, boolean rightAlign) {
		int pad = (len % 2 != 0 && rightAlign) ? 1 : 0;
		int n = (len + 1) / 2;
		for (int i = 0; i < n; i++) {
			int hiIdx = 2 * i - pad;
			int hi = hiIdx < 0 ? 0 : BCDHelper.nibble((char) ascii[off + hiIdx]);
			int loIdx = hiIdx + 1;
			int lo = loIdx >= len ? 0 : BCDHelper.nibble((char) ascii[off + loIdx]);
			bcd[bcdOff + i] = (byte) ((hi << 4) | lo);
		}
		return n;
	}

	/**
	 * The first len bytes as upper-case hex text.
	 */
	public static String bytesToHexString(byte[] data, int len) {
		return BCDHelper.bcdToString(data, 0, len);
	}
}
