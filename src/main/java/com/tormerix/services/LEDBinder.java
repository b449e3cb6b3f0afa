package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.BaseService;

/**
 * LED control entry (no LED calls are used by the callers).
 */
public class LEDBinder extends BaseService {
    public LEDBinder(Context context) {
        this.androidContext = context;
    }
}
