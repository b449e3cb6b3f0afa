package com.pos.sdk.cardreader;

import com.pos.sdk.SimCard;

/** Stand-in for the Mifare reader: the card in the field is the SimCard of kind "m1". */
public class PosMifareCardReader {
	private boolean opened;

	public int open() {
		opened = true;
		return 0;
	}

	public int close() {
		opened = false;
		return 0;
	}

	public int detect() {
		return opened && SimCard.kind().equals("m1") ? 0 : -1;
	}
}
