/*
 * Preference file "printass_global_config", holding the new-version sign flag, the JSON of the
 * last version check and the updating flag.
 */
package com.priberix.printassistant.prefs;

public class GlobalConfig extends BaseSharedPrefs {

    public GlobalConfig() {
        // Set before any getPrefs call, so every write from this class lands in this file rather
        // than the default one.
        prefsName = "printass_global_config";
    }

    public void setNeedShowNewVersionSign(boolean needShow) {
        putBoolean("printass_need_show_new_version_sign", needShow);
    }
    /**
     * @desc 缓存上次检查版本信息
     * @param jsonVersionInfo
     */
    public void setLastCheckVersionInfo(String jsonVersionInfo) {
        putString("printass_last_check_version_info", jsonVersionInfo);
    }

    public void setUpdating(boolean updating) {
        putBoolean("printass_updating", updating);
    }

}
