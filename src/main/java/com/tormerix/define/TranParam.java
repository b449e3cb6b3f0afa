/*
 * Holds only the Context passed to its constructor.
 */
package com.tormerix.define;

import android.content.Context;

public class TranParam {
	private Context context;

	public TranParam(Context context) {
		this.context = context;
	}
}
