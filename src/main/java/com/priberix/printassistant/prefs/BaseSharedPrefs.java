/*
 * Base for the typed preference files. A subclass sets prefsName in its constructor. The
 * SharedPreferences handle is opened on first access and then cached, so changing prefsName
 * afterwards has no effect. Subclasses that do not set a name use "bee_shp". Each put opens a new
 * editor and saves it through saveEditor.
 */
package com.priberix.printassistant.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.priberix.printassistant.AppContextHolder;

abstract class BaseSharedPrefs {

    private SharedPreferences prefs = null;

    protected String prefsName = "bee_shp";

    /**
     * Opened from the application context held by AppContextHolder, so that context must be set
     * before any read or write.
     */
    protected SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = AppContextHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        return prefs;
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        saveEditor(editor);
    }

    protected void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        saveEditor(editor);
    }

    protected void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        saveEditor(editor);
    }

    /**
     * Returns defaultValue when the key has never been written.
     */
    protected int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * @desc Write the edited preferences.
     * @param editor prefsEditor
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void saveEditor(SharedPreferences.Editor editor) {
        // A null editor is ignored. apply writes to disk in the background; commit writes
        // synchronously on older APIs.
        if (editor != null) {
            if (supportsApply()) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

    /**
     * @desc Returns true if we have Gingerbread and the apply() method.
     */
    public boolean supportsApply() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
