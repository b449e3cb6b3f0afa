/*
 * Writes the merchant name, merchant id and terminal id into the private term_param
 * SharedPreferences under three fixed keys. Each setter opens and commits its own edit, and commit
 * writes synchronously, so the value is stored by the time the setter returns. No getters are
 * offered.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

/** Merchant and terminal settings, kept in the "term_param" preferences. */
public class TermParam {
	private static final String MERCHANT_NAME = "merchant_name";
	private static final String MERCHANT_ID = "merchant_id";
	private static final String TERMINAL_ID = "terminal_id";
	private final SharedPreferences prefs;

	public TermParam(Context context) {
		prefs = context.getSharedPreferences("term_param", Context.MODE_PRIVATE);
	}

	public void setMerchantName(String name) {
		prefs.edit().putString(MERCHANT_NAME, name).commit();
	}

	public void setMerchantId(String id) {
		prefs.edit().putString(MERCHANT_ID, id).commit();
	}

	public void setTermId(String id) {
		prefs.edit().putString(TERMINAL_ID, id).commit();
	}
}
