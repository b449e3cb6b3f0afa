/*
 * A read-only view over the caller's Intent. Each getter reads one extra by key and gives a
 * default when the key is missing, so absent settings mean amount 0, a 60-second timeout, QPBOC on
 * and every other flag off.
 */
package com.tormerix.define;

import android.content.Intent;

/** The caller's settings of a PBOC transaction, read from the extras of its Intent. */
public class InputPBOCInitData {
	private Intent intent;

	/**
	 * The intent must not be null, since every getter reads it directly.
	 */
	public InputPBOCInitData(Intent intent) {
		this.intent = intent;
	}

	/** Amount in cents. */
	public long getAmount() {
		// The amount must be put as a long: an int extra under "amount", such as 1000, reads as
		// the default 0.
		return intent.getLongExtra("amount", 0);
	}

	/** Card search timeout in seconds. */
	public int getTimeout() {
		return intent.getIntExtra("timeout", 60);
	}

	public boolean isQPBOCSupport() {
		return intent.getBooleanExtra("isQPBOCSupport", true);
	}

	public boolean isEMV_LOAD_SPEC() {
		return intent.getBooleanExtra("isEMV_LOAD_SPEC", false);
	}

	public boolean isEMV_LOAD_UNSPEC() {
		return intent.getBooleanExtra("isEMV_LOAD_UNSPEC", false);
	}

	public boolean isECSupport() {
		return intent.getBooleanExtra("isECSupport", false);
	}

	public boolean isMagCardUsed() {
		return intent.getBooleanExtra("isMagCardUsed", false);
	}

	public boolean isICCardUsed() {
		return intent.getBooleanExtra("isICCardUsed", false);
	}

	public boolean isRFCardUsed() {
		return intent.getBooleanExtra("isRFCardUsed", false);
	}

	public boolean isM1CardUsed() {
		return intent.getBooleanExtra("isM1CardUsed", false);
	}
}
