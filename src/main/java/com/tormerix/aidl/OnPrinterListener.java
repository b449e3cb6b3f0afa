/*
 * Print job callbacks: start, finish, or an error code with its message.
 */
package com.tormerix.aidl;

/**
 * 打印结果回调
 */
public interface OnPrinterListener {
    void onStart();

    void onFinish();

    void onError(int errorCode, String msg);
}
