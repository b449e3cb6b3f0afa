/*
 * Parameters carrying the one code used to look up a device.
 */
package com.priberix.printassistant.network.params;

/**
 * 按终端标识查询设备
 */
public class QueryDeviceParams extends ApiParam {
    public String code;

    public QueryDeviceParams(String code) {
        this.code = code;
    }
}
