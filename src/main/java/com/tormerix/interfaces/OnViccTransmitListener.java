package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/** Result of an ISO15693 exchange. */
public interface OnViccTransmitListener {
	void onSuccess(PosByteArray rep);

	void onError();
}
