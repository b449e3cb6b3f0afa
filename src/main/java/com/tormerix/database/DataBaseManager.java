/*
 * A lazily created singleton that keeps the application context passed to init, falling back to
 * the given context when getApplicationContext returns null.
 */
package com.tormerix.database;

import android.content.Context;

/**
 * Holds the application context for the SDK's stored data.
 */
public class DataBaseManager {
	private static DataBaseManager instance = null;
	private Context context;

	public static synchronized DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}
}
