package com.pos.sdk;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for the card held to the terminal's readers; the card, card reader and EMV core
 * stand-ins read it. System properties give it:
 * pos.card: its kind (icc, picc, mag, m1, psam, memory, sid, vicc; empty or unset = no card);
 * pos.card.track1..3: magnetic tracks (ASCII); a chip takes its PAN from track 2;
 * pos.card.aids: the chip's AIDs, comma-separated; pos.card.balance: EC balance in cents;
 * pos.card.certno: cardholder ID number on the chip (optional); pos.card.uid: serial number (hex).
 * The chip answers SELECT by AID, READ RECORD, GET DATA and GENERATE AC; 6A82 otherwise.
 */
public final class SimCard {
	private static String selected;
	private static int atc;

	public static String kind() {
		return System.getProperty("pos.card", "");
	}

	public static boolean chip() {
		String k = kind();
		return k.equals("icc") || k.equals("picc") || k.equals("psam");
	}

	public static byte[] track(int n) {
		String t = System.getProperty("pos.card.track" + n, "");
		return t.isEmpty() ? null : t.getBytes();
	}

	public static byte[] uid() {
		return bytes(System.getProperty("pos.card.uid", "00000000"));
	}

	/** The chip's answer to an APDU (data then SW1 SW2), or null when no chip is present. */
	public static synchronized byte[] apdu(byte[] c) {
		if (!chip() || c == null || c.length < 4) {
			return null;
		}
		int ins = c[1] & 0xFF;
		if (ins == 0xA4 && c[2] == 0x04 && c.length >= 5) {
			String aid = hex(Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + (c[4] & 0xFF))));
			for (String a : System.getProperty("pos.card.aids", "").split(",")) {
				if (!aid.isEmpty() && a.trim().toUpperCase().startsWith(aid)) {
					selected = a.trim().toUpperCase();
					atc = atc == 0 ? 1 : atc;
					return ok(tlv(0x6F, cat(tlv(0x84, bytes(selected)), tlv(0xA5, new byte[0]))));
				}
			}
		} else if (ins == 0xB2 && selected != null && c[2] == 1 && (c[3] & 0xFF) == 0x0C) {
			byte[] t2 = track(2);
			String eq = t2 == null ? "" : new String(t2).replace('=', 'D');
			String pan = eq.indexOf('D') < 0 ? eq : eq.substring(0, eq.indexOf('D'));
			byte[] rec = cat(tlv(0x57, bytes(pad(eq))), tlv(0x5A, bytes(pad(pan))));
			String cert = System.getProperty("pos.card.certno", "");
			if (!cert.isEmpty()) {
				rec = cat(rec, cat(tlv(0x9F61, cert.getBytes()), tlv(0x9F62, new byte[] { 0 })));
			}
			return ok(tlv(0x70, rec));
		} else if (ins == 0xCA) {
			int tag = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
			if (tag == 0x9F36) {
				return ok(tlv(tag, new byte[] { (byte) (atc >> 8), (byte) atc }));
			}
			if (tag == 0x9F79) {
				String bal = "000000000000" + System.getProperty("pos.card.balance", "0");
				return ok(tlv(tag, bytes(bal.substring(bal.length() - 12))));
			}
		} else if (ins == 0xAE && selected != null) {
			atc++;
			// the card grants the cryptogram asked for in P1 (ARQC, TC or AAC)
			byte[] a = { (byte) (atc >> 8), (byte) atc };
			byte[] data = Arrays.copyOfRange(c, Math.min(c.length, 5), c.length);
			byte[] ac = Arrays.copyOf(sha256(cat(cat(bytes(selected), a), data)), 8);
			return ok(tlv(0x77, cat(cat(tlv(0x9F27, new byte[] { (byte) (c[2] & 0xC0) }), tlv(0x9F36, a)),
					tlv(0x9F26, ac))));
		}
		return new byte[] { 0x6A, (byte) 0x82 };
	}

	private static byte[] ok(byte[] data) {
		return cat(data, new byte[] { (byte) 0x90, 0x00 });
	}

	private static String pad(String s) {
		return s.length() % 2 == 0 ? s : s + "F";
	}

	public static byte[] tlv(int tag, byte[] v) {
		byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		byte[] l = v.length < 0x80 ? new byte[] { (byte) v.length } : new byte[] { (byte) 0x81, (byte) v.length };
		return cat(cat(t, l), v);
	}

	public static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static byte[] sha256(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] r = new byte[hex.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}
}
