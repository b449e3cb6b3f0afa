package com.tormerix.define;

import android.content.Intent;

/** A contactless card found by the search, put into the extras of the Intent it wraps. */
public class OutputRFCardPassInfo {
	private Intent intent;

	public OutputRFCardPassInfo(Intent intent) {
		this.intent = intent;
	}

	public void setRFCardType(int type) {
		intent.putExtra("rfCardType", type);
	}

	public void setSERIALNO(byte[] serialNo) {
		intent.putExtra("serialNo", serialNo);
	}

	public Intent getIntent() {
		return intent;
	}
}
