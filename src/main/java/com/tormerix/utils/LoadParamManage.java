package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.pos.sdk.emvcore.PosEmvCoreManager;

/** Loads the terminal's EMV applications (AIDs) and CA public keys into the EMV core. */
public class LoadParamManage {
	/**
	 * The PBOC applications loaded on first use, each a TLV list: AID (9F06), application selection
	 * indicator (DF01, 00 = partial match) and application version (9F09).
	 */
	private static final String[] DEFAULT_AID = {
			"9F0608A000000333010101DF0101009F09020030",
			"9F0608A000000333010102DF0101009F09020030",
			"9F0608A000000333010103DF0101009F09020030",
			"9F0608A000000333010106DF0101009F09020030" };
	/** No CA public key ships with the SDK: callers load theirs with PBOCBinder.updateRID. */
	private static final String[] DEFAULT_CAPK = {};
	private static LoadParamManage instance = null;

	public static synchronized LoadParamManage getInstance() {
		if (instance == null) {
			instance = new LoadParamManage();
		}
		return instance;
	}

	public void writeAid() {
		GlobalTransData.getInstance().setAidInit(load(DEFAULT_AID, false));
	}

	public void writeCapk() {
		GlobalTransData.getInstance().setCapkInit(load(DEFAULT_CAPK, true));
	}

	private boolean load(String[] params, boolean capk) {
		boolean ok = true;
		for (String p : params) {
			byte[] b = new byte[p.length() / 2];
			BCDASCII.fromASCIIToBCD(p.getBytes(), 0, p.length(), b, 0, false);
			int ret = capk ? LoadCAPKParam(b, b.length) : LoadAIDParam(b, b.length);
			LogUtil.si(getClass(), (capk ? "Load CAPK " : "Load AID ") + p + " ret " + ret);
			ok &= ret == 0;
		}
		return ok;
	}

	public int LoadAIDParam(byte[] aid, int len) {
		return PosEmvCoreManager.getDefault().EmvAddApp(aid, len);
	}

	public int LoadCAPKParam(byte[] capk, int len) {
		return PosEmvCoreManager.getDefault().EmvAddCapk(capk, len);
	}

	public int LoadSm4CAPKParam(byte[] capk, int len) {
		return PosEmvCoreManager.getDefault().EmvAddCapk(capk, len);
	}
}
