package com.tormerix.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flattens a list of strings (key owner package names) to one string and back.
 */
public class StringListConvert {
	private static final String SEPARATOR = ";";

	public static String ListToString(List<Object> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/** Returns a list that can be changed. */
	public static List<Object> StringToList(String str) {
		List<Object> list = new ArrayList<Object>();
		if (str.length() > 0) {
			list.addAll(Arrays.asList(str.split(SEPARATOR)));
		}
		return list;
	}
}
