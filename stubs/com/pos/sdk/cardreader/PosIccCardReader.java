package com.pos.sdk.cardreader;

import com.pos.sdk.SimCard;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/** Stand-in for the contact IC card reader: the inserted card is the SimCard of kind "icc". */
public class PosIccCardReader {
	private boolean opened;

	protected String kind() {
		return "icc";
	}

	public int open() {
		opened = true;
		return 0;
	}

	public int close() {
		opened = false;
		return 0;
	}

	public int detect() {
		return opened && SimCard.kind().equals(kind()) ? 0 : -1;
	}

	/** The card's answer goes to resp (data) and sw (status word); -1 when there is no card. */
	public int transmitApdu(byte[] cmd, PosByteArray resp, PosByteArray sw) {
		byte[] r = detect() == 0 ? SimCard.apdu(cmd) : null;
		if (r == null) {
			return -1;
		}
		resp.buffer = Arrays.copyOf(r, r.length - 2);
		resp.len = r.length - 2;
		sw.buffer = Arrays.copyOfRange(r, r.length - 2, r.length);
		sw.len = 2;
		return 0;
	}
}
