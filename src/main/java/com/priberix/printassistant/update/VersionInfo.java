/*
 * Describes one app release as the update check returns it: version name, version string,
 * platform, forced flag, APK download URL, release notes and creation date. VersionCheckManager
 * reads downloadPath to fetch the file. It reads the forced flag to decide whether to show
 * download notifications, and the version name for the notification title.
 */
package com.priberix.printassistant.update;

import com.priberix.printassistant.model.BaseModel;

public class VersionInfo extends BaseModel {
    private String versionName;
    private String platform;
    private String version;
    /**
     * Kept as a Boolean object so a reply without the field leaves it null rather than false.
     */
    private Boolean forcedUpdate;
    private String downloadPath;
    private String info;
    private String createDate;

    /**静默更新标识**/
    private boolean silence;

    public boolean isSilence() {
        return silence;
    }

    public void setIsSilence(boolean silence) {
        this.silence = silence;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Not set, as in a response without the field, reads as false. */
    public boolean getForcedUpdate() {
        // Example: null gives false, Boolean.TRUE gives true.
        return forcedUpdate != null && forcedUpdate;
    }

    /**
     * It takes a primitive, so once this setter runs the field can no longer be null.
     */
    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
