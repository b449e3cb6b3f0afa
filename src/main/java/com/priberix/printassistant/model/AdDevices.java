/*
 * Wraps a list of AdDeviceInfo entries in a BaseDto, so it also carries the inherited code and
 * result fields.
 */
package com.priberix.printassistant.model;

import java.util.List;

public class AdDevices extends BaseDto {
    public static final String TAG = AdDevices.class.getSimpleName();
    private List<AdDeviceInfo> deviceList;

    public List<AdDeviceInfo> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<AdDeviceInfo> deviceList) {
        this.deviceList = deviceList;
    }
}
