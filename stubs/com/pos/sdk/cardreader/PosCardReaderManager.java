/*
 * Keeps one lazily made manager, ignores the Context, and returns the same four readers each call.
 */
package com.pos.sdk.cardreader;

import android.content.Context;

/** Stand-in for the terminal's card reader service: hands out one reader of each kind. */
public class PosCardReaderManager {
	private static PosCardReaderManager instance;
	private final PosMagCardReader mag = new PosMagCardReader();
	private final PosIccCardReader icc = new PosIccCardReader();
	private final PosPiccCardReader picc = new PosPiccCardReader();
	private final PosMifareCardReader mifare = new PosMifareCardReader();

	public static synchronized PosCardReaderManager getDefault(Context context) {
		if (instance == null) {
			instance = new PosCardReaderManager();
		}
		return instance;
	}

	public PosMagCardReader getMagCardReader() {
		return mag;
	}

	public PosIccCardReader getIccCardReader() {
		return icc;
	}

	public PosPiccCardReader getPiccCardReader() {
		return picc;
	}

	public PosMifareCardReader getMifareCardReader() {
		return mifare;
	}
}
