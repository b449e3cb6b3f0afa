package com.tormerix.utils;

import com.tormerix.log.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AppUtil {
	/** Values setProp could not hand to the system; getProp reads them first. */
	private static final Map<String, String> localProps = new HashMap<String, String>();
	private static volatile boolean inTrans = false;

	/**
	 * Reads a system property through android.os.SystemProperties; def when it is unset.
	 */
	public static String getProp(String key, String def) {
		synchronized (localProps) {
			if (localProps.containsKey(key)) {
				return localProps.get(key);
			}
		}
		try {
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method get = cls.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			LogUtil.se(AppUtil.class, "getProp " + key + ": " + e);
			return def;
		}
	}

	/**
	 * Sets a system property; when the system refuses, the value is kept for this process.
	 */
	public static void setProp(String key, String value) {
		try {
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method set = cls.getMethod("set", String.class, String.class);
			set.invoke(null, key, value);
		} catch (Exception e) {
			LogUtil.se(AppUtil.class, "setProp " + key + ": " + e);
			synchronized (localProps) {
				localProps.put(key, value);
			}
		}
	}

	/** Marks the start of a transaction / PED session. */
	public static void TransStart() {
		inTrans = true;
		LogUtil.si(AppUtil.class, "TransStart");
	}

	/** Marks the end of a transaction / PED session. */
	public static void TransEnd() {
		inTrans = false;
		LogUtil.si(AppUtil.class, "TransEnd");
	}

	public static boolean isInTrans() {
		return inTrans;
	}

	/**
	 * Left-pads str with '0' to len characters; longer text is returned as it is.
	 */
	public static String fillZeroLeft(String str, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/**
	 * True when the SP firmware version (e.g. "3.5.6" or "V3.5.6_20170101") is 3.5.6 or older.
	 */
	public static boolean ifSpVersionDown356(String spVersion) {
		int[] v = AppTools.versionNumbers(spVersion);
		if (v == null) {
			return false;
		}
		int[] limit = {3, 5, 6};
		for (int i = 0; i < 3; i++) {
			int part = i < v.length ? v[i] : 0;
			if (part != limit[i]) {
				return part < limit[i];
			}
		}
		return true;
	}

	/**
	 * Appends tag (2 bytes, high first), length (1 byte, or 0x81 nn / 0x82 nn nn from 128 on)
	 * and len bytes of val from valOff to out at outOff. Returns the offset after the value.
	 */
	public static int TLVAppend(short tag, byte[] val, int valOff, byte[] out, int outOff, int len) {
		out[outOff++] = (byte) (tag >> 8);
		out[outOff++] = (byte) tag;
		if (len < 0x80) {
			out[outOff++] = (byte) len;
		} else if (len < 0x100) {
			out[outOff++] = (byte) 0x81;
			out[outOff++] = (byte) len;
		} else {
			out[outOff++] = (byte) 0x82;
			out[outOff++] = (byte) (len >> 8);
			out[outOff++] = (byte) len;
		}
		System.arraycopy(val, valOff, out, outOff, len);
		return outOff + len;
	}
}
