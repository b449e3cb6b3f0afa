/*
 * A lazily created singleton whose init registers a new NetworkStateReceiver for connectivity
 * changes on the given application. Each call registers another receiver, so calling it twice
 * delivers every change twice.
 */
package com.priberix.printassistant.util;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.priberix.printassistant.receiver.NetworkStateReceiver;

/**
 * 应用数据初始化: registers the network receiver, since a manifest receiver no longer gets
 * connectivity broadcasts.
 */
public class AppInitializer {
    private static AppInitializer instance;

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void init(Application application) {
        application.registerReceiver(new NetworkStateReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
