package com.tormerix.interfaces;

/** Result of an asynchronous card detection. */
public interface OnDetectListener {
	void onSuccess(int cardType);

	void onError(int code, String msg);
}
