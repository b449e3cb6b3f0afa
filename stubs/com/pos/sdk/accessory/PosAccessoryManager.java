// Stand-in for the terminal's accessory service (versions, beeper, system properties, RF
// registers and the raw printer channel): answers from its own state, no hardware.
package com.pos.sdk.accessory;

import android.util.Log;

import com.pos.sdk.utils.PosByteArray;
import com.tormerix.utils.AppUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PosAccessoryManager {
	private static final String TAG = "PosAccessoryManager";
	private static PosAccessoryManager instance;
	/** Version ids 1..9: SP, MP, AP, HW, SDK, PSN, DSN, DSN2, kernel. */
	private static final String[] VERSIONS = {"", "3.6.2", "1.0.8", "2.1.36", "V1.0", "2.1.36_20171110",
			"PSN0000000001", "DSN0000000001", "DSN0000000002", "3.10.65"};

	private final List<EventListener> listeners = new ArrayList<EventListener>();
	/** RF registers by (tag << 8 | register). */
	private final Map<Integer, Integer> rfRegisters = new TreeMap<Integer, Integer>();
	/** Raw command frames received, in order (what the printer got). */
	public final List<byte[]> rawCmds = new ArrayList<byte[]>();
	public int lastBeepFrequency;
	public int lastBeepTime;

	public interface EventListener {
		void onError(PosAccessoryManager manager, int lastCmd, int lastStatus);

		void onInfo(PosAccessoryManager manager, int lastCmd, int lastRet);

		void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] ret);
	}

	private PosAccessoryManager() {
		rfRegisters.put(0x3D << 8 | 0x27, 0xF8);
		rfRegisters.put(0x3E << 8 | 0x27, 0xF8);
	}

	public static synchronized PosAccessoryManager getDefault() {
		if (instance == null) {
			instance = new PosAccessoryManager();
		}
		return instance;
	}

	public String getVersion(int id) {
		return id > 0 && id < VERSIONS.length ? VERSIONS[id] : "";
	}

	public String getSpVersion() {
		return getVersion(1);
	}

	public int setBeep(boolean on, int frequency, int time) {
		if (on) {
			lastBeepFrequency = frequency;
			lastBeepTime = time;
			Log.i(TAG, "beep " + frequency + " Hz, " + time + " ms");
		}
		return 0;
	}

	public void setProperty(String key, String value) {
		AppUtil.setProp(key, value);
	}

	public synchronized void registerListener(EventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterListener(EventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Takes a frame 02 | len(2) | 01 | cmd | data | 03 | LRC and answers
	 * 02 00 04 01 cmd s1 s2 03 LRC to the listeners (and into rsp when given): status 00 00 when
	 * the frame checks out, else onError.
	 */
	public int transmitRawCmd(boolean sync, byte[] cmd, PosByteArray rsp) {
		List<EventListener> targets;
		synchronized (this) {
			rawCmds.add(cmd.clone());
			targets = new ArrayList<EventListener>(listeners);
		}
		int n = cmd.length;
		boolean ok = n >= 7 && cmd[0] == 0x02 && cmd[n - 2] == 0x03
				&& (((cmd[1] & 0xFF) << 8) | (cmd[2] & 0xFF)) == n - 5 && lrc(cmd, 1, n - 2) == cmd[n - 1];
		int code = n >= 5 ? cmd[4] & 0xFF : 0;
		if (!ok) {
			for (EventListener l : targets) {
				l.onError(this, code, -1);
			}
			return -1;
		}
		byte[] ret = {0x02, 0x00, 0x04, 0x01, cmd[4], 0x00, 0x00, 0x03, 0};
		ret[8] = lrc(ret, 1, 7);
		if (rsp != null) {
			rsp.buffer = ret;
			rsp.len = ret.length;
		}
		for (EventListener l : targets) {
			l.onTransmitRawCmdRet(this, ret);
		}
		return 0;
	}

	/**
	 * Fills rsp with one TLV per register tag (tag, length, then register/value byte pairs),
	 * wrapped in an outer E1 TLV.
	 */
	public synchronized int getRFRegister(byte[] req, PosByteArray rsp) {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		int tag = -1;
		ByteArrayOutputStream pairs = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Integer> e : rfRegisters.entrySet()) {
			int t = e.getKey() >> 8;
			if (t != tag && tag != -1) {
				writeTlv(inner, tag, pairs.toByteArray());
				pairs.reset();
			}
			tag = t;
			pairs.write(e.getKey() & 0xFF);
			pairs.write(e.getValue() & 0xFF);
		}
		if (tag != -1) {
			writeTlv(inner, tag, pairs.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTlv(out, 0xE1, inner.toByteArray());
		rsp.buffer = out.toByteArray();
		rsp.len = rsp.buffer.length;
		return 0;
	}

	public synchronized int setRFRegister(int tag, int register, int value) {
		rfRegisters.put(tag << 8 | (register & 0xFF), value);
		return 0;
	}

	private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		if (value.length >= 0x80) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static byte lrc(byte[] data, int start, int end) {
		byte r = 0;
		for (int i = start; i <= end; i++) {
			r ^= data[i];
		}
		return r;
	}
}
