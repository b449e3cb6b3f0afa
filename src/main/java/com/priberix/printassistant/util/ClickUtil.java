/*
 * Debounces clicks with one process-wide timestamp shared by every view, so an accepted click on
 * any view blocks clicks on all views for the interval.
 */
package com.priberix.printassistant.util;

import android.os.SystemClock;
import android.view.View;

/**
 * 快速点击检测
 */
public class ClickUtil {

    private static final String TAG = "ClickUtil";

    private static long lastClickTime;

    /**
     * True when the last accepted click was less than ms ago; only accepted clicks restart the
     * interval.
     */
    public static boolean isFastClick(long ms) {
        long now = SystemClock.elapsedRealtime();
        // A lastClickTime of 0 means no click yet. With ms 500, clicks at 1000 and 1300 give
        // false, then true; a click at 1600 gives false, since the rejected click left the time at
        // 1000.
        if (lastClickTime > 0 && now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isFastClick() {
        return isFastClick(500L);
    }

    public static boolean checkFastClick(View view) {
        boolean fast = isFastClick();
        if (fast) {
            Logger.debug(TAG, "fast click: " + view.getId());
        }
        return fast;
    }

    public static void track(View view) {
        Logger.debug(TAG, "click: " + view.getId());
    }
}
