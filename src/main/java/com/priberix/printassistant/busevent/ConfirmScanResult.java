package com.priberix.printassistant.busevent;

public class ConfirmScanResult extends BaseEvent{
    public String result;

    /**
     * eventType stays 0, since the no-argument parent constructor is used.
     */
    public ConfirmScanResult(String result) {
        super();
        this.result = result;
    }
}
