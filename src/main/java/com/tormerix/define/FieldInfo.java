package com.tormerix.define;

/** One ISO 8583 field of the current message. */
public class FieldInfo {
	public boolean isSet = false;
	public byte[] content = null;
	public int contentLen = 0;
}
