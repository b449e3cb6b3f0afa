/*
 * Callback with a single no-argument success notice and no failure method.
 */
package com.tormerix.interfaces;

public interface OnInitListener {
	void onSucc();
}
