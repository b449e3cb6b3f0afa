/*
 * Runs the printer on a single shared instance. Content is queued through the addTextToCurCache
 * and addBmpToCurCache overloads. print() then starts a feeder thread that takes line blocks from
 * PrintStack and sends each one as a raw command, while PrintEventListener counts the device
 * replies to decide when to report finish or error to the OnPrinterListener. The counters and
 * flags below are shared by the feeder thread, a watchdog thread and the reply callbacks.
 * cleanCache must run before each job because it resets that state, empties PrintStack and
 * registers the listener again after setPrintGray removes it. printText and printBmp do not use
 * the queue and send their data at once in 960-byte packets.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;

public class PrintService {
    private static PrintService instance = null;
    private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
    private PrintEventListener printEventListener = new PrintEventListener();
    private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
    volatile int position = 0;
    /**
     * Set by the error paths in PrintEventListener to stop the feeder loop in print(), and cleared
     * again by cleanCache.
     */
    volatile boolean exit = false;
    private PrintPrepareService service = null;
    private PrintParams printParams = null;
    private OnPrinterListener listener = null;
    private int printCursor = 0;
    /**
     * Set once the last block has been sent; a reply count that matches printTime only ends the
     * job when this is true.
     */
    volatile boolean printFinish = false;
    /**
     * Allows one terminal callback per job. Every path that calls onFinish or onError checks or
     * sets this flag, so whichever of the reply handler, the error handler or the watchdog gets
     * there first reports, and the others stay silent until cleanCache resets it.
     */
    volatile boolean ifcallback = false;
    /**
     * Number of blocks the feeder thread in print() has sent; it is compared with callbacktime to
     * recognise the reply to the last block.
     */
    volatile int printTime = 0;
    /**
     * Number of replies longer than one byte that onTransmitRawCmdRet has received.
     */
    volatile int callbacktime = 0;
    private PrintService() {
        service = new PrintPrepareService();
        // Default parameters for the overloads that take no PrintParams, used until setPrintParams
        // replaces them.
        printParams = new PrintParams(DataCollecter.FONT_24x24,DataCollecter.LEFT,10);
    }

    /**
     * Creates the instance lazily on the first call and returns the same one after that.
     */
    public static PrintService getInstance(){
        if(instance == null){
            instance = new PrintService();
        }
        return instance;
    }

    public void cleanCache() {
        service.clean();
        PrintStack.getInstance().clear();
        printTime = 0;
        callbacktime = 0;
        exit = false;
        printFinish =false;
        ifcallback = false;
        // The listener is registered again here because setPrintGray unregisters it; without this
        // step, replies to the job's blocks would not be counted.
        mPosAccessoryManager.registerListener(printEventListener);
    }

    public void setPrintGray(int level) {
        byte parma[]= new byte[4];
        parma[0] = 0x41;
        parma[1] = 0x02;
        // level is split into a high byte and a low byte, so 300 gives 1 and 44; values above
        // 65535 do not fit in the two bytes.
        parma[2] = (byte) (level/256);
        parma[3] = (byte) (level%256);
        // The listener is removed before this command is sent, so its reply is not counted;
        // cleanCache must register it again before the next print job.
        mPosAccessoryManager.unregisterListener(printEventListener);
        mPosAccessoryManager.transmitRawCmd(true, PrintCmd.getCmdGray((byte)0x31,parma),null);
    }

    public void setPrintParams(PrintParams printParams) {
        this.printParams = printParams;
    }

    public void addTextToCurCache(String text) {
        service.addText(text, printParams.DeepClone());
    }

    public void addBmpToCurCache(Bitmap bmp){
        service.addBitmap(bmp,printParams.DeepClone());
    }

    /**
     * These overloads use per-item parameters instead of the defaults, and like the others they
     * pass the result of DeepClone rather than the caller's object.
     */
    public void addTextToCurCache(String text,PrintParams singlePrintParams) {
        service.addText(text, singlePrintParams.DeepClone());
    }

    public void addBmpToCurCache(Bitmap bmp, PrintParams singlePrintParams){
        service.addBitmap(bmp,singlePrintParams.DeepClone());
    }

    public void print(OnPrinterListener listener){
        this.listener = listener;
        this.listener.onStart();
        // onStart is reported and doWork runs on the caller's thread before the feeder thread
        // starts.
        service.doWork();
        new Thread(new Runnable() {
            @Override
            public void run() {
                printCursor = 0;
                // Polls PrintStack without sleeping; status 0 means not enough lines are ready
                // yet, so the loop simply asks again. It ends after the last block or when an
                // error callback sets exit.
                while (!exit) {
                    // 状态 1：中间数据块，2：最后一块数据，其余：等待
                    PrintStatusBean printStatusBean = PrintStack.getInstance().getPrintData();
                    if (printStatusBean.getStatus() == 1) {
                        // printTime is counted before the send so the reply handler can compare
                        // its reply count against it.
                        printTime++;
                        mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, printStatusBean.getData()), null);
                    } else if (printStatusBean.getStatus() == 2) {
                        // A last block with null data sends nothing and ends the loop without
                        // starting the watchdog.
                        if (printStatusBean.getData() != null) {
                            printTime++;
                            // printFinish is set before the watchdog starts and before the final
                            // send, so the reply to this block can already trigger onFinish.
                            printFinish = true;
                            // Watchdog that wakes every 100 ms. If the reply count matches
                            // printTime, or a finish or error was reported, it stops. If no reply
                            // arrived during an interval, the job is reported finished anyway.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // 回调次数不再增加时视为打印结束
                                    int lasttime = callbacktime;
                                    while (true){
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Locking printEventListener uses the same monitor as its
                                        // synchronized callbacks, so the reply count cannot change
                                        // in the middle of this check.
                                        synchronized (printEventListener) {
                                            if(callbacktime == printTime || ifcallback){
                                                break;
                                            }else{
                                                if(callbacktime == lasttime){
                                                    ifcallback = true;
                                                    PrintService.this.listener.onFinish();
                                                    break;
                                                }else{
                                                    lasttime = callbacktime;
                                                }
                                            }
                                        }
                                    }
                                }
                            }).start();



                            mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, printStatusBean.getData()), null);
                        }
                        // After the last block the feeder thread ends; a new print() call starts a
                        // new one.
                        break;
                    }

                }
            }
        }).start();

    }

    /**
     * Converts the content with DataCollecter and sends it straight away, without going through
     * PrintStack or calling OnPrinterListener.
     */
    public void printText(String printContent, PrintParams singlePrintParams){
        byte[] printBmpData = DataCollecter.getTextPrintData(printContent, singlePrintParams);
        printRowData(printBmpData);
    }
    public void printBmp(Bitmap bmp, PrintParams singlePrintParams){
        byte[] printBmpData = DataCollecter.getBmpPrintData(bmp, singlePrintParams);
        printRowData(printBmpData);
    }
    // 按每包 960 字节分包发送
    private void printRowData(byte[] printBmpData) {
        // eachLen is the number of packets. For example, 2000 bytes gives 2000/960+1 = 3 packets
        // of 960, 960 and 80 bytes.
        int eachLen = printBmpData.length/960+1;
        for (int i = 0;i < eachLen;i++) {
            byte[] printData;
            if (i == eachLen - 1) {
                printData = new byte[(printBmpData.length - (eachLen - 1) * 960)];
            } else {
                printData = new byte[960];
            }
            // Packet i starts at offset i*960 in the source, and only the last packet can be
            // shorter than 960 bytes.
            System.arraycopy(printBmpData, i * 960, printData, 0, printData.length);
            mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, printData), null);
        }
    }

    /**
     * Its reply and error callbacks are synchronized on this listener object, which is the same
     * monitor the watchdog in print() locks.
     */
    public class PrintEventListener implements PosAccessoryManager.EventListener{

        @Override
        public synchronized void onError(PosAccessoryManager mPosAccessoryManager, int last_cmd, int last_status) {
            LogUtil.si(this.getClass(),"onError " + last_cmd + " " + last_status);
            // Stops the feeder loop and reports the error, once per job like the replies below.
            exit = true;
            if(!ifcallback) {
                ifcallback = true;
                // Code -40005 is also used in onTransmitRawCmdRet when a reply has a status pair
                // it does not recognise.
                listener.onError(-40005,"Other errors");
            }
        }

        @Override
        public void onInfo(PosAccessoryManager mPosAccessoryManager, int last_cmd, int last_ret) {
            LogUtil.si(this.getClass(),"onInfo " + last_cmd + " " + last_ret);
        }

        @Override
        public synchronized void onTransmitRawCmdRet(PosAccessoryManager mPosAccessoryManager, byte[] ret) {
            // Replies of one byte or less are ignored and are not counted.
            if(ret.length>1) {
                callbacktime++;
                // Zero at both index 5 and index 6 is the only success case; every other pair ends
                // the job with an error.
                if (ret[5] == 0x00 && ret[6] == 0x00) {
                    // Finish is reported on the reply whose count equals printTime, and only after
                    // the last block has been sent; with three blocks, for example, the third
                    // successful reply calls onFinish.
                    if(callbacktime == printTime){
                        if((printFinish == true)) {
                            if(!ifcallback) {
                                ifcallback = true;
                                listener.onFinish();
                            }
                        }
                    }
                } else if (ret[5] == (byte)0xFD && ret[6] == (byte)0xA7){    //打印缺纸
                    if(!ifcallback) {
                        LogUtil.si(this.getClass(),"Paper deficiency");
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40002,"Printer needs paper");
                    }
                }else if (ret[5] == (byte)0xFD && ret[6] == (byte)0xA6){     //打印过热
                    if(!ifcallback) {
                        LogUtil.si(this.getClass(),"overheating");
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40003,"The printer is overheating");
                    }
                } else{
                    if(!ifcallback) {
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40005,"Other errors");
                    }
                }
            }
        }
    }
}
