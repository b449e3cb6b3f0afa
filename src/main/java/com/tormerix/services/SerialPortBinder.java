/*
 * Drives one serial tty device for JavaScript callers. open() picks the device node by Android SDK
 * level and opens it; init() sets either USB mode or the baud rate, data bits, parity and stop
 * bits; then sendData() and readData() move bytes. The single mTtyDevice field is the shared state
 * and is assigned only in open(), so open must come before every other call. Each public method
 * rethrows any failure, checked or not, as the same exception object through rethrow().
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

public class SerialPortBinder extends BaseService{

    /**
     * Null until open() runs. close, init, readData and sendData all call isOpened on it.
     */
    private TtyDevice mTtyDevice;
	/**
	 * open() chooses the node by SDK level: below API 22 (LOLLIPOP_MR1) it uses TTY_DEV, and from
	 * 22 on it uses TTY_DEV_P2000L.
	 */
	private static final String TTY_DEV = "/dev/ttyGS1";
	private static final String TTY_DEV_P2000L = "/dev/ttyGS0";
	/**
	 * Size of the buffer handed to each ttyRead, so one readData call returns at most this many
	 * bytes.
	 */
	private static final int READ_BUF_LENGTH = 1024;
	/* 串口相关api接口*/

	public SerialPortBinder(Context context){
        androidContext = context;
        LogUtil.se(this.getClass(),"android sdk version " + Build.VERSION.SDK_INT);
    }

	//关闭串口
	@JavascriptInterface
	public boolean close(){
       // Closing a port that is not open is an error, and so is a non-zero ttyClose result. true
       // is returned only on success.
       try {
           LogUtil.si(this.getClass(),"close");
           if (!mTtyDevice.isOpened()){
               LogUtil.si(this.getClass(),"not opened");
               throw new Exception("Unopened serial port");
           }

           int result = mTtyDevice.ttyClose();
           if (result != 0){
               LogUtil.si(this.getClass(),"init error: "+ result);
               throw new Exception("Serial port closure failed");
           }
           return true;
       } catch (Throwable e) {
           throw rethrow(e);
       }
	}

	//初始化串口
	@JavascriptInterface
	public boolean init(int baudrate,byte databit,byte parity,byte stopbit,boolean bUsb){
        // With bUsb set, the line settings are ignored and ttyUsbInit(true) is used. Otherwise
        // ttyInit gets baudrate, databit, stopbit, parity in that order, which differs from this
        // method's parameter order.
        try {
            LogUtil.si(this.getClass(),"init");
            if(!mTtyDevice.isOpened()){
                LogUtil.si(this.getClass(),"init error, not opened");
                throw new Exception("Init failed,Unopened serial port");
            }
            if(bUsb) {
                int result = mTtyDevice.ttyUsbInit(true);
                if (result != 0) {
                    LogUtil.si(this.getClass(), "open2 error: " + result);
                    throw new Exception("ttyUsbInit failed " + result);
                }
            }else {
                int result = mTtyDevice.ttyInit(baudrate, databit, stopbit, parity);
                if (result != 0) {
                    LogUtil.si(this.getClass(), "init error: " + result);
                    throw new Exception("ttyInit failed " + result);
                }
            }
            return true;
        } catch (Throwable e) {
            throw rethrow(e);
        }
	}

	//打开串口
	@JavascriptInterface
	public boolean open() {
        try {
            // A device that is already open is closed first, so a second open replaces the handle
            // rather than leaving the old one open.
            if (mTtyDevice != null && mTtyDevice.isOpened()) {
                close();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                LogUtil.se(this.getClass(), "/dev/ttyGS1 port");
                mTtyDevice = new TtyDevice(TTY_DEV);
            } else {
                LogUtil.se(this.getClass(), "/dev/ttyGS10 port");
                mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
            }

            // This fixed value is passed to ttyOpen as its flags, and any negative result counts
            // as failure.
            final int flags = 17410;

            int result = mTtyDevice.ttyOpen(flags);
            if (result < 0){
                LogUtil.si(this.getClass(),"open1 error: "+ result);
                throw new Exception("ttyOpen failed "+result);
            }
            return true;
        } catch (Throwable e) {
            throw rethrow(e);
        }
	}

	//读取串口数据
	@JavascriptInterface
	public byte[] readData(int timeout){
        try {
            LogUtil.si(this.getClass(),"readData ");
            // The timeout is in milliseconds and is measured against System.currentTimeMillis.
            validateMinNumber(timeout, "timeout", 0);
            if(!mTtyDevice.isOpened()){
                LogUtil.si(this.getClass(),"readData error, not opened");
                throw new Exception("readData error,Unopened serial port");
            }
            byte[] revBuf = null;
            int readCount = 0;
            byte[] readBuf = new byte[READ_BUF_LENGTH];
            long beginTime = System.currentTimeMillis();
            LogUtil.si(this.getClass(), "timeout:" + timeout);
            // keep polling until data arrives, the read fails with -1 or the timeout expires
            do{
                // The timeout is checked before each read. Because isTimeout adds 20 ms, a timeout
                // of 0 still allows reads for about 20 ms, and 1000 allows just over 1020 ms.
                if(isTimeout(beginTime, timeout)){
                    throw new Exception("A serial port timeout");
                }
                // A result of 0 polls again at once. A positive count copies just those bytes into
                // revBuf and leaves the loop.
                readCount = mTtyDevice.ttyRead(readBuf);
                LogUtil.si(this.getClass(), "readRet:" + readCount);
                if(readCount > 0){
                    LogUtil.si(this.getClass(),"read ok:"+ readCount);
                    revBuf = new byte[readCount];
                    System.arraycopy(readBuf, 0, revBuf, 0, readCount);
                    break;
                }
            }while (readCount != -1);

            // A negative count here can only come from the -1 exit and is reported as an
            // exception. Otherwise revBuf holds the bytes that were read.
            if(readCount < 0){
                throw new Exception("ttyReadBlock error "+ readCount);
            }
            return revBuf;
        } catch (Throwable e) {
            throw rethrow(e);
        }
	}

	//发送串口数据
	@JavascriptInterface
	public boolean sendData(byte[] bytes){
        try {
            LogUtil.si(this.getClass(),"sendData");
            validateNull(bytes, "data");
            if(!mTtyDevice.isOpened()){
                LogUtil.si(this.getClass(),"readData error, not opened");
                throw new Exception("readData error,Unopened serial port");
            }
            if(mTtyDevice.isOpened() && bytes != null){
                int sendCount = mTtyDevice.ttyWrite(bytes);
                // A short write, where ttyWrite reports fewer bytes than were given, is treated as
                // a failure.
                if (sendCount != bytes.length){
                    LogUtil.si(this.getClass(),"sendData error:"+ sendCount);
                    throw new Exception("The serial port sends the data exception "+ sendCount);
                }else {
                    LogUtil.si(this.getClass(),"sendData:"+ BCDHelper.bcdToString(bytes, 0, bytes.length));
                    return true;
                }
            }else{
                LogUtil.si(this.getClass(),"not opened or data null");
                throw new Exception("The serial port sends the data exception not opened or data null");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
	}

	//判断超时
    private boolean isTimeout(long beginTime, int timeout){
		LogUtil.si(this.getClass(), "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
        // A negative timeout never expires.
        if (timeout < 0)
            return false;
        else
            return (System.currentTimeMillis() - beginTime) > (20 + timeout);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler take T as RuntimeException at each call site, so a
        // checked exception passes through unwrapped. Callers write throw rethrow(e) so their own
        // code still ends in a throw.
        throw (T) thrown;
    }

}
