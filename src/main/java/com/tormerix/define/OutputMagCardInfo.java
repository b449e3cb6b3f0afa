/*
 * Wraps the Intent passed in and writes magnetic stripe results into its extras under fixed keys,
 * so the Intent returned by getIntent carries every value set so far. Of these values, only the
 * PAN can be read back. Setting the same value twice replaces the earlier extra under that key.
 */
package com.tormerix.define;

import android.content.Intent;

/** A magnetic card's data, put into the extras of the Intent it wraps. */
public class OutputMagCardInfo {
	private Intent intent;

	public OutputMagCardInfo(Intent intent) {
		this.intent = intent;
	}

	public void setTrack2HexString(String track2) {
		intent.putExtra("track2", track2);
	}

	public void setTrack3HexString(String track3) {
		intent.putExtra("track3", track3);
	}

	public void setServiceCode(String serviceCode) {
		intent.putExtra("serviceCode", serviceCode);
	}

	public void setExpiredDate(String expiredDate) {
		intent.putExtra("expiredDate", expiredDate);
	}

	public void setPAN(String pan) {
		intent.putExtra("PAN", pan);
	}

	public String getPAN() {
		return intent.getStringExtra("PAN");
	}

	public void setMaskedPAN(String maskedPan) {
		intent.putExtra("maskedPAN", maskedPan);
	}

	public void setHasTracks(boolean[] hasTracks) {
		intent.putExtra("hasTracks", hasTracks);
	}

	public void setTracks(String[] tracks) {
		intent.putExtra("tracks", tracks);
	}

	public Intent getIntent() {
		return intent;
	}
}
