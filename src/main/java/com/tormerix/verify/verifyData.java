package com.tormerix.verify;

/**
 * What the SDK records of the running app, the current transaction and the last print job.
 */
public class verifyData {
	public String amt = "";
	public String time = "";
	public String cardType = "";
	public String cardNo = "";
	public String apVersion = "";
	public String sdkVersion = "";
	public String appVersion = "";
	public String appName = "";
	public String appPackageName = "";
	public String printStr = "";

	/** Resets the per-transaction fields; the app and version fields stay. */
	public void Clear() {
		amt = "";
		time = "";
		cardType = "";
		cardNo = "";
	}

	/** The transaction record. */
	public String toDString() {
		return head() + "|amt=" + amt + "|time=" + time + "|cardType=" + cardType + "|cardNo=" + cardNo;
	}

	/** The print record. */
	public String toPString() {
		return head() + "|print=" + printStr;
	}

	private String head() {
		return "app=" + appName + "|package=" + appPackageName + "|appVersion=" + appVersion
				+ "|apVersion=" + apVersion + "|sdkVersion=" + sdkVersion;
	}

	@Override
	public String toString() {
		return toDString() + "|print=" + printStr;
	}
}
