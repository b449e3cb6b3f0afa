/*
 * Thin wrappers over android.util.Log, one per level, each passing the tag and message through
 * unchanged.
 */
package com.priberix.printassistant.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
