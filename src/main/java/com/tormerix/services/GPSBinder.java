package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.BaseService;

/**
 * GPS entry (no GPS calls are used by the callers).
 */
public class GPSBinder extends BaseService {
    public GPSBinder(Context context) {
        this.androidContext = context;
    }
}
