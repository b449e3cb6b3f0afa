package com.tormerix.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The key click of the pinpad.
 */
public class PinpadBeepManager {
	private static PinpadBeepManager instance = null;
	private ToneGenerator toneGenerator = null;

	public static synchronized PinpadBeepManager getInstance() {
		if (instance == null) {
			instance = new PinpadBeepManager();
		}
		return instance;
	}

	/** Prepares the tone generator. */
	public void InitRadio() {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		}
	}

	public void beep() {
		if (toneGenerator != null) {
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
		}
	}
}
