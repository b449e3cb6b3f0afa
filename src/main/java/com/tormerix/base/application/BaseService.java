package com.tormerix.base.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.tormerix.utils.AppTools;

/**
 * Base of ServiceManager and the binders: the context and the argument checks of their API.
 * Each check throws IllegalArgumentException (version checks AidlServiceException).
 */
public class BaseService {
	protected Context androidContext;

	public void validateNull(Object value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " should not be null");
		}
	}

	public void validateMinNumber(long value, String name, long min) {
		if (value < min) {
			throw new IllegalArgumentException(name + " should not be less than " + min + ", but is " + value);
		}
	}

	public void validateMaxNumber(long value, String name, long max) {
		if (value > max) {
			throw new IllegalArgumentException(name + " should not be greater than " + max + ", but is " + value);
		}
	}

	public void validateEqual(int value, String name, int expected) {
		if (value != expected) {
			throw new IllegalArgumentException(name + " should be " + expected + ", but is " + value);
		}
	}

	public void validateInclude(int value, String name, int[] allowed) {
		for (int a : allowed) {
			if (a == value) {
				return;
			}
		}
		throw new IllegalArgumentException(name + " is not supported: " + value);
	}

	/** Throws when the terminal SDK is older than minVersion (e.g. "2.1.26_20170608"). */
	public void validateSdkVersion(String minVersion) {
		AppTools.validateSdkVersion(minVersion);
	}

	/** The W9110 terminal does not offer this interface. */
	public void validateW9110() {
		if ("W9110".equalsIgnoreCase(Build.MODEL)) {
			throw new UnsupportedOperationException("This interface is not supported on W9110");
		}
	}

	/** Registers a receiver on the context; from API 33 it says whether other apps may send to it, as API 34 requires. */
	protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			androidContext.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
		} else {
			androidContext.registerReceiver(receiver, filter);
		}
	}
}
