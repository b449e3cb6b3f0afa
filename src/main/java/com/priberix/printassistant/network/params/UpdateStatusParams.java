/*
 * Parameters pairing the code with the new state; the class comment lists the values.
 */
package com.priberix.printassistant.network.params;

/**
 * 更新接单状态，state -1:停止 1：接单
 */
public class UpdateStatusParams extends ApiParam {
    public String code;
    public int state;

    public UpdateStatusParams(String code, int state) {
        this.code = code;
        this.state = state;
    }
}
