/*
 * Drives a POS printer through one of two paths, chosen by the special-font flag in
 * GlobalTransData. When the flag is set, content goes straight into the PosPrinter cache with its
 * own Parameters. When it is clear, content goes to the PrintService singleton, formatted by the
 * locally held printParams. A job is either a JSON page whose "spos" array becomes AIDLPrintModel
 * tasks laid out by PrintModel, or a run of addText/addBitMap calls ended by beginPrint. Progress
 * reaches the caller through printerListener, which forwards to the OnPrinterListener held in
 * printer_callback; mPrintEventListener turns library events into those callbacks and re-enables
 * key-press paper feed. Most methods use mPosPrinter, so a printer must have been opened first.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.define.PrinterInfo;
import com.tormerix.log.LogUtil;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.printService.PrintJsonBean;
import com.tormerix.printService.PrintJsonFactory;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterBinder extends BaseService {
    private static String TAG = "AIDLPrinterService";
    /**
     * Caller's listener. print, printNoFeed, beginPrint and refreshCallBack each overwrite it, so
     * when jobs overlap only the most recent caller receives events.
     */
    private OnPrinterListener printer_callback = null;
    /**
     * Cached description of the current printer, filled lazily by getPrinterInfoForNow and updated
     * in place by selectPosPrinter.
     */
    private PrinterInfo mPrinterInfo = null;
    /**
     * Format, alignment and line spacing for the PrintService path only; setParameters and
     * setLineSpace write it, and getParameters and addText read it back.
     */
    private PrintParams printParams = new PrintParams(1, 0, 10);
    private static String bmp_url = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/bmp.bmp";
    /**
     * Overwritten in PrintModel with the path of each fitted JPG bitmap just before that file is
     * queued.
     */
    private static String jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/jpg.bmp";

    /**
     * mPosPrinter is an instance field whose initializer runs before this body, so it is null here
     * and printer 0 is opened on every new instance that sees at least one printer. printerNum
     * recorded here is the bound selectPosPrinter checks until getPrinterInfo refreshes it.
     */
    public PrinterBinder(Context context) {
        this.androidContext = context;
        if (mPosPrinter == null) {
            printerNum = PosPrinter.getNumberOfPrinters(); //获取PosApi库中的打印机个数
            if (printerNum > 0) {
                LogUtil.si(getClass(), "The number of printers is:" + printerNum);
                //首先查询内置打印机的信息
                PosPrinterInfo info = new PosPrinterInfo();
                // Printer 0's details are read only so its horizontal pixel count can be logged,
                // and that is logged only when mPixelX differs from 0xFFFFF.
                PosPrinter.getPrinterInfo(0, info);
                if (info != null && info.mPixelX != 0xFFFFF) {
                    LogUtil.si(getClass(),"Get the printer X axis pixel point length " + info.mPixelX);
                }
                //打开指令接口的打印机设备：
                mPosPrinter = PosPrinter.open(0);
            } else {
                // With no printer reported, mPosPrinter stays null, and the methods that use it
                // need a handle opened by the reconnect receiver first.
                LogUtil.se(getClass(),"No printer!Please check the equipment!");
            }
        }

        // Lets myReceiver reopen printer 0 whenever the reconnect action arrives.
        IntentFilter intentFilter = new IntentFilter("com.pos.action.RECONNECT_POS_SERVICE");
        // The POS service sends it from its own app.
        registerReceiver(myReceiver, intentFilter, true);
    }

    /**
     * Get the printer of the printer object
     *  获取打印机对象
     */
    public PrinterInfo getPrinterInfoForNow(){
        // Built once, then cached: later calls return the same object without querying the
        // hardware again, unless selectPosPrinter has updated it.
        if (mPrinterInfo == null) {
            mPrinterInfo = new PrinterInfo();
            PosPrinterInfo info = new PosPrinterInfo();
            PosPrinter.getPrinterInfo(0, info);/*默认获取内置打印机信息*/
            mPrinterInfo.setType(info.mType);
            mPrinterInfo.setName(info.mName);
            mPrinterInfo.setMac(info.mAddress);
            mPrinterInfo.setId(0);/*内置打印的ｉｄ为０*/
        }
        return mPrinterInfo;
    }


    /**
     * Get the number of printers
     *
     *获取打印机个数
     */
    public int getPrinterNum() {
        // Queries the library on every call and does not refresh the printerNum field.
        return PosPrinter.getNumberOfPrinters();
    }

    /**
     * Get the list of printers
     *
     * 获取打印机列表
     */
    public List<PrinterInfo> getPrinterInfo() {
        List<PrinterInfo> list = new ArrayList<PrinterInfo>();
        //先获取打印机个数
        printerNum = PosPrinter.getNumberOfPrinters();
        if (printerNum > 0) {
            LogUtil.si(getClass(),"getNumberOfPrinters numOfPrinter= " + printerNum);
            // One PrinterInfo per index, with id equal to the index; two printers give ids 0 and 1
            // in that order.
            for (int i = 0; i < printerNum; i++) {
                PosPrinterInfo info = new PosPrinterInfo();
                PrinterInfo printerInfo = new PrinterInfo();
                //根据索引获取打印机信息
                PosPrinter.getPrinterInfo(i, info);
                LogUtil.si(getClass(),"i = "+i+", info= " + info.toString());
                printerInfo.setType(info.mType);
                printerInfo.setName(info.mName);
                printerInfo.setMac(info.mAddress);
                printerInfo.setId(i);
                list.add(printerInfo);
            }
            return list;
        }
        // Returns null rather than an empty list when no printer is reported, so callers must
        // check for null.
        return null;
    }

    /**
     * Choose which printer to print
     *  选择打印机
     */
    public boolean selectPosPrinter(int index) {
        // index is compared only with printerNum - 1, using the count last recorded by the
        // constructor or getPrinterInfo. With printerNum 2, index 2 is refused and returns false
        // with the current handle untouched, while 0 and 1 go on to reopen.
        boolean result = false;
        if (index > (printerNum - 1)) {
            LogUtil.se(getClass(),"Select printer index overflow，the number of equipment printers is "+printerNum+"select the index cannot be greater than "+(printerNum - 1)+"choose the index "+this.index);
            result = false;
        } else {
            // The current handle is released and cleared before the requested one is opened, so
            // only one handle is held at a time.
            if (mPosPrinter != null) {
                LogUtil.si(getClass(),"release PosPrinter!");
                mPosPrinter.release();
                mPosPrinter = null;
            }
            LogUtil.si(getClass(),"selectPosPrinter [" + index + "]");
            mPosPrinter = PosPrinter.open(index);
            PosPrinterInfo info = new PosPrinterInfo();
            // An existing mPrinterInfo is reused, so a result already returned by
            // getPrinterInfoForNow changes with the selection.
            if (mPrinterInfo == null) {
                mPrinterInfo = new PrinterInfo();
            }
            if (mPosPrinter != null) {
                PosPrinter.getPrinterInfo(index, info);
                mPrinterInfo.setType(info.mType);
                mPrinterInfo.setName(info.mName);
                mPrinterInfo.setMac(info.mAddress);
                mPrinterInfo.setId(index);
                result = true;
            }else {
                mPosPrinter = PosPrinter.open(0);
                PosPrinter.getPrinterInfo(0, info);
                mPrinterInfo.setType(info.mType);
                mPrinterInfo.setName(info.mName);
                mPrinterInfo.setMac(info.mAddress);
                mPrinterInfo.setId(0);
                result = false;
            }
        }
        return result;
    }

    /**
     * Print a page (contains json resolution and bitmap array)
     *
     *打印单页(包含json解析的和bitmap数组)
     */
    @JavascriptInterface
    public void print(final String json, final Bitmap[] bitmap, final OnPrinterListener listener) {
        // Runs on a new thread, so the caller returns at once and learns the outcome only through
        // listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stores the raw JSON in the shared transaction data so that verifyPrint checks
                // the string about to be printed.
                GlobalTransData.getInstance().vData.printStr = json;
                ServiceManager.getInstence().verifyPrint(GlobalTransData.getInstance().vData.toPString());
                // Key-press paper feed is switched off for the job. mPrintEventListener and the
                // JSON error branch below switch it back on.
                setPrintStepEnable(false);

                // Set before any callback can fire, so printerListener forwards this job's events
                // to this caller.
                printer_callback = listener;
                try {
                    // The special-font flag picks the path: direct PosPrinter cache layout in this
                    // branch, PrintJsonFactory plus PrintService in the else branch.
                    if (GlobalTransData.getInstance().getSpecialFont()) {
                        // The task list is static and index and the printer cache are shared, so one
                        // job at a time builds and prints its page.
                        synchronized (AIDLPrintTaskManager.class) {
                            // The lock covers parsing as well. A JSONException from malformed text
                            // or a missing spos array jumps to the catch below and ends the job
                            // with PRINTER_ERROR_OTHER before anything is printed.
                            printJson = new JSONObject(json);
                            LogUtil.si(getClass(),"-------Gets the print cell data------");
                            JSONArray spos = printJson.getJSONArray("spos");
                            for (int i = 0; i < spos.length(); i++) {
                                LogUtil.si(getClass(),"Get the " + (i + 1) + " JSON data");
                                // Each spos element becomes one task, built from that object and
                                // its position i.
                                AIDLPrintModel task = new AIDLPrintModel((JSONObject) spos.opt(i),i);
                                AIDLPrintTaskManager.addTask(task);
                            }
                            LogUtil.si(getClass(),"-------Start printing data------");
                            // The cache is emptied first so leftovers from an earlier
                            // addText/addBitMap run are not printed with this page. The event
                            // listener is attached before print so that finish and error events
                            // reach printerListener.
                            mPosPrinter.cleanCache();
                            mPosPrinter.setOnEventListener(mPrintEventListener);
                            // PrintModel takes bitmaps in order through the shared index field,
                            // one per JPG task; three JPG entries use bitmap[0], bitmap[1] and
                            // bitmap[2].
                            for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                                LogUtil.si(getClass(),"Organizing the " + (i + 1) + " print data");
                                PrintModel(AIDLPrintTaskManager.getTask(i), bitmap);
                            }
                            // Clearing the static task list and resetting index after layout lets
                            // the next page start with no tasks and with bitmap[0].
                            AIDLPrintTaskManager.clearTask();
                            index = 0;
                            LogUtil.si(getClass(),"-------onStart()------");
                            // onStart is sent only after layout has finished without an exception,
                            // and before print is called.
                            printerListener.onStart();
                            LogUtil.si(getClass(),"-------Organization feedline------");
                            /*在输出打印之前，先向缓存中加走纸的命令*/
                            feedline = "\n\n\n";
                            for (int j = 0; j < feedlineNum; j++) {
                                feedline += "\n";
                            }
                            mPosPrinter.addTextToCurCache(feedline);
                            LogUtil.si(getClass(),"-------Print()------");
                            // Completion and errors are reported afterwards through
                            // mPrintEventListener, which ends the job's no-feed period.
                            mPosPrinter.print();
                        }
                    } else {
                        // The JSON and bitmaps go to PrintJsonFactory, which queues them with the
                        // current printParams; PrintService then prints and reports to
                        // printer_callback directly.
                        PrintJsonFactory jsonFactory = new PrintJsonFactory(json, bitmap);
                        jsonFactory.AddToPrintService(printParams);
                        PrintService.getInstance().print(printer_callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Key-press feed is restored here because no printer event will follow a page
                    // that failed to parse.
                    setPrintStepEnable(true);
                    printerListener.onError(PRINTER_ERROR_OTHER, "Print data error");
                }
            }
        }).start();
    }

    /**
     * Print a page (contains json resolution and bitmap array) without the bottom feed lines
     *
     *打印单页(包含json解析的和bitmap数组)，不追加尾部走纸
     */
    @JavascriptInterface
    public void printNoFeed(final String json, final Bitmap[] bitmap, final OnPrinterListener listener) {
        // Same flow as print, except that no trailing newlines are appended, so feedlineNum has no
        // effect on this method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalTransData.getInstance().vData.printStr = json;
                ServiceManager.getInstence().verifyPrint(GlobalTransData.getInstance().vData.toPString());
                setPrintStepEnable(false);
                printer_callback = listener;
                try {
                    if (GlobalTransData.getInstance().getSpecialFont()) {
                        // One job at a time, as in print.
                        synchronized (AIDLPrintTaskManager.class) {
                            printJson = new JSONObject(json);
                            LogUtil.si(getClass(),"-------Gets the print cell data------");
                            JSONArray spos = printJson.getJSONArray("spos");
                            for (int i = 0; i < spos.length(); i++) {
                                LogUtil.si(getClass(),"Get the " + (i + 1) + " JSON data");
                                AIDLPrintModel task = new AIDLPrintModel((JSONObject) spos.opt(i),i);
                                AIDLPrintTaskManager.addTask(task);
                            }
                            LogUtil.si(getClass(),"-------Start printing data------");
                            mPosPrinter.cleanCache();
                            mPosPrinter.setOnEventListener(mPrintEventListener);
                            for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                                LogUtil.si(getClass(),"Organizing the " + (i + 1) + " print data");
                                PrintModel(AIDLPrintTaskManager.getTask(i), bitmap);
                            }
                            AIDLPrintTaskManager.clearTask();
                            index = 0;
                            LogUtil.si(getClass(),"-------onStart()------");
                            printerListener.onStart();
                            LogUtil.si(getClass(),"-------Print()------");
                            mPosPrinter.print();
                        }
                    } else {
                        PrintJsonFactory jsonFactory = new PrintJsonFactory(json, bitmap);
                        jsonFactory.AddToPrintService(printParams);
                        PrintService.getInstance().print(printer_callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setPrintStepEnable(true);
                    printerListener.onError(PRINTER_ERROR_OTHER, "Print data error");
                }
            }
        }).start();
    }


    /**
     * End of each print task
     *
     *每次打印任务的尾部
     */
    @JavascriptInterface
    public void printBottomFeedLine(int num) {
        // Only stored. print reads it when it builds the trailing feed, while printNoFeed and
        // beginPrint ignore it; a zero or negative value adds no extra lines beyond the fixed
        // three.
        feedlineNum = num;
    }

    /**
     * Organization of print contents
     *
     *组织打印内容
     */
    @JavascriptInterface
    public void PrintModel(AIDLPrintModel model, Bitmap[] bitmaps) {
        // The Parameters object from the printer is edited, and each branch writes it back with
        // setParameters before adding its content. Font and alignment therefore apply from this
        // item on, and they carry over to later items that do not change them.
        PosPrinter.Parameters mParameters = mPosPrinter.getParameters();
        PosPrintStateInfo mPosPrintStateInfo = new PosPrintStateInfo();
        switch (model.getContentType()) {
            case PrintJsonBean.CONTENTTYPE_TXT:

                LogUtil.si(getClass(),"-------Add text print data------");
                LogUtil.si(getClass(),"-------Set font size:"+model.getSize());
                mParameters.setFontSize(model.getSize());
                // Text height reported to DataVerify is the font size times 4/3 in integer
                // arithmetic; size 24 counts 32 and size 20 counts 26.
                DataVerify.getInstance().verifyPrint(model.getSize() * 4 / 3);
                LogUtil.si(getClass(),"-------Add text print data1------");
                LogUtil.si(getClass(),"bold = "+model.getBold());
                LogUtil.si(getClass(),"italics= "+model.getItalic());
                // Font effect codes combine the two styles: bold alone gives 1, italic alone gives
                // 2, both give 3, and neither gives 0.
                if (model.getBold() && model.getItalic()) {
                    LogUtil.si(getClass(),"Bold italic ");
                    mParameters.setFontEffet(3);
                } else if (model.getBold() && !model.getItalic()) {
                    LogUtil.si(getClass(),"bold");
                    mParameters.setFontEffet(1);
                } else if (model.getItalic() && !model.getBold()) {
                    LogUtil.si(getClass(),"italic");
                    mParameters.setFontEffet(2);
                } else {
                    LogUtil.si(getClass(),"normal");
                    mParameters.setFontEffet(0);
                }

                // Alignment codes are 0 left, 1 center and 2 right; an unrecognised text position
                // prints left.
                switch (model.getPosition()) {
                    case PrintJsonBean.LEFT:
                        mParameters.setPrintAlign(0);
                        mPosPrinter.setParameters(mParameters);
                        mPosPrinter.addTextToCurCache(model.getContent());
                        LogUtil.si(getClass(),"left");
                        break;
                    case PrintJsonBean.CENTER:
                        mParameters.setPrintAlign(1);
                        mPosPrinter.setParameters(mParameters);
                        mPosPrinter.addTextToCurCache(model.getContent());
                        LogUtil.si(getClass(),"center");
                        break;
                    case PrintJsonBean.RIGHT:
                        mParameters.setPrintAlign(2);
                        mPosPrinter.setParameters(mParameters);
                        mPosPrinter.addTextToCurCache(model.getContent());
                        LogUtil.si(getClass(),"right");
                        break;
                    default:
                        mParameters.setPrintAlign(0);
                        mPosPrinter.setParameters(mParameters);
                        mPosPrinter.addTextToCurCache(model.getContent());
                        LogUtil.si(getClass(),"left");
                        break;
                }
                LogUtil.si(getClass(),"Add data success");
                // Text returns here after its own success log, so the shared log line at the end
                // of the method runs only for the image types.
                return;
            case PrintJsonBean.CONTENTTYPE_JPG:
                LogUtil.si(getClass(),"-------Add JPG image data------");
                // A JPG entry is used only if a bitmap remains at the shared index. A null array,
                // too few bitmaps or a null slot skips the entry without using up an index.
                if (bitmaps != null && index < bitmaps.length && bitmaps[index] != null) {
                    // index is post-incremented, so the saved file name uses the next value: the
                    // first bitmap (index 0) is saved as jpg1.bmp.
                    Bitmap bmp = getFixedBitmap(bitmaps[index++]);
                    int width = bmp.getWidth();
                    // The height counted for DataVerify comes from the fitted bitmap scaled by
                    // 4/3; a fitted height of 96 counts 128.
                    DataVerify.getInstance().verifyPrint(bmp.getHeight()*4/3);
                    new SaveBitmap();
                    SaveBitmap.saveBmp(bmp, "jpg" + index + ".bmp");
                    // The path given to addBmpToCurCache is built from external storage with the
                    // same jpg<n>.bmp name that was passed to saveBmp.
                    jpg_url = Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/jpg" + index +".bmp";
                    LogUtil.si(getClass(),"path:" + jpg_url + " width is:" + width);
                    // Only widths divisible by 8 are queued. getFixedBitmap has already rounded a
                    // positive width to a multiple of 8, so fitted images pass. Unlike text, an
                    // unrecognised position queues nothing.
                    if ((width % 8) == 0) {
                        switch (model.getPosition()) {
                            case PrintJsonBean.LEFT:
                                mParameters.setPrintAlign(0);
                                mPosPrinter.setParameters(mParameters);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case PrintJsonBean.CENTER:
                                mParameters.setPrintAlign(1);
                                mPosPrinter.setParameters(mParameters);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case PrintJsonBean.RIGHT:
                                mParameters.setPrintAlign(2);
                                mPosPrinter.setParameters(mParameters);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            // The content is a bitmap file path passed straight to addBmpToCurCache. Size is
            // treated as the width and must be a multiple of 8, and the DataVerify height is the
            // model height times 4/3.
            case PrintJsonBean.CONTENTTYPE_YWM:
                LogUtil.si(getClass(),"-------Add one-dimensional image data------");
                LogUtil.si(getClass(),"path:" + model.getContent() + " width is:" + model.getSize());
                DataVerify.getInstance().verifyPrint(model.getHeight()*4/3);
                if ((model.getSize() % 8) == 0) {
                    switch (model.getPosition()) {
                        case PrintJsonBean.LEFT:
                            mParameters.setPrintAlign(0);
                            mPosPrinter.setParameters(mParameters);
                            mPosPrinter.addBmpToCurCache(model.getContent());
                            break;
                        case PrintJsonBean.CENTER:
                            mParameters.setPrintAlign(1);
                            mPosPrinter.setParameters(mParameters);
                            mPosPrinter.addBmpToCurCache(model.getContent());
                            break;
                        case PrintJsonBean.RIGHT:
                            mParameters.setPrintAlign(2);
                            mPosPrinter.setParameters(mParameters);
                            mPosPrinter.addBmpToCurCache(model.getContent());
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Same as the branch above, except the DataVerify height is taken from size rather
            // than height; size 240 counts 320.
            case PrintJsonBean.CONTENTTYPE_EWM:
                LogUtil.si(getClass(),"-------Add two-dimensional image data------");
                LogUtil.si(getClass(),"path:" + model.getContent() + " width is:" + model.getSize());
                DataVerify.getInstance().verifyPrint(model.getSize()*4/3);
                if ((model.getSize() % 8) == 0) {
                    switch (model.getPosition()) {
                        case PrintJsonBean.LEFT:
                            mParameters.setPrintAlign(0);
                            mPosPrinter.setParameters(mParameters);
                            mPosPrinter.addBmpToCurCache(model.getContent());
                            break;
                        case PrintJsonBean.CENTER:
                            mParameters.setPrintAlign(1);
                            mPosPrinter.setParameters(mParameters);
                            mPosPrinter.addBmpToCurCache(model.getContent());
                            break;
                        case PrintJsonBean.RIGHT:
                            mParameters.setPrintAlign(2);
                            mPosPrinter.setParameters(mParameters);
                            mPosPrinter.addBmpToCurCache(model.getContent());
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
        // Content types other than these four fall through the switch and add nothing to the
        // cache.
        LogUtil.si(getClass(),"Add data success");
    }

    /**
     * FIT image dimensions
     *
     * 适配图片尺寸
     *
     */
    @JavascriptInterface
    public Bitmap getFixedBitmap(Bitmap bitmap) {
        LogUtil.si(getClass(),"getFixedBitmap");
        int padding;
        int fix;
        int width = bitmap.getWidth(); //定义宽高
        int height = bitmap.getHeight();
        LogUtil.si(getClass(),"The original width = "+width +" The original height = "+height);
        // Width is clamped to GlobalDef.ScreenSize while height is kept, so a wide image is
        // squeezed horizontally rather than scaled in proportion.
        if (width > GlobalDef.ScreenSize) {
            width = GlobalDef.ScreenSize;
        }

        // The same amount is removed from or added to both width and height: 203x100 becomes
        // 200x97, and 6x6 becomes 8x8. A width already divisible by 8 is left as it is.
        if ((width % 8) != 0) {//当宽度不能被整除８时，需要缩放可整除８
            if( width > 8 ){
                fix = width % 8;
                LogUtil.si(getClass(),"The width is greater than 8 to scale fix = "+fix);
                width = width - fix;
                height = height - fix;
            }else {
                LogUtil.se(getClass(),"The image width is less than 8，please confirm whether the picture is abnormal");
                padding = 8 - (width % 8) ;
                LogUtil.si(getClass(),"Width less than 8 expands fix = "+padding);
                width = width + padding;
                height = height + padding;
            }
        }
        LogUtil.si(getClass(),"width = " + width);
        LogUtil.si(getClass(),"height = " + height);
        // Scales with filtering to the computed size; when no change was needed, the size
        // requested is the original one.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Set the font size
     *
     * 设置字体大小
     *
     */
    @JavascriptInterface
    public void setFontSize(int size) {
        // Writes to the PosPrinter whatever the special-font flag is, so printParams, used by the
        // PrintService path, is not changed.
        PosPrinter.Parameters mParameters = mPosPrinter.getParameters();
        mParameters.setFontSize(size);
        mPosPrinter.setParameters(mParameters);
    }

    /**
     *  Set the print font
     *
     *  设置打印字体
     *
     *  参数为字体文件名（需要有后缀名），如"simsun.ttc"，会拼接到/system/fonts/下面。
     */
    @JavascriptInterface
    public void setPrintFont(String url) {
        // When the print library exists and the name refers to the simsun or songti font, the
        // special-font path is switched off and PrintService is used. Any other name selects the
        // special-font path with that system font.
        if ((ServiceManager.getInstence().isPrintLibExist() && (url == "simsun.ttc" || url.contains("simsun") || url.contains("songti")))) {
            //非特殊字体要求情况下 设置打印字体无效
            GlobalTransData.getInstance().setSpecialFont(false);
        } else {
            // Names that resolve outside /system/fonts/, such as ones with ../ segments, are
            // refused before the flag is touched, so a rejected name leaves the current mode in
            // place.
            if (!isInsideFolder("/system/fonts/", url)) {
                LogUtil.se(getClass(), "Invalid font name: " + url);
                return;
            }
            PosPrinter.Parameters mParameters = mPosPrinter.getParameters();
            mParameters.setFontName("/system/fonts/" + url);
            mPosPrinter.setParameters(mParameters);
            GlobalTransData.getInstance().setSpecialFont(true);
        }

    }

    /**
     * Set the print font
     *
     *  设置打印字体
     *
     * @param url         设置打印字体的名字, 如"simsun.ttc", 字体文件必须放到assets目录下。
     */
    @JavascriptInterface
    public void setPrintFontByAsserts(String url) throws IOException {
        // Same selection rule as setPrintFont, and the same names switch back to the PrintService
        // path.
        if ((ServiceManager.getInstence().isPrintLibExist() && (url == "simsun.ttc" || url.contains("simsun") || url.contains("songti")))) {
            //非特殊字体要求情况下 设置打印字体无效
            GlobalTransData.getInstance().setSpecialFont(false);
        } else {
            // copyFileToSD gets the name both as source and as target file name within fontDir.
            // The printer font is then set to fontDir plus that name.
            String fontDir = Environment.getExternalStorageDirectory().getPath() + "/fonts/";
            // Checked before copying, so a name that resolves outside fontDir is refused before
            // anything is written.
            if (!isInsideFolder(fontDir, url)) {
                LogUtil.se(getClass(), "Invalid font name: " + url);
                return;
            }
            FileOperate.copyFileToSD(androidContext, url, fontDir, url);
            PosPrinter.Parameters mParameters = mPosPrinter.getParameters();

            mParameters.setFontName(fontDir + url);
            mPosPrinter.setParameters(mParameters);
            GlobalTransData.getInstance().setSpecialFont(true);
        }
    }

    /**
     * Set the gray value for the print
     *
     *  设置打印的灰度值
     * @param value 灰度值
     */
    @JavascriptInterface
    public void setPrintGray(int value) {
        // Routes to whichever path is active. The value is not kept in printParams, so it is not
        // carried over when the mode changes later.
        if(GlobalTransData.getInstance().getSpecialFont()){
            PosPrinter.Parameters mParameters = mPosPrinter.getParameters();
            mParameters.setPrintGray(value);
            mPosPrinter.setParameters(mParameters);
        }else {
            PrintService.getInstance().setPrintGray(value);
        }


    }

    /**
     * Set the print line spacing
     *
     *  设置打印行间距
     */
    @JavascriptInterface
    public void setLineSpace(int space) {
        // In the PrintService path the spacing is kept in printParams, and addText adds it to each
        // line's counted height.
        if(GlobalTransData.getInstance().getSpecialFont()){
            PosPrinter.Parameters mParameters = mPosPrinter.getParameters();
            mParameters.setLineSpace(space);
            mPosPrinter.setParameters(mParameters);
        }else {
            printParams.setLinespace(space);
        }
    }

    /**
     * Set the parameters of the print
     *
     *  设置打印的相关参数
     */
    @JavascriptInterface
    public void setParameters(PosPrinter.Parameters Parameters) {
        // In special-font mode the object is applied to the printer as given. Otherwise only font
        // size, boldness, alignment and line space are translated into printParams.
        if(GlobalTransData.getInstance().getSpecialFont()){
            mPosPrinter.setParameters(Parameters);
        }else {
            // Font size picks a band: 24 and up gives format 2, 18 to 23 gives 1, and below 18
            // gives 0. Effect 1 or 3 adds 10 for bold, so size 20 bold gives 11; italic alone
            // (effect 2) is dropped.
            if(Parameters.getFontSize() >= 24){
                if(Parameters.getFontEffet() == 3
                    || Parameters.getFontEffet() == 1){
                    /*进行字体加粗显示*/
                    printParams.setFormat(12);
                }else {
                    printParams.setFormat(2);
                }
            }else if(Parameters.getFontSize() >= 18){
                if(Parameters.getFontEffet() == 3
                        || Parameters.getFontEffet() == 1){
                    /*进行字体加粗显示*/
                    printParams.setFormat(11);
                }else {
                    printParams.setFormat(1);
                }
            }else {
                if(Parameters.getFontEffet() == 3
                        || Parameters.getFontEffet() == 1){
                    /*进行字体加粗显示*/
                    printParams.setFormat(10);
                }else {
                    printParams.setFormat(0);
                }
            }
            // Alignment 0 to 2 is copied; any other value keeps the alignment already in
            // printParams.
            switch(Parameters.getPrintAlign()){
                case 0:
                    printParams.setAlign(0);
                    break;
                case 1:
                    printParams.setAlign(1);
                    break;
                case 2:
                    printParams.setAlign(2);
                    break;
                default:
                    break;
            }
            printParams.setLinespace(Parameters.getLineSpace());
        }


    }

    /**
     *  Get the printing parameters
     *
     * 获取打印参数
     * */

    @JavascriptInterface
    public PosPrinter.Parameters getParameters() {
        PosPrinter.Parameters parame;
        if(GlobalTransData.getInstance().getSpecialFont()){
            // Both branches start from the printer's own parameters, and the PrintService branch
            // then overlays values taken from printParams.
            parame = mPosPrinter.getParameters();
        }else {
            parame = mPosPrinter.getParameters();
            // Each format maps back to one size: 2 or 12 reads as 24, 1 or 11 as 18, 0 or 10 as
            // 12, with the 1x codes read as bold. Unknown formats read as 18, normal. This
            // reverses setParameters only to its bands, so size 20 set there reads back as 18.
            switch (printParams.getFormat()){
                case 12:
                    parame.setFontSize(24);
                    parame.setFontEffet(1);
                    break;
                case 2:
                    parame.setFontSize(24);
                    parame.setFontEffet(0);
                    break;
                case 11:
                    parame.setFontSize(18);
                    parame.setFontEffet(1);
                    break;
                case 1:
                    parame.setFontSize(18);
                    parame.setFontEffet(0);
                    break;
                case 10:
                    parame.setFontSize(12);
                    parame.setFontEffet(1);
                    break;
                case 0:
                    parame.setFontSize(12);
                    parame.setFontEffet(0);
                    break;
                default:
                    parame.setFontSize(18);
                    parame.setFontEffet(0);
                    break;
            }

            // An alignment code outside 0 to 2 reads back as left.
            switch (printParams.getAlign()){
                case 2:
                    parame.setPrintAlign(2);
                    break;
                case 1:
                    parame.setPrintAlign(1);
                    break;
                case 0:
                    parame.setPrintAlign(0);
                    break;
                default:
                    parame.setPrintAlign(0);
                    break;
            }
            parame.setLineSpace(printParams.getLinespace());
        }
        return parame;
    }

    /**
     * Cleaning print buffer
     * 清空打印缓存
     */
    @JavascriptInterface
    public void cleanCache() {
        // Only the special-font branch resets the shared print string; the PrintService branch
        // leaves vData.printStr as it was.
        if(GlobalTransData.getInstance().getSpecialFont()){
            mPosPrinter.cleanCache();
            GlobalTransData.getInstance().vData.printStr ="";
        }else {
            PrintService.getInstance().cleanCache();
        }

    }

    /**
     *  Add text print content to the cache
     *  添加文字打印内容到缓冲区
     * @param txt 字符串的内容
     */
    @JavascriptInterface
    public void addText(String txt) {
        // Text is appended both to the printer cache and to the shared print string that
        // beginPrint verifies. The font size times 4/3 is then counted, so size 24 counts 32.
        if(GlobalTransData.getInstance().getSpecialFont()){
            mPosPrinter.addTextToCurCache(txt);
            GlobalTransData.getInstance().vData.printStr += txt;
            // Any exception while reading parameters is logged and swallowed, so the text stays
            // queued even if its height is not counted.
            try {
                PosPrinter.Parameters par = getParameters();
                int height = par.getFontSize();
                DataVerify.getInstance().verifyPrint(height*4/3);
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }else {
            PrintService.getInstance().addTextToCurCache(txt,printParams);
            // The counted height is the format band plus line space: 32 for formats 2 and 12, 24
            // for 1, 11 and unknown formats, and 16 for 0 and 10. Format 11 with line space 10
            // counts 34.
            switch (printParams.getFormat()){
                case 12:
                case 2:
                    DataVerify.getInstance().verifyPrint(32 + printParams.getLinespace());
                    break;
                case 11:
                case 1:
                    DataVerify.getInstance().verifyPrint(24 + printParams.getLinespace());
                    break;
                case 10:
                case 0:
                    DataVerify.getInstance().verifyPrint(16 + printParams.getLinespace());
                    break;
                default:
                    DataVerify.getInstance().verifyPrint(24 + printParams.getLinespace());
                    break;
            }
        }


    }

    /**
     * Adding image print content to the cache
     *
     * 添加图像打印内容到缓冲区
     */
    @JavascriptInterface
    public void addBitMap(String bmpFilePath){
        if(GlobalTransData.getInstance().getSpecialFont()){
            // Images count their raw pixel height here, with no 4/3 factor.
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
            // is neither queued nor counted, in either mode.
            Bitmap bitmap = BitmapFactory.decodeFile(bmpFilePath);
            if (bitmap != null) {
                mPosPrinter.addBmpToCurCache(bmpFilePath);
                // The file path, not the image, is appended to the shared print string.
                GlobalTransData.getInstance().vData.printStr += bmpFilePath;
                DataVerify.getInstance().verifyPrint(bitmap.getHeight());
            }
        }else {
            Bitmap bitmap = BitmapFactory.decodeFile(bmpFilePath);
            if (bitmap != null) {
                DataVerify.getInstance().verifyPrint(bitmap.getHeight());
                // Here the decoded bitmap itself is passed along with printParams, and nothing is
                // appended to vData.printStr.
                PrintService.getInstance().addBmpToCurCache(bitmap,printParams);
            }
        }


    }

    /**
     * Printing cache data
     *
     *打印缓冲区数据
     */
    @JavascriptInterface
    public void beginPrint(OnPrinterListener listener) {
        // Verifies the print string built up by addText and addBitMap. Unlike print, it runs on
        // the calling thread and does not switch key-press feed off.
        ServiceManager.getInstence().verifyPrint(GlobalTransData.getInstance().vData.toPString());
        printer_callback = listener;
        // The event listener is attached on every call, so events reach printerListener even when
        // no JSON page was printed earlier.
        if(GlobalTransData.getInstance().getSpecialFont()){
            printerListener.onStart();
            mPosPrinter.setOnEventListener(mPrintEventListener);
            mPosPrinter.print();
        }else {
            PrintService.getInstance().print(printer_callback);
        }
    }

    /**
     *  Print a single printed content
     *
     *  打印内容
     */
    @JavascriptInterface
    public void printText(String content) {
        // Calls the printer directly, with no mode check, no print string update and no DataVerify
        // count.
        mPosPrinter.printText(content);
    }

    /**
     *  Set the number of lines of paper
     *
     *  设置走纸的行数
     */
    @JavascriptInterface
    public void PrintStep(int stepLen) {
        // The library's return value is discarded here; PrintStepI returns the same call's result.
        mPosPrinter.setPrintCtrlFeed(stepLen);
    }

    /**
     *  Set the number of lines of paper
     *
     * 设置走纸的行数
     */
    @JavascriptInterface
    public int PrintStepI(int nLen) {
        return mPosPrinter.setPrintCtrlFeed(nLen);
    }

    /**
     * Set the number of lines of paper
     *
     *  设置走纸的行数
     */
    @JavascriptInterface
    public int PrintStepByBlackTag(int nLen, int nBlackTag) {
       // The extra arguments are passed through to the matching setPrintCtrlFeed overload
       // unchanged, and its result is returned.
       return mPosPrinter.setPrintCtrlFeed(nLen, nBlackTag);
    }

    /**
     * Set the number of lines of paper
     *
     *
     * 设置走纸的行数
     */
    @JavascriptInterface
    public int PrintStepByBlackTagMax(int nLen, int nBlackTag, int nMaxValueTag) {
        return mPosPrinter.setPrintCtrlFeed(nLen, nBlackTag, nMaxValueTag);
    }

    /**
     * Check whether the paper is available
     *
     * 检测是否有纸张
     */
    @JavascriptInterface
    public boolean queryIfHavePaper() {
        // Printer 0 is queried whatever selectPosPrinter chose; any mHavePaper value above zero
        // counts as paper present.
        PosPrinterInfo info = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, info);//内置打印机id为０
        if (info != null && info.mHavePaper > 0) {
            return true;
        }
        return false;
    }

    /**
     * Refresh the callback function.
     *
     * 刷新打印回调函数
     */
    @JavascriptInterface
    public void refreshCallBack(OnPrinterListener listener) {
        // Only swaps the listener, so the rest of a running job reports to the new one; nothing is
        // started.
        this.printer_callback = listener;
    }

    /**
     * Printing synchronizer
     *
     *打印同步器
     */
    private interface PrinterListener {

        /**
         * Called when printing starts
         *
         *  开始打印时回调
         */
        void onStart();

        /**
         * Called when the print task is finished
         *
         *  打印任务完成时回调
         */
        void onFinish();

        /**
         * Callback when an exception occurs during printing
         *
         *  当打印过程中有异常时回调
         */
        public void onError(int code, String msg);
    }

    /**
     * Create a listener
     *  创建一个监听器
     */
    private PrinterListener printerListener = new PrinterListener() {
        // Each callback is dropped without error when no caller listener is set.
        @Override
        public void onStart() {
            if (printer_callback != null) {
                LogUtil.si(getClass(),"printerListener.onStart");
                printer_callback.onStart();
            }
        }

        @Override
        public void onFinish() {
            if (printer_callback != null) {
                LogUtil.si(getClass(),"printerListener.onFinish");
                printer_callback.onFinish();
            }
        }

        @Override
        public void onError(int code, String msg) {
            if (printer_callback != null) {
                LogUtil.si(getClass(), "printerListener.onError:" + code + ":" + msg);
                printer_callback.onError(code, msg);
            }
        }
    };

    /**
     * 收到com.pos.action.RECONNECT_POS_SERVICE广播时重新打开打印机
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        // Only mPosPrinter is replaced, and any printer chosen by selectPosPrinter gives way to
        // printer 0. printerNum and mPrinterInfo keep their values, and the event listener is
        // attached again by the next print, printNoFeed or beginPrint call.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 底层服务出现异常，重新初始化打印机实例
            LogUtil.se(getClass(),"The underlying service has an exception，reinitializes the printer instance");
            if (PosPrinter.getNumberOfPrinters() > 0) {
                PosPrinterInfo info = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, info); // 默认获取内置打印机信息
                if (info != null && info.mPixelX != 0xFFFFF) {
                    LogUtil.si(getClass(),"Get the printer X axis pixel point length " + info.mPixelX);
                }
                mPosPrinter = PosPrinter.open(0);
            }
        }
    };

    /**
     * Codes handed to the caller's onError. The battery message uses -40006 inline.
     */
    public static final int PRINTER_ERROR_NO_PAPER = -40002;
    public static final int PRINTER_ERROR_OVER_HEAT = -40003;
    public static final int PRINTER_ERROR_OTHER = -40005;

    private PosPrinter mPosPrinter = null; // 打印机接口对象
    private int printerNum = 0; // 打印机个数
    /**
     * Shared by all PrintModel calls of one page. It is reset to 0 only after a JSON page has been
     * laid out in the special-font path.
     */
    private int index =0;//打印json时当前使用的位图下标
    /*针对数据结尾的处理*/
    private int feedlineNum = 0;
    /**
     * Last page parsed by print or printNoFeed; assigned only while the task-manager lock is held.
     */
    private JSONObject printJson = null;
    private String feedline = "";
    /**
     * Polls printer state on demand. isBusy stores the raw state in mStatus, and getErrorCode and
     * getErrorMsg only read it, so isBusy must run first for them to be current.
     */
    private class PrintStatus {
        private PosPrintStateInfo statInfo = null;
        private int mStatus = 0;


        /**
         *  Determine that the state machine is not busy
         *
         *  判断状态机是否不忙
         *
         * @return 返回真:忙 假:不忙
         */
        public boolean isBusy() {
            boolean isBusy = true;
            statInfo = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(statInfo); // 从库底层获取状态，然后赋值给mStatus
            mStatus = statInfo.mState;
            // States 0 and 1 count as idle; any other state counts as busy and is logged with its
            // description.
            if (mStatus != 1 && mStatus != 0) {
                isBusy = true;
                LogUtil.si(getClass(),"The printer is busy! mStatus = " + mStatus + " details = " + getPrinterErrorDetail(mStatus));
            } else {
                isBusy = false;
            }
            return isBusy;
        }

        /**
         *  Get the error code currently displayed on the printer
         *
         *  获取当前打印机显示的错误代码
         *
         * @return 错误代码
         */
        public int getErrorCode() {
            return mStatus;
        }

        /**
         *  Get the error details currently displayed on the printer
         *
         *  获取当前打印机显示的错误详情
         *
         *  @return 错误信息
         */
        public String getErrorMsg() {
            return getPrinterErrorDetail(mStatus);
        }

        /**
         *  Returns the description of the error
         *
         *  返回错误的描述
         *
         * @param errorNo 错误代码
         * @return 描述错误的说明
         */
        public String getPrinterErrorDetail(int errorNo) {
            String errordisc;
            // States without a case of their own, including the idle 0 and 1, map to the generic
            // message.
            switch (errorNo) {
                case 2:
                    errordisc = "It's typesetting";
                    break;
                case 3:
                    errordisc = "Printing";
                    break;
                case 4:
                    errordisc = "Printer needs paper";
                    break;
                case 5: // 温度过高状态 ；
                    errordisc = "Printer overheat";
                    break;
                default:
                    errordisc = "An unknown error";
                    break;
            }
            return errordisc;
        }
    }

    /**
     * Turns library events into caller error codes and restores key-press feed when a job ends.
     * Both JSON print methods and beginPrint attach it before printing.
     */
    PosPrinter.EventListener mPrintEventListener = new PosPrinter.EventListener() {
        @Override
        public void onError(PosPrinter printer, int error, int data) {
            LogUtil.si(getClass(),"Print onError to return status = " + error + " extra = " + data);
            // The onError error value and the onInfo state are numbered differently: here 1 is
            // overheat and 2 no paper, while in onInfo 5 is overheat and 4 no paper. For error 4,
            // the data value selects the cause.
            switch (error) {
                case 2: /*无纸状态*/
                    printerListener.onError(PRINTER_ERROR_NO_PAPER, "Printer needs paper");
                    break;
                case 1:/*过热状态*/
                    printerListener.onError(PRINTER_ERROR_OVER_HEAT, "Printer overheat");
                    break;
                case 4:
                    if (data == 8) {/*无电池情况*/
                        printerListener.onError(-40006, "The battery doesn't exist");
                    } else if (data == 1) {/*过热情况*/
                        printerListener.onError(PRINTER_ERROR_OVER_HEAT, "Printer overheat");
                    } else if (data == 2) {/*无纸情况*/
                        printerListener.onError(PRINTER_ERROR_NO_PAPER, "Printer needs paper");
                    } else {
                        printerListener.onError(PRINTER_ERROR_OTHER, "Other errors");
                    }
                    break;
                case 6:
                case 8:
                    printerListener.onError(-40006, "The battery doesn't exist");
                    break;
                default:
                    printerListener.onError(PRINTER_ERROR_OTHER, "Other errors");
                    break;
            }
            LogUtil.si(getClass(),"finishBroadcast---");
            LogUtil.si(getClass(),"unregister");
            // Key-press feed is restored after every error, whatever its code.
            setPrintStepEnable(true);

        }

        @Override
        public void onInfo(PosPrinter printer, int info, int data) {/*进行状态的回调*/
            // The info and data arguments are only logged; the outcome comes from a fresh state
            // query.
            PosPrintStateInfo mPosPrintStateInfo = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(mPosPrintStateInfo);
            int stateInfo = mPosPrintStateInfo.mState;
            LogUtil.si(getClass(),"Print onInfo to return status = " + stateInfo + " what = " + info + " extra = " + data);

            // Only state 1 reports finish. State 8 reports the battery error without changing
            // key-press feed, and states with no case, such as 2 or 3 while printing, are ignored.
            switch (stateInfo) {
                case 1: // 打印完成;
                    printerListener.onFinish();
                    setPrintStepEnable(true);
                    break;
                case 8:
                    printerListener.onError(-40006, "The battery doesn't exist");
                    break;
                case 4: // 缺纸状态。
                    printerListener.onError(PRINTER_ERROR_NO_PAPER, "Printer needs paper");
                    setPrintStepEnable(true);
                    break;
                case 5: // 过热保护。
                    printerListener.onError(PRINTER_ERROR_OVER_HEAT, "Printer overheat");
                    setPrintStepEnable(true);
                    break;
                case 6:
                    printerListener.onError(PRINTER_ERROR_OTHER, "Other errors");
                    setPrintStepEnable(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCursorChanged(PosPrinter posPrinter, int oldPosition, int newPosition, int oldLine, int newLine) {

        }
    };

    /**
     * 判断文件名拼接到目录后是否仍位于该目录下
     */
    private static boolean isInsideFolder(String folder, String name) {
        // Canonical paths resolve .. segments and symbolic links, so a name like a/../../x
        // resolves outside the folder and is refused. Requiring a separator after the base also
        // refuses the folder itself and siblings sharing its prefix, such as /system/fonts2/x. A
        // null name or an IOException returns false.
        if (name == null) {
            return false;
        }
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /***
     * 设置是否按键走纸
     *
     */
    private void setPrintStepEnable(boolean stepByKeyStroke) {
        // 1 allows paper feed by key press and 0 blocks it. Jobs set 0 when they start, and the
        // end or error handling sets 1 again; mPosPrinter must already be open.
        PosPrinter.Parameters param = mPosPrinter.getParameters();
        if (stepByKeyStroke) {
            param.setPrintStepByKeyStroke(1);
        } else {
            param.setPrintStepByKeyStroke(0);
        }
        mPosPrinter.setParameters(param);
    }
}
