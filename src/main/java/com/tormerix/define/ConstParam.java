package com.tormerix.define;

/** Constants of the card transactions. */
public class ConstParam {
	/** Card media of the transaction: contact IC card. */
	public static final int BUSI_ICC = 1;
	/** Card media of the transaction: contactless card. */
	public static final int BUSI_PICC = 2;
}
