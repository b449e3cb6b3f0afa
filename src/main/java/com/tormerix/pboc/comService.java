/*
 * Starts a card search on a POS terminal and turns each detected magnetic stripe, contact,
 * contactless or M1 card into a PbocCallbackHandler callback. SendMagCardInitCmd releases any
 * earlier device, re-initialises the EMV core and registers the static event listener. It then
 * sets the wanted card types either on a CardReader, when ServiceManager reports one, or as a
 * DevMode bit mask for the EMV core's own detection. Results arrive through the listener's
 * onCardDetected or, for an M1 search without a card reader, through the polling thread in
 * searchCardM1. Both paths record the card in the shared GlobalTransData, unregister the listener,
 * and pass contact cards to PbocAppActivity's handler and contactless cards to QPbocActivity
 * through dealWithPiccEvent.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.define.ConstParam;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose state is mostly static, so the listener, the M1 search thread and
 * the instance methods all share mPosEmv, mApp, isStop and cardReader.
 */
public class comService {
	private static final String TAG = "comService";
	private static final String TESTTAG = "AIDLCOM";
	private static comService instance = null;
	//EMV manager
	private static PosEmvCoreManager mPosEmv = null;
	/**
	 * Shared transaction state, assigned only in getInstance and read by the listener and every
	 * search path, so getInstance has to run before any search or callback.
	 */
	private static GlobalTransData mApp = null;
	/**
	 * Both activity singletons are fetched when this class is first loaded, so they hold whatever
	 * their getInstance returned at that moment.
	 */
	private static PbocAppActivity pboc = PbocAppActivity.getInstance();
	private static QPbocActivity qpboc = QPbocActivity.getInstance();
	/**
	 * While true, onCardDetected ignores further detections; it is set as soon as one detection is
	 * accepted.
	 */
	public static boolean ListenerLock = false;
	/**
	 * Polled on each pass of the searchCardM1 thread; when true the thread returns without any
	 * callback. SendMagCardInitCmd clears it before each search.
	 */
	public static boolean isStop = false;
	/**
	 * Created in the constructor only when ServiceManager reports a card reader; each reader
	 * branch checks isCardReaderExist before using it.
	 */
	public static CardReader cardReader = null;
	/**
	 * One static listener serves every search, so registerListener and each unregisterListener
	 * call refer to the same object. onCardDetected handles card types 1, 2, 4 and 8 and ignores
	 * any other type.
	 */
	private static PosEmvCoreManager.EventListener mEmvEventListener = new PosEmvCoreManager.EventListener() {
		@Override
		public void onCardDetected(PosEmvCoreManager posEmvCoreManager, int cardType) {
			LogUtil.se(getClass(), "onCardDetected = " + cardType);
			// Only the first detection while the lock is clear is processed; later ones fall
			// through to the final log line.
			if (!ListenerLock) {
				ListenerLock = true;
				Intent intent;
				OutputRFCardPassInfo resPiccPass;
				OutputMagCardInfo resMagCard;
				switch (cardType) {
					case 1:// IC card
						DataVerify.getInstance().verifyIcc();
						// Contact card: the type is recorded as 259 with ICC media, listening
						// stops, onFindingCard and onStartPBOC are reported, and message 1 is
						// posted to PbocAppActivity's handler.
						mApp.CardType = 259;
						GlobalTransData.getInstance().vData.cardType = "icc";
						mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
						LogUtil.se(getClass(), "icc");
						// Unregistering before the callbacks keeps further detection events away
						// from this listener while the transaction goes on.
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 259, null);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onStartPBOC);
						pboc.getHandler().sendEmptyMessage(1);
						return;
					case 2:// Non-contact card
						DataVerify.getInstance().verifyPicc();
						mApp.CardType = 260;
						GlobalTransData.getInstance().vData.cardType = "picc";
						mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
						LogUtil.si(getClass(), "PICC has been detected ");
						// The pass info carries only the card type 260; the card data is read
						// afterwards by dealWithPiccEvent.
						resPiccPass = new OutputRFCardPassInfo(new Intent());
						resPiccPass.setRFCardType(260);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, resPiccPass.getIntent());

						// Any exception from the contactless flow becomes an onError callback with
						// state PBOC and code 65297, rather than escaping the SDK callback.
						try {
							dealWithPiccEvent();
						} catch (Exception e) {
							LogUtil.si(getClass(), e.getMessage());
							LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
							intent = new Intent();
							intent.putExtra("state", "PBOC");
							intent.putExtra("code", 65297);
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent, null);
						}
						break;
					case 4:// Swipe machine
						LogUtil.se(getClass(), "Detect the magnetic stripe card");
						DataVerify.getInstance().verifyMag();
						mApp.CardType = 258;
						GlobalTransData.getInstance().vData.cardType = "mag";
						byte[] magData;
						byte[] track2Data;
						byte[] track3Data;
						// true where the track holds data
						boolean[] hasTracks = new boolean[3];
						intent = new Intent();
						resMagCard = new OutputMagCardInfo(intent);
						// Holds the text of tracks 1 to 3 at indexes 0 to 2; an entry stays null
						// when its track returned no data.
						String [] track = new String[3];
						hasTracks[0] = false;
						hasTracks[1] = false;
						hasTracks[2] = false;
						LogUtil.se(getClass(), "Processing track1 data");
						// Each track is read from the CardReader when one exists and from the EMV
						// core otherwise; a null result leaves that track marked absent.
						if (ServiceManager.getInstence().isCardReaderExist()) {
							magData = cardReader.getMagData(1);
						} else {
							magData = mPosEmv.EmvReadMagData(1);
						}
						if(magData != null) {
							track[0] = new String(magData);
							hasTracks[0] = true;
							LogUtil.se(getClass(), "Track1 data length is:" + magData.length);
						}
						LogUtil.se(getClass(), "Processing track2 data");
						if (ServiceManager.getInstence().isCardReaderExist()) {
							track2Data = cardReader.getMagData(2);
						} else {
							track2Data = mPosEmv.EmvReadMagData(2);
						}
						if (track2Data != null) {
							track[1] = new String(track2Data);
							LogUtil.se(getClass(), "Magnetic track2 data length is:" + track2Data.length);

							// The service code and the expiry date are both taken from the track 2
							// bytes by DoCardInfoHelper; tracks 1 and 3 only supply their raw
							// text.
							resMagCard.setTrack2HexString(new String(track2Data));
							resMagCard.setServiceCode(DoCardInfoHelper.getMagCardServerCode(track2Data));
							resMagCard.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2Data));
							hasTracks[1] = true;
							LogUtil.si(getClass(), "Comservice::track2 length = " + track2Data.length);
						}else {
							hasTracks[1] = false;
						}

						if (ServiceManager.getInstence().isCardReaderExist()) {
							track3Data = cardReader.getMagData(3);
						} else {
							track3Data = mPosEmv.EmvReadMagData(3);
						}
						if (track3Data != null) {
							resMagCard.setTrack3HexString(new String(track3Data));
							hasTracks[2] = true;
							track[2] = new String(track3Data);

						}else {
							hasTracks[2] = false;
						}
						resMagCard.setHasTracks(hasTracks);
						// Without track 2 there is no card number; the result is reported without a PAN.
						if (track2Data != null) {
							LogUtil.si(getClass(), "Magnetic stripe card cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length), true));
							// The PAN is extracted from the whole track 2 buffer; the masked PAN
							// is the same number passed through formatCardNum with masking
							// enabled, and the unmasked number also goes into the transaction.
							resMagCard.setPAN(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length));
							LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length), true));
							resMagCard
									.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length), true));
							mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length));//Add the card number to the transaction object
						}
						resMagCard.setHasTracks(hasTracks);
						resMagCard.setTracks(track);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						// The PAN, or whatever getPAN returns when track 2 was missing, is copied
						// into vData before the verification data is sent.
						GlobalTransData.getInstance().vData.cardNo = resMagCard.getPAN ();
						ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
						PosAccessoryManager.getDefault().setBeep(true,3000,100);
						// Unlike the contact case, the magnetic path ends here with onFindingCard
						// carrying the track data; no further flow is started.
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, resMagCard.getIntent());
						break;

					case 8:// M1 card
						// If reading the card info throws, the stack trace is printed and
						// processing continues with posCardInfo as constructed.
						PosCardInfo posCardInfo = new PosCardInfo();
						try {
							ServiceManager.getInstence().getCard().getCardInfo(2, posCardInfo);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						LogUtil.si(getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
						mApp.CardType = 261;
						GlobalTransData.getInstance().vData.cardType = "m1";
						LogUtil.si(getClass(), "M1 has been detected ");
						resPiccPass = new OutputRFCardPassInfo(new Intent());
						resPiccPass.setRFCardType(261);
						// The serial number is the only card data returned for M1; no EMV flow is
						// started for it.
						resPiccPass.setSERIALNO(posCardInfo.mSerialNum);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261, resPiccPass.getIntent());
						break;
					default:
						break;
				}
			}

			LogUtil.si(getClass(), "unregisterListener");
		}

		@Override
		public void onError(PosEmvCoreManager posEmvCoreManager, int reason, int nextStep) {
			// Every reason unregisters the listener, sets CardType 257 and reports onError with
			// state PBOC; reason 1 sends code -8 and any other reason sends 170.
			LogUtil.se(getClass(), "onError = " + reason);
			Intent intent = new Intent();
			switch (reason) {
				case 1:
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					mApp.CardType = 257;
					intent.putExtra("state", "PBOC");
					intent.putExtra("code", -8);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
					break;
				case 2:
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					mApp.CardType = 257;
					intent.putExtra("state", "PBOC");
					intent.putExtra("code", 170);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
					break;
				default:
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					mApp.CardType = 257;
					intent.putExtra("state", "PBOC");
					intent.putExtra("code", 170);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
					break;
			}
			LogUtil.si(getClass(), "unregisterListener");
		}

		@Override
		public void onInfo(PosEmvCoreManager posEmvCoreManager, int status, int info) {
			// Informational events are only logged.
			LogUtil.si(getClass(), "onInfo");
		}

	};
	String cardNum = "";
	private  SpFunctions spDev = null;

	public comService() {
		// The reader is created only when present; otherwise the static cardReader keeps its
		// earlier value, which is null until one has been created.
		if (ServiceManager.getInstence().isCardReaderExist()) {
			LogUtil.si(getClass(), "Entering device detection----New single-card process");
			cardReader = new CardReader();
		}
	}

	/**
	 * mApp is assigned before the constructor runs, and QPbocActivity is given the same
	 * GlobalTransData, so the contactless flow and this class work on one transaction object.
	 * Later calls return the existing instance.
	 */
	public static comService getInstance() {
		if (instance == null) {
			LogUtil.si(comService.class, "Instantiation comService");
			mApp = GlobalTransData.getInstance();
			instance = new comService();
			qpboc.setPosApplication(mApp);
			LogUtil.si(comService.class, "Get the comService");
		}
		LogUtil.si(comService.class, "Initial comService completion");
		return instance;
	}

	/**
	 * Initialises the EMV core and starts searching for a card
	 * 
	 * @return the detection result
	 */
	public int SendMagCardInitCmd() {
		// Stays 0 when the M1 search is handed to its background thread, so 0 there means only
		// that the search was started.
		int ret = 0;

		LogUtil.si(getClass(), "SendMagCardInitCmd>>>");
		// releaseDev releases the EMV device and nulls mPosEmv, which is why the manager is
		// fetched again right after.
		releaseDev();
		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
		}
		mPosEmv.EmvEnvInit();
		LogUtil.si(getClass(), "registerListener");
		// The listener is registered before detection starts so that the detection callbacks can
		// reach it; the success and error paths unregister it.
		PosEmvCoreManager.getDefault().registerListener(mEmvEventListener);
		LogUtil.si(getClass(), "Entering device detection----Find card");
		// DevMode is a bit mask for the EMV core: 4 for magnetic stripe, 1 for contact and 2 for
		// contactless. For example, magnetic and contact enabled without a card reader give 4 | 1
		// = 5.
		DevMode = 0;
		// The reader flags are cleared first so that only the devices enabled for this transaction
		// end up set.
		if (ServiceManager.getInstence().isCardReaderExist()) {
			cardReader.setMag(false);
			cardReader.setIcc(false);
			cardReader.setPicc(false);
			cardReader.setM1(false);
		}

		if (mApp.mCurrTran.getCardDevice().isMagCardUsed()) {// Whether to search for the magnetic stripe card
			LogUtil.si(getClass(), "isMagCardUsed");
			if (ServiceManager.getInstence().isCardReaderExist()) {
				cardReader.setMag(true);
			}else {
				DevMode |= 4;
			}
		}


		if (mApp.mCurrTran.getCardDevice().isICCardUsed()) {// Whether to search for contact card
			LogUtil.si(getClass(), "isICCardUsed");
			if (ServiceManager.getInstence().isCardReaderExist()) {
				cardReader.setIcc(true);
			}else {
				DevMode |= 1;
			}

		}

		if (mApp.mCurrTran.getCardDevice().isRFCardUsed()) {// Whether to search for contactless cards
			LogUtil.si(getClass(), "isRFCardUsed");
			if (ServiceManager.getInstence().isCardReaderExist()) {
				cardReader.setPicc(true);
			}else {
				DevMode |= 2;
			}
		}
		if (DevMode == 0)
			DevMode = 0x07;// No device selected: search all of them

		// For a transaction type outside this list the contactless bit is cleared, or the reader's
		// PICC flag is reset. For example, with no device selected DevMode becomes 7 and then 7 &
		// ~2 = 5.
		if (!(GlobalTransData.getInstance().mCurrTran.getType() == 258
				|| GlobalTransData.getInstance().mCurrTran.getType() == 259
				|| GlobalTransData.getInstance().mCurrTran.getType() == 260
				|| GlobalTransData.getInstance().mCurrTran.getType() == 278
				|| GlobalTransData.getInstance().mCurrTran.getType() == 280
				|| GlobalTransData.getInstance().mCurrTran.getType() == 281
				|| GlobalTransData.getInstance().mCurrTran.getType() == 282)) {// Contactless cards are only searched for these transactions
			if (ServiceManager.getInstence().isCardReaderExist()) {
				cardReader.setPicc(false);
			}else {
				DevMode &= (~2);
			}
		}
		mPosEmv.EmvEnvInit();
		// When the transaction does not support EC, the first two bytes of the terminal
		// transaction attributes are overwritten before detection, and the remaining bytes are
		// written back unchanged.
		if(!mApp.mCurrTran.isbSupportEc()){
			byte[] tempAttr = mPosEmv.QPbocGetTerminalTransAttr();
			tempAttr[0] = (byte) 0x36;
			tempAttr[1] = (byte) 0x80;
			mPosEmv.QPbocSetTerminalTransAttr(tempAttr);
		}
		
        LogUtil.si(getClass(), "EmvGetTermInfo = " + mPosEmv.EmvGetTermInfo().toString());

        LogUtil.si(getClass(), "QPbocGetTerminalTransAttr = " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));
		// SearchCardTimeout is multiplied by 1000 for the EMV core and the M1 thread but passed
		// unscaled to the CardReader; a value of 60 gives 60000.
		int searchtime = GlobalTransData.getInstance().SearchCardTimeout * 1000;

		if (ServiceManager.getInstence().isCardReaderExist()) {
			cardReader.setTimeout(GlobalTransData.getInstance().SearchCardTimeout);
		}
		// Cleared before any search starts so that a stop requested during an earlier search does
		// not end this one at once.
		isStop = false;
		DataVerify.getInstance().verifySearch();

		// Without a card reader, an enabled M1 search replaces normal detection: searchCardM1
		// polls on its own thread, this method returns 0 at once, and results arrive only as
		// callbacks. With a reader, M1 simply becomes one more flag for cardReader.detect.
		if(mApp.mCurrTran.getCardDevice().isM1CardUsed()){
			//Search for M1 cards first
			if (!ServiceManager.getInstence().isCardReaderExist()) {
				searchCardM1(searchtime);
				return ret;
			}else {
				cardReader.setM1(true);
			}

		}
		if (ServiceManager.getInstence().isCardReaderExist()) {
			LogUtil.si(getClass(), "The new find card interface");
			ret = cardReader.detect(mEmvEventListener);
		}else {
			LogUtil.si(getClass(), "Old find card interface DevMode = " + DevMode);
			ret = mPosEmv.EmvDevDetect(DevMode, searchtime);
			// On a non-zero result the listener is unregistered here and ret is returned for the
			// caller to handle.
			if (ret != 0) {
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
			}

		}
		LogUtil.si(getClass(), "EmvDevDetect>>>() >>>> ret :" + ret);

		return ret;
	}

	/**
	 * processing contactless events
	 */
	public static void dealWithPiccEvent() {
		LogUtil.si(comService.class, "dealWithPiccEvent");
		int ret;
		// Transaction types 259, 260, 282 and 272 take the simple qPBOC flow, whose status is
		// reported here. Any other type runs pre-processing and then the full flow, whose outcome
		// this method does not report.
		if (mApp.mCurrTran.getType() == 259
				|| mApp.mCurrTran.getType() == 260
				|| mApp.mCurrTran.getType() == 282
				|| mApp.mCurrTran.getType() == 272) {
			LogUtil.si(comService.class, "Simple and easy process");
			ret = qpboc.DoQPbocSimpleFlow();

			// Success sends onConfirmCardInfo with a newly built OutputCardInfoData. Failure sends
			// onError with state activate_rf_card, code 143 and the flow's return value as
			// err_code, so a ret of -1 gives err_code -1.
			if (ret == 0) {
				OutputCardInfoData outputCardInfoData = new OutputCardInfoData(new Intent());
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo, outputCardInfoData.getIntent());
			} else {
				Intent intent = new Intent();
				intent.putExtra("state", "activate_rf_card");
				intent.putExtra("code", 143);
				intent.putExtra("err_code", ret);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
			}
		} else {
			LogUtil.si(comService.class, "Don't walk simple process");
			// A missing amount is replaced by "0" and stored in the transaction, so DoPreProc
			// always gets a string.
			if (mApp.mCurrTran.getAmt() == null) {
				mApp.mCurrTran.setAmt("0");
			}
			qpboc.DoPreProc(mApp.mCurrTran.getAmt());
			qpboc.DoQPbocFlowWithoutHandler();
		}
	}

	/**
	 * Runs the same contactless handling as the listener's type 2 branch, without the DataVerify
	 * call, so it can be invoked without a listener event.
	 */
	public void doPicc(){
		mApp.CardType = 260;
		GlobalTransData.getInstance().vData.cardType = "picc";
		mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
		LogUtil.si(getClass(), "PICC has been detected ");
		OutputRFCardPassInfo resPiccPass = new OutputRFCardPassInfo(new Intent());
		resPiccPass.setRFCardType(260);
		PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, resPiccPass.getIntent());

		try {
			dealWithPiccEvent();
		} catch (Exception e) {
			LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
			Intent intent = new Intent();
			intent.putExtra("state", "PBOC");
			intent.putExtra("code", 65297);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent, null);
		}
	}

	/**
	 * Detection options for searchCardM1; the first EmvDevDetectExt call and the M retry pass
	 * them, while the type A retry passes an empty string.
	 */
	JSONObject json = new JSONObject();
	/**
	 * Last result of EmvDevDetectExt, written by the search thread.
	 */
	int ret = 0;

	/**
	 * Built by SendMagCardInitCmd and read by the M1 search thread, so it has to be set before
	 * searchCardM1 starts.
	 */
	int DevMode = 0;
	/**
	 * Polls EmvDevDetectExt on a new thread until a card is handled, isStop is set, or timeout
	 * milliseconds have passed since this call. The caller gets no result: each outcome is a
	 * PbocCallbackHandler callback, and a timeout reports onError with code -8.
	 */
	public void searchCardM1(final int timeout){

		try {
			LogUtil.si(getClass(), "Find the M1 card");
			// Repeated calls overwrite the same key in the shared json object, so the options do
			// not accumulate.
			json.put("picccard-mode", "a,b,m");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final long beginTime = System.currentTimeMillis();
		new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {
					LogUtil.si(getClass(), "searchCard brgin :");
					// The timeout is checked before isStop, so a search that is both stopped and
					// expired still reports the timeout error.
					if (AppTools.isTimeout(beginTime, timeout)) {
						LogUtil.si(getClass(), "searchCard brgin timeout:");
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						mApp.CardType = 257;
						Intent intent = new Intent();
						intent.putExtra("state", "PBOC");
						intent.putExtra("code", -8);
						LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
						return;
					}

					if (isStop) {
						LogUtil.si(getClass(), "Exit for card");
						return;
					}

					LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
					ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());

					LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);

					switch (ret) {

						// Although default is listed first, it runs only when ret matches no case;
						// breaking out of the switch makes the while loop detect again at once,
						// with no pause.
						default:
							// Nothing detected yet: search again
							break;
						case 1:// IC card
							mApp.CardType = 259;
							GlobalTransData.getInstance().vData.cardType = "icc";
							mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
							LogUtil.se(getClass(), "icc");
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 259, null);
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onStartPBOC);
							pboc.getHandler().sendEmptyMessage(1);
							return;
						// Result 2 starts a two-step check. After a device reset, detection with
						// empty options is tried, and a second 2 is treated as a type A
						// contactless card. Otherwise the device is reset again and detection with
						// the json options is repeated, where 2 means an M1 card. If both fail,
						// the thread sleeps 100 ms and the outer loop starts over.
						case 2:// M card found: try type A first, then M again
							LogUtil.si(getClass(), "Find an M card and prepare to find A card :");
							// releaseDev nulls mPosEmv, so the manager has to be fetched again
							// before EmvEnvInit, here and in the second retry.
							releaseDev();
							if (mPosEmv == null) {
								mPosEmv = PosEmvCoreManager.getDefault();
							}
							mPosEmv.EmvEnvInit();

							ret = mPosEmv.EmvDevDetectExt(DevMode, 0,"");
							LogUtil.si(getClass(), "EmvDevDetect() >>>> ret :"
									+ ret);
							if (ret == 2) {
								LogUtil.si(getClass(), "Find A card successful :");
								mApp.CardType = 260;
								GlobalTransData.getInstance().vData.cardType = "picc";
								mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
								LogUtil.si(getClass(), "PICC has been detected ");
								OutputRFCardPassInfo resPiccPass = new OutputRFCardPassInfo(new Intent());
								resPiccPass.setRFCardType(260);
								PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
								PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, resPiccPass.getIntent());

								try {
									dealWithPiccEvent();
								} catch (Exception e) {
									LogUtil.si(getClass(), e.getMessage());
									LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
									Intent intent = new Intent();
									intent.putExtra("state", "PBOC");
									intent.putExtra("code", 65297);
									PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent, null);
								}
								return;
							} else {
								LogUtil.si(getClass(), "Find A card to fail, then look for M:");
								releaseDev();
								if (mPosEmv == null) {
									mPosEmv = PosEmvCoreManager.getDefault();
								}
								mPosEmv.EmvEnvInit();
								LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
								ret = mPosEmv.EmvDevDetectExt(DevMode, 0,json.toString());

								LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);

								if (ret == 2) {
									LogUtil.si(getClass(), "Find M card successfully:");
									PosCardInfo posCardInfo = new PosCardInfo();
									try {
										// If reading the card info throws, the stack trace is
										// printed and the M1 result is still reported with
										// posCardInfo as constructed.
										ServiceManager.getInstence().getCard().getCardInfo(2, posCardInfo);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									LogUtil.si(getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
									mApp.CardType = 261;
									GlobalTransData.getInstance().vData.cardType = "m1";
									LogUtil.si(getClass(), "M1 has been detected ");
									OutputRFCardPassInfo resPiccPass = new OutputRFCardPassInfo(new Intent());
									resPiccPass.setRFCardType(261);
									resPiccPass.setSERIALNO(posCardInfo.mSerialNum);
									PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
									PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261, resPiccPass.getIntent());
									return;
								} else {
									LogUtil.si(getClass(), "Failed to search for M card, find card again:");
									try {
										// The pause spaces out the full retry cycle after both
										// checks fail.
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							break;
						// Tracks are read only from the EMV core here, since SendMagCardInitCmd
						// starts this thread only when no card reader exists.
						case 4:// Swipe machine
							LogUtil.se(getClass(), "Detect the magnetic stripe card");
							mApp.CardType = 258;
							GlobalTransData.getInstance().vData.cardType = "mag";
							byte[] magData;
							// true where the track holds data
							boolean[] hasTracks = new boolean[3];
							Intent intent = new Intent();
							OutputMagCardInfo resMagCard = new OutputMagCardInfo(intent);
							String [] track = new String[3];
							hasTracks[0] = false;
							hasTracks[1] = false;
							hasTracks[2] = false;
							LogUtil.se(getClass(), "Processing track1 data");
							magData = mPosEmv.EmvReadMagData(1);
							if (magData != null) {
								track[0] = new String(magData);
								hasTracks[0] = true;
								LogUtil.se(getClass(), "Track1 data length is:" + magData.length);
							}
							LogUtil.se(getClass(), "Processing track2 data");
							byte[] track2Data = mPosEmv.EmvReadMagData(2);
							// Without track 2 the device is released and onFindingCard 258 is sent
							// with every track flag false and no track text, even if track 1 was
							// read.
							if (track2Data == null) {
								mPosEmv.EmvDevRelease();

								hasTracks[0] = false;
								hasTracks[1] = false;
								hasTracks[2] = false;

								resMagCard.setHasTracks(hasTracks);

								PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
								PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, resMagCard.getIntent());
								return;
							}

							track[1] = new String(track2Data);
							LogUtil.se(getClass(), "Magnetic track2 data length is:" + track2Data.length);

							resMagCard.setTrack2HexString(new String(track2Data));
							resMagCard.setServiceCode(DoCardInfoHelper.getMagCardServerCode(track2Data));
							resMagCard.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2Data));
							hasTracks[1] = true;
							LogUtil.si(getClass(), "Comservice::track2 length = " + track2Data.length);
							byte[] track3Data = mPosEmv.EmvReadMagData(3);
							if (track3Data != null) {
								resMagCard.setTrack3HexString(new String(track3Data));
								hasTracks[2] = true;
								track[2] = new String(track3Data);

							}else {
								hasTracks[2] = false;
							}
							resMagCard.setHasTracks(hasTracks);
							LogUtil.si(getClass(), "Magnetic stripe card cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length), true));
							resMagCard.setPAN(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length));
							LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length), true));
							resMagCard.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length), true));
							// The card number is stored in the transaction as on the listener
							// path, but no beep is sounded here.
							mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(track2Data, track2Data.length));//Add the card number to the transaction object
							resMagCard.setHasTracks(hasTracks);
							resMagCard.setTracks(track);
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							GlobalTransData.getInstance().vData.cardNo = resMagCard.getPAN ();
							ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, resMagCard.getIntent());
							return;
					}

				}
			}
		}).start();
	}

	/**
	 * Release device
	 */
	public void releaseDev() {
		// Nulling mPosEmv makes the next search fetch PosEmvCoreManager.getDefault() again; every
		// search path in this class does so before EmvEnvInit.
		if (mPosEmv != null) {
			mPosEmv.EmvDevRelease();
			mPosEmv = null;
		}
		if (ServiceManager.getInstence().isCardReaderExist()) {
			if (cardReader != null) {
				// Reader detection is stopped only when a reader exists and has been created.
				cardReader.stopDetect();
			}
		}


	}
}
