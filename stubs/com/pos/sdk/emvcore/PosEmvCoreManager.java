package com.pos.sdk.emvcore;

import com.pos.sdk.SimCard;
import com.pos.sdk.utils.PosTlv;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's EMV core. It searches for the SimCard (1 IC, 2 contactless, 4
 * magnetic), keeps the terminal's AIDs and CAPKs, and walks the card through application
 * selection, record reading, cardholder verification and GENERATE AC by APDUs, keeping the data
 * of the transaction as tags.
 */
public class PosEmvCoreManager {
	public interface EventListener {
		void onCardDetected(PosEmvCoreManager manager, int cardType);

		void onError(PosEmvCoreManager manager, int reason, int nextStep);

		void onInfo(PosEmvCoreManager manager, int status, int info);
	}

	private static PosEmvCoreManager instance;
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
	private final List<String> apps = new ArrayList<>();
	private final Map<String, byte[]> capks = new HashMap<>();
	private final Map<Integer, byte[]> data = new HashMap<>();
	private List<String> candidates = new ArrayList<>();
	private byte[] transAttr = { 0x36, 0x00, (byte) 0x80, 0x00 };
	private PosTermInfo termInfo = new PosTermInfo();
	private PosEmvParam termPara = new PosEmvParam();
	private byte[] scriptResult;
	private int certResult = -1;
	private int pinResult = -1;
	private boolean gmSupport;
	private volatile int generation;

	public static synchronized PosEmvCoreManager getDefault() {
		if (instance == null) {
			instance = new PosEmvCoreManager();
		}
		return instance;
	}

	public void registerListener(EventListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void unregisterListener(EventListener l) {
		listeners.remove(l);
	}

	/** Starts a new transaction: its data, candidates and verification results are cleared. */
	public int EmvEnvInit() {
		data.clear();
		candidates = new ArrayList<>();
		scriptResult = null;
		certResult = -1;
		pinResult = -1;
		return 0;
	}

	public byte[] EmvReadMagData(int track) {
		return SimCard.kind().equals("mag") ? SimCard.track(track) : null;
	}

	private static int present(int mode) {
		String k = SimCard.kind();
		return (mode & 1) != 0 && k.equals("icc") ? 1
				: (mode & 2) != 0 && k.equals("picc") ? 2 : (mode & 4) != 0 && k.equals("mag") ? 4 : 0;
	}

	/** Returns 0 and reports the card (or reason 1, timeout) to the listeners from another thread. */
	public int EmvDevDetect(final int mode, final int ms) {
		final int gen = ++generation;
		final long begin = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (gen == generation) {
					int code = present(mode);
					if (code != 0) {
						for (EventListener l : listeners) {
							l.onCardDetected(PosEmvCoreManager.this, code);
						}
						return;
					}
					if (ms > 0 && System.currentTimeMillis() - begin > ms) {
						for (EventListener l : listeners) {
							l.onError(PosEmvCoreManager.this, 1, 0);
						}
						return;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
		return 0;
	}

	/** One look: 1, 2 or 4 for a card, else 0. A picccard-mode with 'm' also finds an M1 card (2). */
	public int EmvDevDetectExt(int mode, int ms, String json) {
		String piccMode = "";
		try {
			piccMode = json.isEmpty() ? "" : new JSONObject(json).optString("picccard-mode");
		} catch (Exception e) {
			return -1;
		}
		if (piccMode.contains("m") && SimCard.kind().equals("m1")) {
			return 2;
		}
		return present(piccMode.isEmpty() ? mode : mode | 2);
	}

	public int EmvDevRelease() {
		generation++;
		return 0;
	}

	public byte[] QPbocGetTerminalTransAttr() {
		return transAttr.clone();
	}

	public int QPbocSetTerminalTransAttr(byte[] attr) {
		transAttr = attr.clone();
		return 0;
	}

	public PosTermInfo EmvGetTermInfo() {
		return termInfo;
	}

	public int EmvSetTermInfo(PosTermInfo info) {
		termInfo = info;
		return 0;
	}

	public PosEmvParam EmvGetTermPara() {
		return termPara;
	}

	public int EmvSetTermPara(PosEmvParam para) {
		termPara = para;
		return 0;
	}

	public byte[] EmvGetTlvData(int tag) {
		return data.get(tag);
	}

	/** Adds a terminal application: a TLV list holding its AID (9F06). */
	public int EmvAddApp(byte[] tlv, int len) {
		byte[] aid = find(Arrays.copyOf(tlv, len), 0x9F06);
		if (aid == null) {
			return -1;
		}
		if (!apps.contains(SimCard.hex(aid))) {
			apps.add(SimCard.hex(aid));
		}
		return 0;
	}

	/**
	 * Adds a CA public key: RID (9F06), index (9F22), modulus (DF02), exponent (DF04) and, when
	 * given, the SHA-1 check value (DF03) over RID, index, modulus and exponent.
	 */
	public int EmvAddCapk(byte[] tlv, int len) {
		byte[] b = Arrays.copyOf(tlv, len);
		byte[] rid = find(b, 0x9F06), index = find(b, 0x9F22), mod = find(b, 0xDF02), exp = find(b, 0xDF04);
		if (rid == null || index == null || mod == null || exp == null) {
			return -1;
		}
		byte[] check = find(b, 0xDF03);
		try {
			byte[] sha = MessageDigest.getInstance("SHA-1")
					.digest(SimCard.cat(SimCard.cat(rid, index), SimCard.cat(mod, exp)));
			if (check != null && !gmSupport && !Arrays.equals(check, sha)) {
				return -2;
			}
		} catch (Exception e) {
			return -1;
		}
		capks.put(SimCard.hex(rid) + SimCard.hex(index), b);
		return 0;
	}

	public int EmvDelAllTermSptApp() {
		apps.clear();
		return 0;
	}

	public int EmvDelAllCapk() {
		capks.clear();
		return 0;
	}

	/** The card's applications that the terminal supports (SELECT by each terminal AID). */
	public List<String> EmvGetAppList() {
		candidates = new ArrayList<>();
		for (String aid : apps) {
			byte[] df = select(SimCard.bytes(aid));
			if (df != null && !candidates.contains(SimCard.hex(df))) {
				candidates.add(SimCard.hex(df));
			}
		}
		return new ArrayList<>(candidates);
	}

	private byte[] select(byte[] aid) {
		byte[] r = ok(SimCard.cat(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length }, aid));
		return r == null ? null : find(r, 0x84);
	}

	public int EmvSelectApp(int index) {
		if (index < 0 || index >= candidates.size() || select(SimCard.bytes(candidates.get(index))) == null) {
			return -1;
		}
		data.put(0x4F, SimCard.bytes(candidates.get(index)));
		data.put(0x84, SimCard.bytes(candidates.get(index)));
		return 0;
	}

	/** Amount authorised (9F02, n12) in cents. */
	public void EmvSetAmount(long cents) {
		String s = "000000000000" + cents;
		data.put(0x9F02, SimCard.bytes(s.substring(s.length() - 12)));
	}

	/** Reads the application's record; the PAN (5A) must be there. */
	public int EmvReadAppData() {
		byte[] rec = ok(new byte[] { 0x00, (byte) 0xB2, 0x01, 0x0C, 0x00 });
		if (rec == null || find(rec, 0x5A) == null) {
			return -1;
		}
		for (int tag : new int[] { 0x57, 0x5A, 0x9F61, 0x9F62 }) {
			if (find(rec, tag) != null) {
				data.put(tag, find(rec, tag));
			}
		}
		Date now = new Date();
		data.put(0x9A, SimCard.bytes(new SimpleDateFormat("yyMMdd").format(now)));
		data.put(0x9F21, SimCard.bytes(new SimpleDateFormat("HHmmss").format(now)));
		data.put(0x9C, new byte[] { 0x00 });
		data.put(0x95, new byte[5]);
		data.put(0x9F66, transAttr.clone());
		data.put(0x9F37, Arrays.copyOf(SimCard.sha256(SimCard.cat(rec, SimCard.bytes(
				String.format("%016X", System.nanoTime())))), 4));
		return 0;
	}

	/** The next cardholder verification: 1 confirm the ID (9F61 on the card), 2 online PIN, 0 done, -1 failed. */
	public int EmvProcessCvm() {
		if (data.containsKey(0x9F61) && certResult != 0) {
			return certResult < 0 ? 1 : -1;
		}
		if (pinResult != 0) {
			return pinResult < 0 ? 2 : -1;
		}
		return 0;
	}

	public void EmvSetCertVerifyResult(int result) {
		certResult = result;
	}

	public void EmvSetOnlinePinResult(int result) {
		pinResult = result;
	}

	/** First GENERATE AC asking for an ARQC; returns the card's cryptogram type (0x80 ARQC), -1 on failure. */
	public int EmvGenerateAc1() {
		return generateAc(0x80);
	}

	private int generateAc(int type) {
		byte[] cdol = new byte[0];
		for (int tag : new int[] { 0x9F02, 0x9F37, 0x95, 0x9A, 0x9C }) {
			cdol = SimCard.cat(cdol, data.containsKey(tag) ? data.get(tag) : new byte[0]);
		}
		byte[] r = ok(SimCard.cat(new byte[] { (byte) 0x80, (byte) 0xAE, (byte) type, 0x00, (byte) cdol.length }, cdol));
		if (r == null || find(r, 0x9F27) == null) {
			return -1;
		}
		for (int tag : new int[] { 0x9F27, 0x9F36, 0x9F26 }) {
			data.put(tag, find(r, tag));
		}
		return data.get(0x9F27)[0] & 0xC0;
	}

	/**
	 * Completes an online transaction with the host's answer code (field 39) and its ICC data
	 * (field 55: 91, scripts 71/72). A contact card is asked for a TC when the host approved
	 * ("00"), else an AAC; a contactless one ends with the host's answer. 0 approved, 1 declined.
	 */
	public int EmvOnlineResult(String respCode, byte[] issuerData) {
		boolean approved = "00".equals(respCode);
		data.put(0x8A, (respCode == null ? "Z3" : respCode).getBytes());
		scriptResult = new byte[0];
		for (PosTlv t = new PosTlv(issuerData); t.isValidObject(); t.nextObject()) {
			if (t.getTag() == 0x91) {
				data.put(0x91, t.getData());
			} else if (t.getTag() == 0x71 || t.getTag() == 0x72) {
				byte[] id = find(t.getData(), 0x9F18);
				scriptResult = SimCard.cat(scriptResult, SimCard.cat(new byte[] { 0x20 }, id == null ? new byte[4] : id));
			}
		}
		if (!SimCard.kind().equals("icc")) {
			return approved ? 0 : 1;
		}
		int cid = generateAc(approved ? 0x40 : 0x00);
		return cid < 0 ? -1 : cid == 0x40 ? 0 : 1;
	}

	public byte[] EmvGetScriptResult() {
		return scriptResult;
	}

	/** The card's electronic cash balance (9F79) in cents, -1 when it cannot be read. */
	public int EmvReadEcBalance() {
		byte[] r = ok(new byte[] { (byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x79, 0x00 });
		byte[] v = r == null ? null : find(r, 0x9F79);
		return v == null ? -1 : Integer.parseInt(SimCard.hex(v));
	}

	/** JBIG compression is not done by this stand-in. */
	public int EmvCompressToJbg(String src, String dst) {
		return -1;
	}

	public void EmvSetGmSupport(boolean support) {
		gmSupport = support;
	}

	/** The card's answer data when it ends with 90 00, else null. */
	private static byte[] ok(byte[] cmd) {
		byte[] r = SimCard.apdu(cmd);
		if (r == null || r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
			return null;
		}
		return Arrays.copyOf(r, r.length - 2);
	}

	/** The value of a tag, looked for inside constructed objects too. */
	private static byte[] find(byte[] b, int tag) {
		for (PosTlv t = new PosTlv(b); t.isValidObject(); t.nextObject()) {
			if (t.getTag() == tag) {
				return t.getData();
			}
			int first = t.getTag() > 0xFF ? t.getTag() >> 8 : t.getTag();
			byte[] in = (first & 0x20) != 0 ? find(t.getData(), tag) : null;
			if (in != null) {
				return in;
			}
		}
		return null;
	}
}
