/*
 * Receives one PIN-entry result broadcast and maps it onto the OnPinInputListener callback,
 * unregistering itself on the first delivery.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;

public class PinpadBroadcastReceiver extends BroadcastReceiver{

	private OnPinInputListener pinpad_callback = null;
	private Context mContext = null;
	
	public PinpadBroadcastReceiver(OnPinInputListener pinpadCallBack, Context context) {
		pinpad_callback = pinpadCallBack;
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.si(this.getClass(), "Enter the PinpadBroadcastReceiver");
		LogUtil.si(this.getClass(), "Receiving broadcast recvpinblock");
		// A missing resultCode defaults to -1 and is treated as a cancel. 0 means success, and any
		// other value goes to onError.
		int resultCode = intent.getIntExtra("resultCode", -1);
		LogUtil.si(this.getClass(), "resultCode = " + resultCode);
		// Unregistering before the callbacks run means this receiver handles exactly one result.
		mContext.unregisterReceiver(this);
		try {
			if (resultCode == 0) {
				LogUtil.si(this.getClass(), "onFinish");
				byte[] data = intent.getByteArrayExtra("resultData");
				// When a success carries no resultData, onConfirm gets null with the second flag
				// set to true.
				if (data != null) {
					LogUtil.si(this.getClass(), "Existing data data");
					pinpad_callback.onConfirm(data, false);
				} else {
					LogUtil.si(this.getClass(), "Directly to confirm");
					pinpad_callback.onConfirm(data, true);
				}
			} else if (resultCode == -1) {
				pinpad_callback.onCancel();
			} else {
				pinpad_callback.onError(resultCode);
			}
		}catch (RemoteException e){
			e.printStackTrace();
		}
	}

}
