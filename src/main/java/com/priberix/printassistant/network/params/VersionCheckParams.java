/*
 * Parameters of a version check, filled through setters instead of a constructor, so any field
 * left unset keeps its default of null or 0.
 */
package com.priberix.printassistant.network.params;

/**
 * 版本检查
 */
public class VersionCheckParams extends ApiParam {
    public String versionName;
    public String platform;
    public int versionCode;

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
