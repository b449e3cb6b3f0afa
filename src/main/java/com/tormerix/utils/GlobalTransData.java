/*
 * Holds process-wide transaction state as a lazily created singleton reached through getInstance.
 * init must run with a Context before any preference getter or setter, because it opens the
 * global_data SharedPreferences and the editor those accessors use. init also builds fresh
 * current-transaction, terminal and transaction parameter objects, plus two 65-slot field arrays
 * for sent and received messages. Each setter writes one key and commits at once, and each getter
 * reads that key back with a fixed default.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.FieldInfo;
import com.tormerix.define.TermParam;
import com.tormerix.define.TranParam;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.verify.verifyData;

public class GlobalTransData {
	private static final String AIDINIT = "aid_init";
	private static final String CAPKINIT = "capk_init";
	private static final String BATCH_NO = "batch_no";
	private static final String TRACE_NO = "trace_no";
	private static final String MERCHANT_ID = "merchant_id";
	private static final String MERCHANT_NAME = "merchant_name";
	private static final String TERMINAL_ID = "terminal_id";
	private static final String PINPADMODE = "pinpad_mode";
	private static final String KSNPARAM = "ksn_param";
	private static final String SETFONT = "setfont";
	private static final String TPDU = "TPDU";
	private static final String PREFERENCES = "global_data";

	public FieldInfo[] mSendField;
	public FieldInfo[] mRecvField;
	public CurrTranParam mCurrTran;
	public TermParam mTerm;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	public Context mContext;
	private static final String TAG = "GlobalTransData";

	private static GlobalTransData instance = null;
	public TranParam mTran;
	public long ScanTimeout = 60;
	public int SearchCardTimeout = 60;
	public int CardType;
	public String spVersion = "";
	public boolean ifQSupport = true;
	public verifyData vData = null;
	public boolean DetectM1 = false;
	public boolean ifEMV_LOAD_SPEC = false;
	public boolean ifEMV_LOAD_UNSPEC = false;

	public int PowerKeyCount = 0;
	
	private GlobalTransData() {

	}

	public void init(Context context) {
		if (instance == null) {
			instance = new GlobalTransData();
		}
		this.mContext = context;
		
		// MODE_PRIVATE keeps the preference file readable only by this app's user id, and every
		// accessor below shares the one file.
		mPrefs = mContext.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
		mCurrTran = new CurrTranParam(mContext);
		mTerm = new TermParam(mContext);
		mTran = new TranParam(mContext);
        
        // Each slot from 0 to 64 gets an empty FieldInfo, so later code can read or write any
        // index in that range without a null check.
        mSendField = new FieldInfo[65];
        mRecvField = new FieldInfo[65];
        for (int i=0;i<65;i++) {
            mSendField[i] = new FieldInfo();
            mRecvField[i] = new FieldInfo();
        }
        
        mCurrTran.setAmt(null);
        vData = new verifyData();
	}

	public static GlobalTransData getInstance() {
		if (instance == null) {
			instance = new GlobalTransData();
		}
		return instance;
	}
	
	public void setKsn(String ksn){
		mEditor.putString(KSNPARAM, ksn);
		// commit writes synchronously and returns only after the write finishes, so a getter
		// called right after sees the new value.
		mEditor.commit();
	}
	public String getKsn(){
		// This default is returned only while no KSN has ever been stored under ksn_param.
		return mPrefs.getString(KSNPARAM, "11111111111111111111111111111111");
	}
	
	public void setAidInit(boolean aidinit){
		mEditor.putBoolean(AIDINIT, aidinit);
		mEditor.commit();
	}
	public boolean getAidInit(){
		return mPrefs.getBoolean(AIDINIT, false);
	}
	
	public void setCapkInit(boolean capkinit){
		mEditor.putBoolean(CAPKINIT,capkinit);
		mEditor.commit();
	}
	public boolean getCapkInit(){
		return mPrefs.getBoolean(CAPKINIT, false);
	}
	
	public void setPinpadMode(int pinpadmode){
		mEditor.putInt(PINPADMODE, pinpadmode);
		mEditor.commit();
	}
	public int getPinpadMode(){
		// Mode 1 is returned until a mode has been stored.
		return mPrefs.getInt(PINPADMODE,1);
	}
	
	public void setSpecialFont(boolean setfont){
		mEditor.putBoolean(SETFONT, setfont);
		mEditor.commit();
	}
	public boolean getSpecialFont(){
		// The result starts as true, so it stays true whatever was stored whenever the print
		// library is absent. The stored flag, which defaults to false, is read only when the
		// library exists.
		boolean bl=true;
		if(ServiceManager.getInstence().isPrintLibExist()){
			LogUtil.si(getClass(), "Print so exists");
			bl = mPrefs.getBoolean(SETFONT, false);
		}
		
		return bl;
	}

}
