package com.tormerix.utils;

public class SimpleUtil {

    /** @return 全部为十进制数字时返回true */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }
}
