/*
 * Holds two static references behind plain getters and setters: a Context, which
 * BaseApplication.onCreate sets to itself, and a current BaseActivity2.
 */
package com.priberix.printassistant;

import android.content.Context;

import com.priberix.printassistant.base.BaseActivity2;

/**
 * App wide context holder
 */

public class AppContextHolder {
    private static Context context;
    /**
     * Stays null until setCurrentActivity is called, and nothing here clears it again.
     */
    private static BaseActivity2 currentActivity;

    /**
     * 获取全局Application上下文
     */
    public static Context getContext() {
        return context;
    }

    /**
     * App启动时的预加载的上下文，通常为Application的实例
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * 返回保存的Activity
     */
    public static BaseActivity2 getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 设置Activity的上下文
     */
    public static void setCurrentActivity(BaseActivity2 activity) {
        currentActivity = activity;
    }

}
