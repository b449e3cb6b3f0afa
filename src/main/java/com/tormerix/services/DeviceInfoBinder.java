package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.utils.BCDHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device information; the SP clock is kept as an offset from the system time.
 */
public class DeviceInfoBinder extends BaseService {
    private long spTimeOffset = 0;

    public DeviceInfoBinder(Context context) {
        this.androidContext = context;
    }

    /** SP time as 6 BCD bytes yyMMddHHmmss. */
    @JavascriptInterface
    public byte[] getSpTime() {
        String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis() + spTimeOffset));
        return BCDHelper.stringToBcd(time, time.length());
    }

    /** Sets the SP time from BCD bytes yyMMddHHmm[ss]. */
    @JavascriptInterface
    public void setSpTime(byte[] bcdTime) {
        String time = BCDHelper.bcdToString(bcdTime, 0, Math.min(bcdTime.length, 6));
        while (time.length() < 12) {
            time += "0";
        }
        try {
            spTimeOffset = new SimpleDateFormat("yyMMddHHmmss").parse(time).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid SP time " + time);
        }
    }
}
