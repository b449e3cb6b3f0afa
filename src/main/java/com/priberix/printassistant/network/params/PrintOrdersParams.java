/*
 * Parameters of a print request: the target ip and deviceId, the type and printMode codes, and the
 * ids of the orders to print, all serialized as public fields.
 */
package com.priberix.printassistant.network.params;

import java.util.List;

/**
 * 打印订单
 */
public class PrintOrdersParams extends ApiParam {
    public String ip;
    public String deviceId;
    public int type;
    public int printMode;
    public List<Long> orderIds;

    public PrintOrdersParams(String ip, String deviceId, int type, int printMode, List<Long> orderIds) {
        this.ip = ip;
        this.deviceId = deviceId;
        this.type = type;
        this.printMode = printMode;
        this.orderIds = orderIds;
    }
}
