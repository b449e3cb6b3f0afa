/*
 * Carries a batch of WmsPrintData entries together with a print mode and a polling interval, on
 * top of the BaseDto code and result.
 */
package com.priberix.printassistant.model;

import java.util.List;

public class ListWmsPrintData extends BaseDto {
    /**
     * 打印模式
     */
    private int printMode;
    /**
     * 拉取打印间隔时间
     */
    private int pollTime;
    /**
     * The list is null until set, while printMode and pollTime default to 0.
     */
    private List<WmsPrintData> printDataList;

    public int getPrintMode() {
        return printMode;
    }
    public void setPrintMode(int printMode) {
        this.printMode = printMode;
    }
    public int getPollTime() {
        return pollTime;
    }
    public void setPollTime(int pollTime) {
        this.pollTime = pollTime;
    }
    public List<WmsPrintData> getPrintDataList() {
        return printDataList;
    }
    public void setPrintDataList(List<WmsPrintData> printDataList) {
        this.printDataList = printDataList;
    }
}
