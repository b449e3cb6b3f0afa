package com.pos.sdk.cardreader;

import com.pos.sdk.SimCard;

/** Stand-in for the magnetic stripe reader: a swiped card is the SimCard of kind "mag". */
public class PosMagCardReader {
	private boolean opened;

	public int open() {
		opened = true;
		return 0;
	}

	public int close() {
		opened = false;
		return 0;
	}

	/** 0 when an open reader has a card swiped. */
	public int detect() {
		return opened && SimCard.kind().equals("mag") ? 0 : -1;
	}

	public byte[] getTraceData(int track) {
		return SimCard.kind().equals("mag") ? SimCard.track(track) : null;
	}
}
