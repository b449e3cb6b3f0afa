package com.pos.sdk.utils;

import java.util.Arrays;

/** Stand-in for the terminal SDK's BER-TLV reader: walks the objects of a buffer one by one. */
public class PosTlv {
	private final byte[] buf;
	private int tag;
	private int valOff;
	private int valLen;
	private int next = -1;

	public PosTlv(byte[] buf) {
		this.buf = buf == null ? new byte[0] : buf;
		parse(0);
	}

	private void parse(int p) {
		next = -1;
		if (p >= buf.length) {
			return;
		}
		int t = buf[p++] & 0xFF;
		if ((t & 0x1F) == 0x1F) {
			do {
				if (p >= buf.length) {
					return;
				}
				t = (t << 8) | (buf[p] & 0xFF);
			} while ((buf[p++] & 0x80) != 0);
		}
		if (p >= buf.length) {
			return;
		}
		int l = buf[p++] & 0xFF;
		if (l > 0x80) {
			int n = l & 0x7F;
			l = 0;
			for (int i = 0; i < n; i++) {
				if (p >= buf.length) {
					return;
				}
				l = (l << 8) | (buf[p++] & 0xFF);
			}
		}
		if (p + l > buf.length) {
			return;
		}
		tag = t;
		valOff = p;
		valLen = l;
		next = p + l;
	}

	public boolean isValidObject() {
		return next >= 0;
	}

	public int getTag() {
		return tag;
	}

	public byte[] getData() {
		return Arrays.copyOfRange(buf, valOff, valOff + valLen);
	}

	public void nextObject() {
		if (next >= 0) {
			parse(next);
		}
	}
}
