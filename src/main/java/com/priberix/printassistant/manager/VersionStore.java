/*
 * Keeps the latest version info in a static field and also writes its JSON into the global
 * preferences file, so it survives a restart.
 */
package com.priberix.printassistant.manager;

import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.update.VersionInfo;

public class VersionStore {
    private static VersionInfo version = null;

    private static Boolean signShown = null;

    private static Boolean updateChecked = null;

    private static Boolean forceUpdate = null;

    /**
     * store must not be null, because toJson is called on it.
     */
    public static void saveVersion(VersionInfo store) {
        VersionStore.version = store;
        PrefsProvider.getGlobalConfig().setLastCheckVersionInfo(store.toJson());
    }
}
