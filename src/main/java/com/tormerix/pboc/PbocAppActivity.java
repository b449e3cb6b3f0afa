/*
 * Runs a contact EMV transaction as a chain of main-thread handler steps over one shared
 * PosEmvCoreManager. The chain goes from the app list and app selection to the amount and the PAN
 * read, then cardholder verification and the first generate AC, which ends in an online request
 * carrying field 55. Step 9000 applies the host answer. Between steps the flow moves on only when
 * a message reaches getHandler, and setIUserSel and setRespData carry the caller's answers into
 * the next step. Errors are reported as onError with the failing state and a negative code.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerix.define.OutputCardInfoData;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.util.List;

/**
 * The PBOC (contact EMV) flow of a found IC card, driven by its handler: 1 card found, 2
 * application chosen, 3 amount given, 5 card information confirmed, 11 ID or PIN done, 9000 host
 * answer given. Each step that needs the caller reports through PbocCallbackHandler and waits.
 */
public class PbocAppActivity {
	/** Tags sent to the host as field 55 with the online request. */
	private static final int[] ONLINE_TAGS = { 0x9F26, 0x9F27, 0x9F36, 0x9F37, 0x95, 0x9A, 0x9C, 0x9F02, 0x84 };
	/**
	 * Public and static, so the onlineData call from QPbocActivity reads this same core. findApps
	 * refreshes it from getDefault for each new card.
	 */
	public static PosEmvCoreManager mPosEmv = PosEmvCoreManager.getDefault();
	private static PbocAppActivity instance = null;
	private GlobalTransData mApp = GlobalTransData.getInstance();
	/**
	 * Index into EmvGetAppList's result. findApps resets it to 0 when there is only one app;
	 * otherwise it keeps the last value set.
	 */
	private int iUserSel = 0;
	/**
	 * The host answer for step 9000. It stays set across transactions until replaced; when it is
	 * null, no response code or issuer data is passed.
	 */
	private Intent respData = null;

	/**
	 * Bound to the main looper, so every step and every EMV core call it makes runs on the UI
	 * thread in message order.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.si(PbocAppActivity.class, "handleMessage " + msg.what);
			switch (msg.what) {
				case 1:
					findApps();
					break;
				case 2:
					selectApp();
					break;
				case 3:
					readCard();
					break;
				case 5:
				case 11:
					verifyCardholder();
					break;
				case 9000:
					Intent out = new Intent();
					// This step both completes the transaction and reports it, sending the 0/1/-1
					// result with the filled Intent.
					int ret = doAfterOnlineProcess(out);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, ret, out);
					break;
				default:
					break;
			}
		}
	};

	public static synchronized PbocAppActivity getInstance() {
		if (instance == null) {
			instance = new PbocAppActivity();
		}
		return instance;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setIUserSel(int sel) {
		iUserSel = sel;
	}

	public void setRespData(Intent intent) {
		respData = intent;
	}

	/**
	 * state names the failing step, and code tells the failures apart: -1 no app, -2 selection, -3
	 * read, -4 CVM, -5 generate AC.
	 */
	private void fail(String state, int code) {
		Intent intent = new Intent();
		intent.putExtra("state", state);
		intent.putExtra("code", code);
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
	}

	private void findApps() {
		mPosEmv = PosEmvCoreManager.getDefault();
		mPosEmv.EmvEnvInit();
		List<String> apps = mPosEmv.EmvGetAppList();
		// A single app is selected at once without asking the caller. Several apps are sent to the
		// caller to choose from.
		if (apps.isEmpty()) {
			fail("select_application", -1);
		} else if (apps.size() > 1) {
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onSelectApplication, apps);
		} else {
			iUserSel = 0;
			selectApp();
		}
	}

	private void selectApp() {
		if (mPosEmv.EmvSelectApp(iUserSel) != 0) {
			fail("select_application", -2);
			return;
		}
		String amt = mApp.mCurrTran.getAmt();
		// A missing, empty or zero amount makes the flow ask the caller and stop here. A
		// non-numeric amount throws NumberFormatException.
		if (amt == null || amt.isEmpty() || Long.parseLong(amt) <= 0) {
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestAmount);
			return;
		}
		readCard();
	}

	private void readCard() {
		// The amount must already be in mCurrTran, because it is parsed again here and parseLong
		// throws on null or non-numeric text.
		mPosEmv.EmvSetAmount(Long.parseLong(mApp.mCurrTran.getAmt()));
		if (mPosEmv.EmvReadAppData() != 0) {
			fail("read_app_data", -3);
			return;
		}
		String pan = BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(0x5A), 0, mPosEmv.EmvGetTlvData(0x5A).length);
		// Tag 5A is BCD padded with F nibbles, and removing every F leaves the digits. For
		// example, bytes 12 34 5F read as "12345F" and become "12345".
		pan = pan.replace("F", "");
		mApp.mCurrTran.setCardNumber(pan);
		mApp.vData.cardNo = pan;
		// The PAN is stored only in mApp, not put into this Intent here.
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo,
				new OutputCardInfoData(new Intent()).getIntent());
	}

	private void verifyCardholder() {
		// A CVM result of 1 asks the caller to confirm an ID document, 2 asks for a PIN, and a
		// negative value fails. Any other value goes on to the first generate AC.
		int cvm = mPosEmv.EmvProcessCvm();
		if (cvm == 1) {
			// Only the first byte of 9F62 is converted, which gives two digits. The 9F61 bytes are
			// decoded as text with the platform default charset.
			String type = BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(0x9F62), 0, 1);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCertInfo, type,
					new String(mPosEmv.EmvGetTlvData(0x9F61)));
		} else if (cvm == 2) {
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, true, 0);
		} else if (cvm < 0) {
			fail("cardholder_verify", -4);
		} else if (mPosEmv.EmvGenerateAc1() != 0x80) {
			fail("generate_ac", -5);
		} else {
			Intent intent = new OutputCardInfoData(new Intent()).getIntent();
			intent.putExtra("field55", onlineData());
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, intent);
		}
	}

	/** The TLVs of ONLINE_TAGS that the EMV core holds. */
	byte[] onlineData() {
		// Built in a 512-byte buffer and then copied out at its exact length.
		byte[] out = new byte[512];
		int off = 0;
		for (int tag : ONLINE_TAGS) {
			byte[] v = mPosEmv.EmvGetTlvData(tag);
			// Tags the core returns null for are left out, so the result may hold fewer than nine
			// TLVs.
			if (v != null) {
				// Two-byte tags such as 9F26 are written as 9F then 26, and the length follows as
				// a single byte. For example, tag 95 with value AA BB CC emits 95 03 AA BB CC.
				if (tag > 0xFF) {
					out[off++] = (byte) (tag >> 8);
				}
				out[off++] = (byte) tag;
				out[off++] = (byte) v.length;
				System.arraycopy(v, 0, out, off, v.length);
				off += v.length;
			}
		}
		byte[] r = new byte[off];
		System.arraycopy(out, 0, r, 0, off);
		return r;
	}

	/**
	 * Completes the transaction with the host's answer set by setRespData (extras "respCode",
	 * field 39, and "field55", the issuer's ICC data). Fills out with "result" ("approved" or
	 * "declined"), "field55" and "scriptResult"; returns 0 approved, 1 declined, -1 failed.
	 */
	public int doAfterOnlineProcess(Intent out) {
		// When no respData is set, the response code and issuer data both pass to EmvOnlineResult
		// as null.
		String respCode = respData == null ? null : respData.getStringExtra("respCode");
		byte[] issuerData = respData == null ? null : respData.getByteArrayExtra("field55");
		int ret = mPosEmv.EmvOnlineResult(respCode, issuerData);
		// Any nonzero ret, -1 included, is labelled declined.
		out.putExtra("result", ret == 0 ? "approved" : "declined");
		// field55 is read again after the online result, so it shows the core's TLVs after
		// completion.
		out.putExtra("field55", onlineData());
		out.putExtra("scriptResult", mPosEmv.EmvGetScriptResult());
		return ret;
	}
}
