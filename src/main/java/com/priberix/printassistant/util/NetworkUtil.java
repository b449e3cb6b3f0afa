/*
 * Reports whether the active network is connected, using the context from AppContextHolder; with
 * no connectivity service or no active network the answer is false.
 */
package com.priberix.printassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priberix.printassistant.AppContextHolder;

/**
 * 网络状态
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
