// Stand-in for the terminal SDK's PosByteArray: an out-parameter buffer the device calls fill.
package com.pos.sdk.utils;

public class PosByteArray {
	public byte[] buffer;
	public int len;

	public PosByteArray() {
	}
}
