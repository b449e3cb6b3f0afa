/*
 * Lazily created singleton that drives the device printer. The constructor fetches the printer
 * binder from ServiceManager, then sets print gray to 1000 and the font to songti.ttf from assets.
 * print forwards text, bitmaps and a status listener to the binder.
 */
package com.priberix.printassistant.printer;

import android.graphics.Bitmap;

import com.tormerix.services.PrinterBinder;
import com.tormerix.services.ServiceManager;
import com.priberix.printassistant.util.Logger;

import org.json.JSONObject;

public class PrinterUtil {


    public static String tag = "PrintUtil";
    private PrinterBinder printer;
    private JSONObject printParams;
    private static PrinterUtil instance = null;


    private PrinterUtil() {
        printParams = new JSONObject();
        initPrinter();
    }

    public static PrinterUtil getInstance() {
        if (instance == null) {
            instance = new PrinterUtil();
        }
        return instance;
    }

    /**
     * If getPrinter throws, printer stays null and print does nothing. If a later setter throws,
     * the binder is kept without that setting.
     */
    private void initPrinter() {
        try {
            printer = ServiceManager.getInstence().getPrinter();
            printer.setPrintGray(1000);
            printer.setPrintFontByAsserts("songti.ttf");

        } catch (Exception e) {
            Logger.error(tag, "getPrintBinderException->" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when no printer binder was obtained, and then the listener is never called.
     */
    public void print(String twoDimension, Bitmap[] orderQrCodes,PrintStatusListener printerListener){
        if (printer != null){
            try {
                // An exception here reaches the listener as the printer's "other error".
                printer.print(twoDimension, orderQrCodes, printerListener);
            } catch (Exception e) {
                e.printStackTrace();
                if (printerListener != null) {
                    printerListener.onError(PrinterBinder.PRINTER_ERROR_OTHER, e.getMessage());
                }
            }

        }
    }


}
