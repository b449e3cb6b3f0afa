/*
 * Plain holder of the transaction in progress: the amount as a string, the type, whether EC is
 * supported, the card number read, the caller's settings and the card media. Each is set through a
 * setter, and all but media can be read back.
 */
package com.tormerix.define;

import android.content.Context;

/** The transaction in progress. */
public class CurrTranParam {
	private Context context;
	private String amt;
	private int type;
	private boolean bSupportEc;
	private String cardNumber;
	private InputPBOCInitData cardDevice;
	private int media;

	/**
	 * Only the context is required; every other field starts as null, 0 or false until its setter
	 * runs.
	 */
	public CurrTranParam(Context context) {
		this.context = context;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isbSupportEc() {
		return bSupportEc;
	}

	public void setbSupportEc(boolean bSupportEc) {
		this.bSupportEc = bSupportEc;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public InputPBOCInitData getCardDevice() {
		return cardDevice;
	}

	public void setCardDevice(InputPBOCInitData cardDevice) {
		this.cardDevice = cardDevice;
	}

	public void setMedia(int media) {
		this.media = media;
	}
}
