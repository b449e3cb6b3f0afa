package com.tormerix.define;

import com.pos.sdk.utils.PosByteArray;

/** An APDU exchange's outcome: the status word and the response data. */
public class ApduResult {
	private PosByteArray status;
	private PosByteArray rep;

	public ApduResult(PosByteArray status, PosByteArray rep) {
		this.status = status;
		this.rep = rep;
	}

	public PosByteArray getRep() {
		return rep;
	}
}
