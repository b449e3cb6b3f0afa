/*
 * Opens the SDK capture screen for a result and, when a non-empty code is decoded while the screen
 * is still open, posts it on the default EventBus as a ConfirmScanResult before handing it to the
 * superclass.
 */
package com.priberix.printassistant.activity;

import android.app.Activity;
import android.content.Intent;

import com.priberix.printassistant.busevent.ConfirmScanResult;
import com.priberix.printassistant.util.StringUtils;
import de.greenrobot.event.EventBus;

/**
 * 扫码界面: the SDK's capture screen, whose decoded code goes to MainActivity as event 4.
 */
public class MipcaActivityCapture extends com.tormerix.zxing.MipcaActivityCapture {

    public static void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MipcaActivityCapture.class), requestCode);
    }

    @Override
    protected void onResult(String code) {
        // An empty code or a screen already finishing posts nothing, but super.onResult still runs
        // in every case.
        if (!isFinishing() && !StringUtils.isEmpty(code)) {
            EventBus.getDefault().post(new ConfirmScanResult(code));
        }
        super.onResult(code);
    }
}
