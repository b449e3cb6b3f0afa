package com.pos.sdk.card;

/** Stand-in for the terminal SDK's card information record. */
public class PosCardInfo {
	public int mCardType;
	public byte[] mSerialNum;
}
