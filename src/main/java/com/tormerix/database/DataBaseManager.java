package com.tormerix.database;

import android.content.Context;

/**
 * Keeps the application context the SDK's database is opened from.
 */
public class DataBaseManager {
    private static DataBaseManager instance;
    private Context context;

    public static synchronized DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
