/*
 * Receives each decoded code and the end of a scan; both methods may throw RemoteException.
 */
package com.tormerix.aidl;

import android.os.RemoteException;

/**
 * 扫码结果回调
 */
public interface OnBarcodeCallBack {
    void onScanResult(String code) throws RemoteException;

    void onFinish() throws RemoteException;
}
