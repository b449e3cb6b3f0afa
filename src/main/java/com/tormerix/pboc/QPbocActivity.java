package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.define.OutputCardInfoData;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.emvcore.PosEmvCoreManager;

/**
 * The qPBOC (contactless) flow of a found card. The simple flow only reads the card number; the
 * full flow also asks the card for an ARQC and reports the online request itself.
 */
public class QPbocActivity {
	private static QPbocActivity instance = null;
	private GlobalTransData mApp;

	public static synchronized QPbocActivity getInstance() {
		if (instance == null) {
			instance = new QPbocActivity();
		}
		return instance;
	}

	public void setPosApplication(GlobalTransData app) {
		mApp = app;
	}

	/** Selects the card's first supported application and reads its card number; 0 when done. */
	public int DoQPbocSimpleFlow() {
		PosEmvCoreManager emv = PosEmvCoreManager.getDefault();
		if (emv.EmvGetAppList().isEmpty()) {
			return -1;
		}
		if (emv.EmvSelectApp(0) != 0) {
			return -2;
		}
		if (emv.EmvReadAppData() != 0) {
			return -3;
		}
		byte[] pan = emv.EmvGetTlvData(0x5A);
		mApp.mCurrTran.setCardNumber(BCDHelper.bcdToString(pan, 0, pan.length).replace("F", ""));
		mApp.vData.cardNo = mApp.mCurrTran.getCardNumber();
		return 0;
	}

	/** Pre-processing: the amount (in cents) of the transaction. */
	public void DoPreProc(String amount) {
		PosEmvCoreManager.getDefault().EmvSetAmount(Long.parseLong(amount));
	}

	/** The whole contactless transaction up to the online request (or an error), reported itself. */
	public void DoQPbocFlowWithoutHandler() {
		int ret = DoQPbocSimpleFlow();
		if (ret == 0 && PosEmvCoreManager.getDefault().EmvGenerateAc1() != 0x80) {
			ret = -5;
		}
		LogUtil.si(getClass(), "DoQPbocFlowWithoutHandler ret " + ret);
		if (ret != 0) {
			Intent intent = new Intent();
			intent.putExtra("state", "activate_rf_card");
			intent.putExtra("code", ret);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
			return;
		}
		Intent intent = new OutputCardInfoData(new Intent()).getIntent();
		intent.putExtra("field55", PbocAppActivity.getInstance().onlineData());
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, intent);
	}
}
