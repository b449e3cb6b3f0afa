package com.tormerix.verify;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage counters of the SDK: printed length and the number of scans and card reads.
 */
public class DataVerify {
	private static DataVerify instance = null;
	private final Map<String, Long> counts = new HashMap<String, Long>();

	public static synchronized DataVerify getInstance() {
		if (instance == null) {
			instance = new DataVerify();
		}
		return instance;
	}

	public synchronized void init() {
		counts.clear();
	}

	/** Adds the printed length (dot lines). */
	public void verifyPrint(int length) {
		add("print", length);
	}

	public void verifyScan() {
		add("scan", 1);
	}

	public void verifyIcc() {
		add("icc", 1);
	}

	public void verifyPicc() {
		add("picc", 1);
	}

	public void verifyMag() {
		add("mag", 1);
	}

	public void verifySearch() {
		add("search", 1);
	}

	/** The count recorded under name ("print", "scan", "icc", "picc", "mag", "search"). */
	public synchronized long getCount(String name) {
		Long v = counts.get(name);
		return v == null ? 0 : v;
	}

	private synchronized void add(String name, long n) {
		counts.put(name, getCount(name) + n);
	}
}
