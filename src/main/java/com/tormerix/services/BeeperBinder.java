/*
 * Exposes the device beeper to a WebView through a JavascriptInterface method. On construction it
 * also stores the value of getSpVersion() in GlobalTransData.spVersion.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService {
    private PosAccessoryManager mPosAccessoryManager;
    public BeeperBinder(Context context) {
        LogUtil.si(this.getClass(), "Get BeeperBinder");
        this.androidContext = context;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
        GlobalTransData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
        LogUtil.si(this.getClass(), "spVersion = " + GlobalTransData.getInstance().spVersion);
    }


    /**
     * 蜂鸣器
     *
     * @param time      蜂鸣时间
     * @param frequency 蜂鸣频率
     * @param bVolume   音量（不支持）
     */
    @JavascriptInterface
    public void beep(int time, int frequency, int bVolume) throws Exception {
        LogUtil.si(this.getClass(), "beep");
        // Each argument is checked by BaseService's validateMinNumber against a minimum of 0
        // before the beeper is driven.
        validateMinNumber(time, "time", 0x00);
        validateMinNumber(frequency, "frequency", 0x00);
        validateMinNumber(bVolume, "voice", 0x00);
        // bVolume is validated but not passed on; only frequency and time reach setBeep, in that
        // order.
        mPosAccessoryManager.setBeep(true, frequency, time);
    }


}
