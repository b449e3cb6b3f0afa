/*
 * Serves every reader call from the SimCard's system properties, with no hardware, and keeps the
 * Mifare blocks, the 256-byte 4442 memory and its try counter in this one instance across calls. A
 * detectCard with a timeout polls every 20 ms on a new thread. The poll stops once close() or a
 * later detectCard raises the generation counter.
 */
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.SimCard;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's card module. The card is the SimCard (kind from pos.card). open(type)
 * takes a mask of readers: 1 contact (icccard-slot 0 = IC card, 1/2 = PSAM), 2 contactless (picc,
 * m1, sid, vicc), 4 magnetic, 8 memory card; a found card is reported with the same code. Mifare
 * keys come from pos.card.m1key (hex, default FFFFFFFFFFFF), the 4442 PSC from pos.card.psc
 * (default FFFFFF).
 */
public class PosCardManager {
	public interface EventListener {
		void onCardDetected(PosCardManager manager, int cardType);

		void onError(PosCardManager manager, int errorType, int errorCode);

		void onInfo(PosCardManager manager, int infoType, int param);
	}

	public static class Parameters {
		boolean detectOptimization;

		public void PiccCardSetDetectOptimization(boolean enable) {
			detectOptimization = enable;
		}
	}

	private static PosCardManager instance;
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
	private Parameters parameters = new Parameters();
	private int opened;
	private int slot;
	private volatile int generation;
	private String active;
	private byte[][] m1Blocks;
	private int m1Sector = -1;
	private byte[] memory;
	private int memoryTries = 3;
	private boolean memoryVerified;

	public static synchronized PosCardManager getDefault() {
		if (instance == null) {
			instance = new PosCardManager();
		}
		return instance;
	}

	public int registerListener(EventListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
		return 0;
	}

	public int unregisterListener(EventListener l) {
		listeners.remove(l);
		return 0;
	}

	public int open(int type, Bundle b) {
		opened = type;
		slot = b == null ? 0 : b.getInt("icccard-slot", 0);
		return 0;
	}

	public int close() {
		generation++;
		opened = 0;
		active = null;
		m1Sector = -1;
		memoryVerified = false;
		return 0;
	}

	/** The code of the card the open readers see, 0 when none. */
	private int found() {
		String k = SimCard.kind();
		if ((opened & 1) != 0 && k.equals(slot == 0 ? "icc" : "psam")) {
			return 1;
		}
		if ((opened & 2) != 0 && (k.equals("picc") || k.equals("m1") || k.equals("sid") || k.equals("vicc"))) {
			return 2;
		}
		if ((opened & 4) != 0 && k.equals("mag")) {
			return 4;
		}
		return (opened & 8) != 0 && k.equals("memory") ? 8 : 0;
	}

	/** timeout 0: the found card's code now, -1 when none; else 0 and the result to the listeners later. */
	public int detectCard(Bundle b, final int timeout) {
		if (opened == 0) {
			return -1;
		}
		if (timeout == 0) {
			int code = found();
			active = code == 0 ? null : SimCard.kind();
			return code == 0 ? -1 : code;
		}
		final int gen = ++generation;
		final long begin = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (gen == generation) {
					int code = found();
					if (code != 0) {
						active = SimCard.kind();
						for (EventListener l : listeners) {
							l.onCardDetected(PosCardManager.this, code);
						}
						return;
					}
					if (System.currentTimeMillis() - begin > timeout) {
						for (EventListener l : listeners) {
							l.onError(PosCardManager.this, 1, -1);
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

	/** 0 IC card, 1/2 PSAM, 3 contactless, 4 magnetic. */
	public int switchCard(int type, Bundle b) {
		String[] kinds = { "icc", "psam", "psam", "picc", "mag" };
		if (type < 0 || type >= kinds.length || !SimCard.kind().equals(kinds[type])) {
			return -1;
		}
		active = kinds[type];
		return 0;
	}

	public int transmitApduToCard(byte[] cmd, int len, PosByteArray status, PosByteArray rep) {
		byte[] r = SimCard.kind().equals(active) ? SimCard.apdu(Arrays.copyOf(cmd, len)) : null;
		if (r == null) {
			return -1;
		}
		set(rep, Arrays.copyOf(r, r.length - 2));
		set(status, Arrays.copyOfRange(r, r.length - 2, r.length));
		return 0;
	}

	public int resetCard() {
		return active != null && SimCard.kind().equals(active) ? 0 : -1;
	}

	public int getCardInfoList(List<PosCardInfo> infos) {
		PosCardInfo info = new PosCardInfo();
		if (getCardInfo(0, info) == 0) {
			infos.add(info);
		}
		return 0;
	}

	public int getCardInfo(int id, PosCardInfo info) {
		int code = found();
		if (code == 0) {
			return -1;
		}
		info.mCardType = code;
		info.mSerialNum = SimCard.uid();
		return 0;
	}

	/** The ID card module: 0x61 sets it up, 0x64 05 reads the UID, other 0x64 commands poll and read. */
	public int PiccCardTransmitCmd(byte[] cmd, PosByteArray rep) {
		if ((opened & 2) == 0) {
			return -1;
		}
		if (cmd[0] != 0x61 && !SimCard.kind().equals("sid")) {
			return -1;
		}
		set(rep, cmd.length > 1 && cmd[0] == 0x64 && cmd[1] == 0x05 ? SimCard.uid() : new byte[] { (byte) 0x90, 0 });
		return 0;
	}

	public int SidCardGetSidInfo(PosByteArray info) {
		if (!SimCard.kind().equals("sid")) {
			return -1;
		}
		set(info, SimCard.uid());
		return 0;
	}

	public int SidCardTransmitCmd(byte[] cmd, PosByteArray rep) {
		if (!SimCard.kind().equals("sid")) {
			return -1;
		}
		set(rep, new byte[] { (byte) 0x90, 0 });
		return 0;
	}

	public int ViccCardTransmitCmd(int flags, byte[] cmd, PosByteArray rep) {
		if (!SimCard.kind().equals("vicc")) {
			return -1;
		}
		set(rep, SimCard.cat(new byte[] { 0 }, SimCard.uid()));
		return 0;
	}

	public int M1CardKeyAuth(int numBlock, int mode, byte[] key, byte[] uid) {
		m1Sector = -1;
		if (!SimCard.kind().equals("m1")
				|| !Arrays.equals(key, SimCard.bytes(System.getProperty("pos.card.m1key", "FFFFFFFFFFFF")))) {
			return -1;
		}
		if (m1Blocks == null) {
			m1Blocks = new byte[64][16];
			System.arraycopy(SimCard.uid(), 0, m1Blocks[0], 0, Math.min(16, SimCard.uid().length));
		}
		m1Sector = numBlock / 4;
		return 0;
	}

	private boolean m1Ok(int block) {
		return SimCard.kind().equals("m1") && block >= 0 && block < 64 && block / 4 == m1Sector;
	}

	public int M1CardReadBlock(int numBlock, PosByteArray data) {
		if (!m1Ok(numBlock)) {
			return -1;
		}
		set(data, m1Blocks[numBlock].clone());
		return 0;
	}

	public int M1CardWriteBlock(int numBlock, byte[] data) {
		if (!m1Ok(numBlock) || numBlock == 0 || data.length != 16) {
			return -1;
		}
		m1Blocks[numBlock] = data.clone();
		return 0;
	}

	/**
	 * Value blocks (value as 4 little-endian bytes): mode '+' adds amount to the source block's
	 * value, '-' subtracts it, '>' copies it; the result is written to desBlock.
	 */
	public int M1CardOperateBlock(int amount, int mode, int sourceBlock, int desBlock) {
		if (!m1Ok(sourceBlock) || !m1Ok(desBlock) || desBlock == 0) {
			return -1;
		}
		byte[] s = m1Blocks[sourceBlock];
		int v = (s[0] & 0xFF) | (s[1] & 0xFF) << 8 | (s[2] & 0xFF) << 16 | (s[3] & 0xFF) << 24;
		v = mode == '+' ? v + amount : mode == '-' ? v - amount : v;
		byte[] d = new byte[16];
		for (int i = 0; i < 4; i++) {
			d[i] = d[i + 8] = (byte) (v >> (8 * i));
			d[i + 4] = (byte) ~d[i];
		}
		d[12] = d[14] = (byte) desBlock;
		d[13] = d[15] = (byte) ~desBlock;
		m1Blocks[desBlock] = d;
		return 0;
	}

	/**
	 * SLE4442 commands as TLVs (2-byte tag, BER length): 0x11 operation (2 read, 3 write, 4 verify
	 * PSC, 5 change PSC, 6 read error counter), 0x15 offset, 0x16 length, 0x17 data.
	 */
	public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray rep) {
		if (!SimCard.kind().equals("memory")) {
			return -1;
		}
		if (memory == null) {
			memory = new byte[256];
			Arrays.fill(memory, (byte) 0xFF);
		}
		byte[][] f = new byte[0x18][];
		for (int p = 0; p + 3 <= cmd.length;) {
			int tag = ((cmd[p] & 0xFF) << 8) | (cmd[p + 1] & 0xFF);
			int len = cmd[p + 2] & 0xFF;
			p += 3;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (cmd[p++] & 0xFF);
				}
			}
			if (tag < f.length) {
				f[tag] = Arrays.copyOfRange(cmd, p, p + len);
			}
			p += len;
		}
		int op = f[0x11] == null ? -1 : f[0x11][0];
		int off = f[0x15] == null ? 0 : f[0x15][0] & 0xFF;
		String psc = System.getProperty("pos.card.psc", "FFFFFF");
		switch (op) {
			case 2:
				int len = f[0x16] == null ? 0 : f[0x16][0] & 0xFF;
				set(rep, Arrays.copyOfRange(memory, off, Math.min(256, off + len)));
				return 0;
			case 3:
				if (!memoryVerified || off + f[0x17].length > 256) {
					return -1;
				}
				System.arraycopy(f[0x17], 0, memory, off, f[0x17].length);
				return 0;
			case 4:
				if (memoryTries > 0 && Arrays.equals(f[0x17], SimCard.bytes(psc))) {
					memoryTries = 3;
					memoryVerified = true;
					return 0;
				}
				memoryTries = Math.max(0, memoryTries - 1);
				return -1;
			case 5:
				if (!memoryVerified) {
					return -1;
				}
				System.setProperty("pos.card.psc", SimCard.hex(f[0x17]));
				return 0;
			case 6:
				set(rep, new byte[] { (byte) memoryTries });
				return 0;
			default:
				return -1;
		}
	}

	public Parameters getParameters() {
		return parameters;
	}

	public int setParameters(Parameters p) {
		parameters = p;
		return 0;
	}

	private static void set(PosByteArray a, byte[] b) {
		a.buffer = b;
		a.len = b.length;
	}
}
