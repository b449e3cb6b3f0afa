/*
 * Passes one barcode scan result from a broadcast to an OnBarcodeCallBack, then unregisters
 * itself, so each registration handles a single broadcast.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

public class BarcodeBroadcastReceiver extends BroadcastReceiver {
    private OnBarcodeCallBack barcode_callback = null;
    private Context mContext;
    private BarcodeBroadcastReceiver receiver = null;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack barcode_callback,Context mContext) {
        this.barcode_callback = barcode_callback;
        this.mContext = mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.si(getClass(), "Enter the BarcodeBroadcastReceiver");
        LogUtil.si(getClass(), "Receive broadcast BarcodeResultAction");
        String s = intent.getStringExtra("code");
        LogUtil.si(getClass(), s);
        // The receiver unregisters on its first broadcast, so it must be registered again for
        // another scan.
        mContext.unregisterReceiver(this);
        try {
            // A missing or empty "code" extra is reported as onFinish instead of as a result.
            if (s == null || s.equals("")){
                LogUtil.si(getClass(), "onFinish");
                barcode_callback.onFinish();
            } else{
                LogUtil.si(getClass(), "The callback results are given to the upper class");
                barcode_callback.onScanResult(s);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }
}
