package com.pos.sdk.cardreader;

/** Stand-in for the contactless reader: the card in the field is the SimCard of kind "picc". */
public class PosPiccCardReader extends PosIccCardReader {
	@Override
	protected String kind() {
		return "picc";
	}

	public int removeCard() {
		return 0;
	}
}
