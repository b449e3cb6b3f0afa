/*
 * Exposes the EMV card-transaction flow to JavaScript callers. startTransfer loads the AID and
 * CAPK tables if needed, copies the request Intent into the shared GlobalTransData state,
 * registers the caller's listener and starts the card search. The later steps reach the
 * PbocAppActivity singleton by posting numbered messages to its handler, and each step first
 * checks mApp.CardType. NeedGoTo links startTransfer to setAmount: when no positive amount was
 * given at start, the later setAmount call lets the flow go on. The remaining methods pass
 * terminal data and EMV parameters to PosEmvCoreManager, or load hex-string AID and CAPK entries
 * through LoadParamManage.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.Timestamp;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

public class PBOCBinder extends BaseService{
	
	/**
	 * The singletons are fetched once, when the binder is built. Every call below works on these
	 * same shared instances, so state set in one call (amount, card type, response data) is seen
	 * by the next.
	 */
	private PbocAppActivity pboc = PbocAppActivity.getInstance();
	private QPbocActivity qpboc = QPbocActivity.getInstance();
	private comService comServiceInstance = comService.getInstance();
	private GlobalTransData mApp = GlobalTransData.getInstance();
	/**
	 * Set by startTransfer when the request carries no usable amount. setAmount reads it to decide
	 * whether to post message 3 and let the flow continue.
	 */
	private boolean NeedGoTo = false;
	/**
	 * Starts at -1 and changes only when a caller stores a code through setLastErrCode.
	 */
	public int lastErrCode = -1;

	private int	cardtype;

	public PBOCBinder(Context context) {
		LogUtil.se(this.getClass(), "Get a PBOC_SERVICE!!!");
		androidContext = context;
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void startTransfer(int emvflow, Intent intent, OnPBOCListener pbocListener) throws Exception{
		validateNull(intent, "intent");
		validateNull(pbocListener, "listener");
		// The AID and CAPK tables are written only when GlobalTransData reports them as not yet
		// loaded, so repeated transfers do not reload them.
		if (!GlobalTransData.getInstance().getAidInit()) {
			LoadParamManage.getInstance().writeAid();
		}
		if (!GlobalTransData.getInstance().getCapkInit()) {
			LoadParamManage.getInstance().writeCapk();
		}
		AppUtil.TransStart();
		InputPBOCInitData data = new InputPBOCInitData(intent);
		LogUtil.si(this.getClass(), ">>The PBOC started the amount is " + data.getAmount());
		// vData is cleared before the new amount and timestamp are stored, so fields from the
		// previous transaction do not carry over.
		GlobalTransData.getInstance().vData.Clear();
		GlobalTransData.getInstance().vData.amt = String.valueOf(data.getAmount());
		GlobalTransData.getInstance().vData.time = Timestamp.GetTimesTamp();
		/******* 初始化寻卡超时时间 *******/
		GlobalTransData.getInstance().SearchCardTimeout = data.getTimeout();
		LogUtil.si(this.getClass(), ">>The finder time timeout is " + GlobalTransData.getInstance().SearchCardTimeout);
		GlobalTransData.getInstance().ifQSupport = data.isQPBOCSupport();
		LogUtil.si(this.getClass(), ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = data.isEMV_LOAD_SPEC();
		LogUtil.si(this.getClass(), ">>Whether to trade for the specified account ring " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = data.isEMV_LOAD_UNSPEC();
		LogUtil.si(this.getClass(), ">>Whether to store transactions for non-specified accounts " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		/******* 注册回调函数 *******/
		PbocCallbackHandler.getInstence().initCallBack(pbocListener);
		
		// mCurrTran takes the flow type, amount, card device settings and EC support from the same
		// request Intent.
		qpboc.setPosApplication(mApp);
		mApp.mCurrTran.setType(emvflow);
		mApp.mCurrTran.setAmt(String.valueOf(data.getAmount()));
		mApp.mCurrTran.setCardDevice(data);
		LogUtil.si(this.getClass(), ">>Whether to support EC transaction " + data.isECSupport());
		mApp.mCurrTran.setbSupportEc(data.isECSupport());
		LogUtil.si(this.getClass(), "The PBOC started the amount " + mApp.mCurrTran.getAmt());
		// An amount that is null, empty or not above zero (for example "0") sets NeedGoTo, so the
		// amount must come later through setAmount. A non-numeric string makes Long.parseLong
		// throw NumberFormatException out of this method.
		if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) {
			NeedGoTo = true;
		}else{
			NeedGoTo = false;
		}
		// The listener lock is cleared and the card manager is closed before the init command is
		// sent, so the card search starts from a closed reader with the new listener already
		// registered.
		comService.ListenerLock = false;
		PosCardManager.getDefault().close();
		comServiceInstance.SendMagCardInitCmd();
	}
	
	@JavascriptInterface
	public void refreshListener(OnPBOCListener pbocListener){
		/******* 注册回调函数 *******/
		PbocCallbackHandler.getInstence().initCallBack(pbocListener);
	}
	
	@JavascriptInterface
	public void stopTransfer(){
		// Undoes the setup done by startTransfer: it closes the reader, raises comService.isStop,
		// releases the device and ends the transaction.
		LogUtil.si(this.getClass(), "stopTransfer");
		PosCardManager.getDefault().close();
		comService.isStop = true;
		comServiceInstance.releaseDev();
		AppUtil.TransEnd();
	}

	@JavascriptInterface
	public void selectApplication(int index) throws Exception{
		// Card type 258 is rejected with the magnetic-stripe message. For any other type, the
		// caller's 1-based index is stored 0-based (index 1 becomes 0) before message 2 is posted.
		if (mApp.CardType == 258) {
			throw new Exception("The magnetic stripe card process does not need to take the selectApplication interface directly，please go online");
		}
		LogUtil.si(this.getClass(), "selectApplication " + index);
		pboc.setIUserSel(index-1);
		pboc.getHandler().sendEmptyMessage(2);
	}
	
	@JavascriptInterface
	public void cancelPinpad() throws Exception{
		// Always throws; cancelling PIN entry is left to the pinpad module.
		throw new Exception("This interface is not supported,please use the pinpad module method");
	}
	
	@JavascriptInterface
	public void comfirmPinpad(byte[] pinBlock)throws Exception{
		LogUtil.si(this.getClass(), "Enter the comfirmPinpad");
		// Only card types 259 and 260 go forward. The online PIN result is set to 0, and message
		// 11 is posted after a 100 ms delay.
		if (mApp.CardType == 259 || mApp.CardType == 260) {
			PbocAppActivity.mPosEmv.EmvSetOnlinePinResult(0);
			pboc.getHandler().sendEmptyMessageDelayed(11, 100);
		} else {
			throw new Exception("Non-chip card can not go to comfirmPinpad interface");
		}
	}

	@JavascriptInterface
	public void confirmCardInfo() throws Exception{
		LogUtil.se(this.getClass(), "confirmCardInfo");
		if (mApp.CardType == 259 || mApp.CardType == 260) {
			pboc.getHandler().sendEmptyMessage(5);
		} else {
			throw new Exception("The non-chip card cannot walk the confirmCardInfo interface");
		}
	}

	@JavascriptInterface
	public void confirmCerInfo() throws Exception{
		// Sets the certificate check result to 0, then posts the same message 11 that
		// comfirmPinpad uses.
		if (mApp.CardType == 259 || mApp.CardType == 260) {
			PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
			pboc.getHandler().sendEmptyMessage(11);
		} else {
			throw new Exception("Non-chip card cannot walk the confirmCerInfo interface");
		}
	}
	
	@JavascriptInterface
	public void inputOnlineProcessResult(Intent intent) throws Exception{
		LogUtil.se(this.getClass(), "inputOnlineProcessResult");
		// Asynchronous variant: the response Intent is stored in pboc, and message 9000 lets the
		// handler finish on its own looper. inputOnlineProcessResultSyn instead runs
		// doAfterOnlineProcess on the caller's thread, fills outintent and returns 0.
		if (mApp.CardType == 259 || mApp.CardType == 260) {
			pboc.setRespData(intent);
			pboc.getHandler().sendEmptyMessage(9000);
		} else {
			throw new Exception("The non-chip card cannot go to the inputOnlineProcessResult interface");
		}
	}
	
	/**
	 * 同步读卡输入回应接口
	 */
	@JavascriptInterface
	public int inputOnlineProcessResultSyn(Intent intent, Intent outintent) throws Exception{
		if (mApp.CardType == 259 || mApp.CardType == 260) {
			pboc.setRespData(intent);
			pboc.doAfterOnlineProcess(outintent);
			return 0;
		} else {
			throw new Exception("The chip card cannot leave inputOnlineProcessResultSyn interface");
		}
	}
	/********AID 和RID 导入接口********/
	@JavascriptInterface
	public boolean updateAID(int aidLen, String aid){
		// Public entry point for the private loaders. The byte count comes from the string itself,
		// not from the length argument.
		return this.writeAid(aidLen, aid);
	}

	@JavascriptInterface
	public boolean updateRID(int capkLen, String capk){
		return this.writeCapk(capkLen, capk);
	}
	
	@JavascriptInterface
	public void setAmount(int amount){
		// The integer is formatted as plain decimal text (1500 becomes "1500") and stored as the
		// transaction amount. Message 3 is posted only when startTransfer found no positive
		// amount.
		String tmp = String.format("%d", amount);
		LogUtil.si(this.getClass(), "Set the amount to enter " + tmp);
		mApp.mCurrTran.setAmt(tmp);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(3);
		}
	}
	
	@JavascriptInterface
	public void setAmount(Long amount){
		// Long overload that behaves the same as setAmount(int).
		String tmp = String.format("%d", amount);
		LogUtil.si(this.getClass(), "Set the amount to enter " + tmp);
		mApp.mCurrTran.setAmt(tmp);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(3);
		}
	}
	
	@JavascriptInterface
	private boolean writeAid(int aidLen, String aid){
		LogUtil.si(this.getClass(), "writeAid() >> ");
		LoadParamManage mLPM = LoadParamManage.getInstance();
		// Two hex characters pack into one byte, and an odd length rounds up: 20 characters give
		// 10 bytes, 7 give 4. The method returns true only when LoadAIDParam returns 0.
		byte[] all = new byte[aid.length()/2 + (aid.length()%2)];
		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), all, 0, false);
		LogUtil.si(this.getClass(), "AID[0]" + BCDASCII.bytesToHexString(all, all.length));
		return mLPM.LoadAIDParam(all, all.length) == 0 ? true:false;
	}
	
	@JavascriptInterface
	private boolean writeCapk(int capkLen, String capk){
		LogUtil.si(this.getClass(), "writeCapk() >> ");
		LoadParamManage mLPM = LoadParamManage.getInstance();
		byte[] all = new byte[capk.length()/2 + (capk.length()%2)];
		// Same conversion as writeAid, loaded as a CAPK entry. writeSmCapk below differs only in
		// calling LoadSm4CAPKParam.
		BCDASCII.fromASCIIToBCD(capk.getBytes(), 0, capk.length(), all,	0, false);
		LogUtil.si(this.getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(all, all.length));
		return mLPM.LoadCAPKParam(all, all.length) == 0 ? true:false;
	}

	@JavascriptInterface
	private boolean writeSmCapk(int capkLen, String capk){
		LogUtil.si(this.getClass(), "writeCapk() >> ");
		LoadParamManage mLPM = LoadParamManage.getInstance();
		byte[] all = new byte[capk.length()/2 + (capk.length()%2)];
		BCDASCII.fromASCIIToBCD(capk.getBytes(), 0, capk.length(), all,	0, false);
		LogUtil.si(this.getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(all, all.length));
		return mLPM.LoadSm4CAPKParam(all, all.length) == 0 ? true:false;
	}
	
	@JavascriptInterface
	public void setMerchantName(String merName){
		// The merchant and terminal identifiers go into mApp.mTerm, the shared terminal record,
		// without any checks.
		mApp.mTerm.setMerchantName(merName);
	}
	
	@JavascriptInterface
	public void setMerchantId(String merId){
		mApp.mTerm.setMerchantId(merId);
	}
	
	@JavascriptInterface
	public void setTerminalId(String termId){
		mApp.mTerm.setTermId(termId);
	}
	
	@JavascriptInterface
	public byte[] getEmvTlvData(int tag){
		// This method and the ones below it call the PosEmvCoreManager default instance and return
		// its result unchanged.
		return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
	}
	
	@JavascriptInterface
	public int readEcBalance(){
		int ret = PosEmvCoreManager.getDefault().EmvReadEcBalance();
		LogUtil.si(this.getClass(), "Reading electronic cash balance:" + ret);
		return ret;
	}
	
	@JavascriptInterface
	public byte[] getScriptResult(){
		return PosEmvCoreManager.getDefault().EmvGetScriptResult();
	}
	
	@JavascriptInterface
	public PosTermInfo getPosTermInfo() {
		return PosEmvCoreManager.getDefault().EmvGetTermInfo();
	}
	
	@JavascriptInterface
	public void setPosTermInfo(PosTermInfo info) {
		PosEmvCoreManager.getDefault().EmvSetTermInfo(info);
	}
	
	@JavascriptInterface
	public PosEmvParam getPosTermPara() {
		return PosEmvCoreManager.getDefault().EmvGetTermPara();
	}
	
	@JavascriptInterface
	public void setPosTermPara(PosEmvParam param) {
		PosEmvCoreManager.getDefault().EmvSetTermPara(param);
	}
	
	@JavascriptInterface
	public void DelAid() {
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
	}
	
	@JavascriptInterface
	public void DelCapk() {
		PosEmvCoreManager.getDefault().EmvDelAllCapk();
	}
	
	@JavascriptInterface
	public int getLastErrorCode(){
		return lastErrCode;
	}
	
	@JavascriptInterface
	public void setLastErrCode(int ret){
		// Stores a code that getLastErrorCode returns until it is overwritten.
		lastErrCode = ret;
	}
	
	@JavascriptInterface
	public int compressJpg(String src, String dst){
		return PosEmvCoreManager.getDefault().EmvCompressToJbg(src, dst);
	}

	@JavascriptInterface
	public void setGM_Support(boolean fSupport){
		PosEmvCoreManager.getDefault().EmvSetGmSupport(fSupport);
	}

}
