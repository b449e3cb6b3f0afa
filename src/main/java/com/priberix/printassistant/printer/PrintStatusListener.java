/*
 * Printer callback that times a print job and logs its outcome. onStart starts the optional timer;
 * onFinish stops it and logs the milliseconds spent. onError logs only the no-paper, overheat and
 * other codes, and ignores msg.
 */
package com.priberix.printassistant.printer;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.services.PrinterBinder;
import com.priberix.printassistant.util.Logger;

public class PrintStatusListener implements OnPrinterListener {

    private final String tag = "PrinterListener";

    private ElapsedTimer timer;


    public PrintStatusListener() {

    }

    /**
     * Optional; set it before printing to get timing. Without a timer, start and finish are only
     * logged.
     */
    public void setTimer(ElapsedTimer timer) {
        this.timer = timer;
    }


    @Override
    public void onStart() {
        Logger.debug(tag, "start print");
        if (null != timer) {
            timer.start();
        }
    }

    @Override
    public void onFinish() {
        Logger.debug(tag, "pint success");
        if (null != timer) {
            timer.stop();
            Logger.debug(tag, "time cost：" + timer.getElapsedMillis());
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        if (errorCode == PrinterBinder.PRINTER_ERROR_NO_PAPER) {
            Logger.error(tag, "paper runs out during printing");
        }
        if (errorCode == PrinterBinder.PRINTER_ERROR_OVER_HEAT) {
            Logger.error(tag, "over heat during printing");
        }
        if (errorCode == PrinterBinder.PRINTER_ERROR_OTHER) {
            Logger.error(tag, "other error happen during printing");
        }
    }
}
