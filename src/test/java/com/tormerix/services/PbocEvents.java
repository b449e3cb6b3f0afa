package com.tormerix.services;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tormerix.aidl.OnPBOCListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Records the OnPBOCListener calls of a transaction; await runs the main looper meanwhile. */
class PbocEvents implements OnPBOCListener {
	final List<Object[]> events = new ArrayList<>();

	private synchronized void add(Object... e) {
		events.add(e);
	}

	/** The arguments of the first call of that name, waiting up to 5 s for it. */
	Object[] await(String name) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			synchronized (this) {
				for (Object[] e : events) {
					if (e[0].equals(name)) {
						return e;
					}
				}
			}
			Thread.sleep(10);
		}
		fail("no " + name + " in " + names());
		return null;
	}

	synchronized List<String> names() {
		List<String> l = new ArrayList<>();
		for (Object[] e : events) {
			l.add((String) e[0]);
		}
		return l;
	}

	@Override public void onError(Intent result) { add("onError", result); }
	@Override public void onFindingCard(int cardType, Intent data) { add("onFindingCard", cardType, data); }
	@Override public void onStartPBOC() { add("onStartPBOC"); }
	@Override public void onSelectApplication(List<String> apps) { add("onSelectApplication", apps); }
	@Override public void onConfirmCertInfo(String type, String info) { add("onConfirmCertInfo", type, info); }
	@Override public void onConfirmCardInfo(Intent info) { add("onConfirmCardInfo", info); }
	@Override public void onRequestInputPIN(boolean online, int retry) { add("onRequestInputPIN", online, retry); }
	@Override public void onAARequestOnlineProcess(Intent info) { add("onAARequestOnlineProcess", info); }
	@Override public void onTransactionResult(int result, Intent data) { add("onTransactionResult", result, data); }
	@Override public void onRequestAmount() { add("onRequestAmount"); }
	@Override public void onReadECBalance(Intent balance) { add("onReadECBalance", balance); }
	@Override public void onReadCardOfflineRecord(Intent contents) { add("onReadCardOfflineRecord", contents); }
}
