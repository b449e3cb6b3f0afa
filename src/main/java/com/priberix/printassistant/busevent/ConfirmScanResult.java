package com.priberix.printassistant.busevent;

public class ConfirmScanResult extends BaseEvent{
    public String result;

    /**
     * Event 4: MainActivity handles a scanned order number.
     */
    public ConfirmScanResult(String result) {
        super(4);
        this.result = result;
    }
}
