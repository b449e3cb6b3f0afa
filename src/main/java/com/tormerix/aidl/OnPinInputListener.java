package com.tormerix.aidl;

import android.os.RemoteException;

/**
 * PIN entry callbacks of the pinpad.
 */
public interface OnPinInputListener {

    /** A key was pressed: len digits entered so far. */
    void onInput(int len, int key) throws RemoteException;

    /** PIN entry finished: the PIN block (null with noPin when no PIN was entered). */
    void onConfirm(byte[] pinBlock, boolean noPin) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    /** The keyboard is shown with these key values. */
    void onPinpadShow(byte[] keys) throws RemoteException;
}
