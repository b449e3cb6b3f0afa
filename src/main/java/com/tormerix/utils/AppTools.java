package com.tormerix.utils;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.exception.AidlServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppTools {
	private static final int DEVICE_SN_LEN = 20;

	/**
	 * Throws unless the terminal SDK version (PosAccessoryManager version 5, e.g.
	 * "2.1.36_20171110") is at least minVersion.
	 */
	public static void validateSdkVersion(String minVersion) {
		validateSdkVersionL(minVersion);
	}

	/**
	 * Compares "major.minor.build_date" strings part by part, then by date.
	 */
	public static void validateSdkVersionL(String minVersion) {
		String current = PosAccessoryManager.getDefault().getVersion(5);
		int[] cur = versionNumbers(current);
		int[] min = versionNumbers(minVersion);
		if (cur == null || min == null) {
			throw new AidlServiceException("Version number is abnormal: " + current);
		}
		int cmp = 0;
		for (int i = 0; i < Math.max(cur.length, min.length) && cmp == 0; i++) {
			int a = i < cur.length ? cur[i] : 0;
			int b = i < min.length ? min[i] : 0;
			cmp = a < b ? -1 : (a > b ? 1 : 0);
		}
		if (cmp < 0) {
			throw new AidlServiceException("The SDK version " + current + " is lower than " + minVersion
					+ ", please update the system");
		}
	}

	/**
	 * The numbers of a version string in order, the date after '_' last; null if it holds none.
	 */
	static int[] versionNumbers(String version) {
		if (version == null) {
			return null;
		}
		List<Integer> parts = new ArrayList<Integer>();
		Matcher m = Pattern.compile("\\d+").matcher(version);
		while (m.find()) {
			try {
				parts.add(Integer.parseInt(m.group()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (parts.isEmpty()) {
			return null;
		}
		int[] v = new int[parts.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = parts.get(i);
		}
		return v;
	}

	public static void validateApiIsExist(boolean exist) {
		if (!exist) {
			throw new AidlServiceException("The interface is not supported by this system version");
		}
	}

	/**
	 * ms is in milliseconds; 0 never expires.
	 */
	public static boolean isTimeout(long startTime, int ms) {
		if (ms == 0) {
			return false;
		}
		return System.currentTimeMillis() - startTime > ms;
	}

	/**
	 * The serial number trimmed and left-padded with '0' to a fixed 20 characters (longer ones keep
	 * their last 20).
	 */
	public static String getFixedDeviceSn(String sn) {
		String s = AppUtil.fillZeroLeft(sn.trim(), DEVICE_SN_LEN);
		return s.substring(s.length() - DEVICE_SN_LEN);
	}
}
