/*
 * Static helpers for view lookup, this app's version and build facts. The version getters read
 * this app's own PackageInfo and fall back to an empty name or to code 0 when the package can't be
 * found. The getApp* methods only delegate to them.
 */
package com.priberix.printassistant.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

public class ViewUtils {

    /**
     * Both findView overloads give null when no view with that id exists.
     */
    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View findView(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Flags 0 asks for no extra sections. A NameNotFoundException is logged and turned into null,
     * which the version getters map to their defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ViewUtils", "package not found: " + e.getMessage());
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context);
    }

    public static int getAppVersionCode(Context context) {
        return getVersionCode(context);
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDevice() {
        return Build.MODEL;
    }

    public static String getSupportedAbis() {
        // Joins the ABIs in the order Build lists them, for example "arm64-v8a,armeabi-v7a", with
        // no spaces.
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
