/*
 * Parameters pairing the sn with a deviceNum, serialized from their public fields.
 */
package com.priberix.printassistant.network.params;

/**
 * 绑定设备码
 */
public class BindDeviceParams extends ApiParam {
    public String sn;
    public String deviceNum;

    public BindDeviceParams(String sn, String deviceNum) {
        this.sn = sn;
        this.deviceNum = deviceNum;
    }
}
