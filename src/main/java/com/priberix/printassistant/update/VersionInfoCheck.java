/*
 * Holds a hasUpdate flag and a VersionInfo, reachable through public fields or accessors, plus a
 * text form. It matches BrtVersionInfoCheck field for field but extends BaseModel.
 */
package com.priberix.printassistant.update;

import com.priberix.printassistant.model.BaseModel;

public class VersionInfoCheck extends BaseModel {

    /**
     * A Boolean object, so an absent value stays null, which is distinct from false.
     */
    public Boolean hasUpdate;
    public VersionInfo versionInfo;

    @Override
    public String toString() {
        return "VersionInfoCheck [hasUpdate=" + hasUpdate + ", versionInfo=" + versionInfo + "]";
    }

    public Boolean getHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(Boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

}
