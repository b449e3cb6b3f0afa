package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/** Result of an APDU exchange. */
public interface OnApduCmdListener {
	void onSuccess(PosByteArray status, byte[] rep);

	void onError();
}
