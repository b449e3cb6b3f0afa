/*
 * Null-safe checks: isEmpty treats null as empty, and isNotEmpty is false for a null list.
 */
package com.priberix.printassistant.util;

import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
