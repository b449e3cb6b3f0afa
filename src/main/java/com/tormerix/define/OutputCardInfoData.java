package com.tormerix.define;

import android.content.Intent;

import com.tormerix.utils.GlobalTransData;

/** The card number read by the transaction, put into the extras of the Intent it wraps. */
public class OutputCardInfoData {
	private Intent intent;

	public OutputCardInfoData(Intent intent) {
		this.intent = intent;
		intent.putExtra("cardNo", GlobalTransData.getInstance().mCurrTran.getCardNumber());
	}

	public Intent getIntent() {
		return intent;
	}
}
