package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;

    private static final String TAG = "AIDLPinpad";

    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();

    private int keyBoardMode = MODE_RANDOM;
    private byte[] randomKeys = null;
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    private boolean beep = true;
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    private sensorBroadcastReceiver receiver = null;
    private boolean ifDebufSN = true;

    private int ONEROW = 6;
    private int MAXINDEX = 64;
    private int MAXROWS = MAXINDEX / ONEROW;

    public PinpadBinder(Context ctx) {
        this.androidContext = ctx;
        this.spdev.PedSetIntervaltime(10);
        LogUtil.se(getClass(), "Get the PinpadBinder");
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();

        try {
            KeyTools.createEncFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.se(getClass(), "Failed to create Enc file " + e.getMessage());
        }
        receiver = new sensorBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        this.androidContext.registerReceiver(receiver, filter);
        PinpadBeepManager.getInstance().InitRadio();
    }

    @JavascriptInterface
    public void PinBeepStart() {
        PinpadBeepManager.getInstance().beep();
    }

    @JavascriptInterface
    public void setPinpadMode(int keyBoardMode) throws Exception {
        if (keyBoardMode != MODE_FIXED && keyBoardMode != MODE_RANDOM)
            throw new Exception("The pinpad mode went wrong");
        GlobalTransData.getInstance().setPinpadMode(keyBoardMode);
        this.keyBoardMode = keyBoardMode;
    }

    @JavascriptInterface
    public boolean loadMainKey(String keyValue) throws Exception {
        boolean result = false;
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("The key cannot be null");
        byte[] bufIn = new byte[keyValue.length() / 2 + (keyValue.length() % 2)];
        byte[] keyBytes = BCDHelper.stringToBcd(keyValue, keyValue.length());
        LogUtil.si(getClass(), "AIDL master key length is:" + keyValue.length());
        LogUtil.si(getClass(), "The AIDL master key byte length is:" + keyBytes.length);
        if (spdev.PedWriteTMK(keyBytes, 1, keyBytes.length) != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            KeyTools.SaveUploadKeyFile(1, 2, 0, 0, keyValue, 1);
            sTlk();
            result = true;
        }
        return result;
    }

    @JavascriptInterface
    public boolean loadMainKey(int index, String keyValue) throws Exception {
        boolean result = false;
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("The key cannot be null");
        byte[] bufIn = new byte[keyValue.length() / 2 + (keyValue.length() % 2)];
        byte[] keyBytes = BCDHelper.stringToBcd(keyValue, keyValue.length());
        LogUtil.si(getClass(), "AIDL master key index is:" + index);
        LogUtil.si(getClass(), "AIDL master key length is:" + keyValue.length());
        LogUtil.si(getClass(), "The AIDL master key byte length is:" + keyBytes.length);
        if (spdev.PedWriteTMK(keyBytes, index, keyBytes.length) != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            result = true;
        }
        return result;
    }

    @JavascriptInterface
    public boolean loadWorkKey(int tmkId, int keyType, int keyId, String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(),
                "loadWorkKey tmkid = " + tmkId + " keytype = " + keyType + " keyid = " + keyId + " keyValue = " + keyValue + " kcv = " + kcv);
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        if (keyValue.length() % 2 > 0)
            return false;
        if (kcv != null)
            return loadWorkKeyBytes(tmkId, keyType, keyId, BCDHelper.stringToBcd(keyValue, keyValue.length()),
                    BCDHelper.stringToBcd(kcv, kcv.length()));
        return loadWorkKeyBytes(tmkId, keyType, keyId, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkId, int keyType, int keyId, byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKeyBytes tmkid = " + tmkId + " keytype = " + keyType + " keyid = " + keyId);
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        byte[] bufChk = new byte[5];
        int iRet;
        if (kcv != null) {
            // check value: length byte followed by 4 check bytes
            bufChk[0] = 4;
            System.arraycopy(kcv, 0, bufChk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(bufChk, bufChk.length));
            iRet = spdev.PedWriteKey(keyType, keyId, tmkId, keyValue, 1, bufChk);
        } else {
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteKey(keyType, keyId, tmkId, keyValue, 0, kcv);
        }
        LogUtil.si(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
        return iRet == 0;
    }

    @JavascriptInterface
    public boolean loadWorkKey(String keyData) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyData == null)
            throw new Exception("KeyValue cannot be null");
        loadKey(keyData);
        return true;
    }

    @JavascriptInterface
    public boolean loadMacKey(String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        if (keyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        if (kcv != null)
            return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
        return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        if (keyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        byte[] bufIn = BCDHelper.stringToBcd(keyValue, keyValue.length());
        return spdev.PedWriteTAKNotDecrpt(bufIn, bufIn.length) > 0;
    }

    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadPinKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        if (keyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        if (kcv != null)
            return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
        return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadTDKey(String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadEncKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        if (keyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        if (kcv != null)
            return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
        return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public void inputOnlinePin(final String panBlock, byte[] pinLength) throws Exception {
        byte[] p;
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "PanBlock for " + panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
        SpButtonNum = 0;
        String len = "";
        for (int i = 0; i < pinLength.length; i++) {
            len += pinLength[i];
            if (i < pinLength.length - 1) {
                len += ',';
            }
        }
        LogUtil.si(getClass(), "Set length to " + len);
        LogUtil.si(getClass(), "Set the card number as " + this.mPosApp.mCurrTran.getCardNumber());
        String pan = panBlock;
        if (pan == null) {
            pan = "0000000000000000";
        } else if (pan.length() < 13) {
            pan = String.format(String.format("%%0%dd", 16 - pan.length()), 0) + pan;
        }
        // rightmost 12 digits, without the check digit
        pan = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] arrayOfByte1 = new byte[24];
        int count = 16 - pan.length();
        for (int i1 = 0; i1 < count; i1 = i1 + 1) {
           pan = "0" + pan;
        }

        System.arraycopy(pan.getBytes(), 0, arrayOfByte1, 0, 16);
        p = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(p, 0, arrayOfByte1, 16, 8);

        int iRet = this.mPosSecManager.PedGetPinBlock(1, 1, 0, 60 * 1000, arrayOfByte1,
                len);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public void inputOfflinePin(byte[] pinLength, final int timeout) {
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock = false;
        isDukptKey = false;
        String len = "";
        for (int i = 0; i < pinLength.length; i++) {
            len += pinLength[i];
            if (i < pinLength.length - 1) {
                len += ',';
            }
        }
        LogUtil.si(getClass(), "Set length to  " + len);
        LogUtil.si(getClass(), "The slot for " + 1);
        LogUtil.si(getClass(), "timeout " + timeout);

        int iRet = 0;
        if (timeout < 0)
            iRet = this.mPosSecManager.PedVerifyPlainPin(0, 0, 5 * 60 * 1000, len);
        else
            iRet = this.mPosSecManager.PedVerifyPlainPin(0, 0, timeout > 1000 ? timeout : timeout * 1000, len);

        LogUtil.si(getClass(), "PedVerifyPlainPin iRet = " + iRet);
    }

    @JavascriptInterface
    public void setOnPinInputListener(final OnPinInputListener listener) throws Exception {
        LogUtil.si(getClass(), "setOnPinInputListener---0");
        if (listener == null)
            throw new Exception("The OnPinInputListener cannot be null");
        if (this.pinpad_listener == null) {
            LogUtil.si(getClass(), "Pinpad_listener is empty");
            this.pinpad_listener = listener;
        } else {
            LogUtil.si(getClass(), "Pinpad_listener isn't empty");
            this.pinpad_listener = listener;
        }
    }


    @JavascriptInterface
    public String calcMAC(String data, int mode) throws Exception {
        validateW9110();
        if (data == null)
            throw new Exception("Data should not be null");
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3)
            throw new Exception("MAC encryption mode error");
        if (mode == 3) {
            byte[] result = mac(data);
            LogUtil.si(getClass(),
                    "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(result, result.length));
            return BCDHelper.bcdToString(result, 0, result.length);
        }
        byte[] arrayMacOut = new byte[16];
        byte[] arrayMac = new byte[8];
        byte[] bufIn = new byte[data.length() / 2 + (data.length() % 2)];
        byte[] iRet = data.toString().getBytes();
        iRet = BCDASCII.fromASCIIToBCD(iRet, 0, iRet.length, false);
        spdev.PedGetMac(2, iRet.length, iRet, arrayMacOut, mode);
        System.arraycopy(arrayMacOut, 0, arrayMac, 0, 8);
        LogUtil.si(getClass(),
                "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(arrayMac, arrayMac.length));
        return BCDHelper.bcdToString(arrayMac, 0, arrayMac.length);
    }

    @JavascriptInterface
    public String calcMAC(byte[] data, int mode) throws Exception {
        validateW9110();
        if (data == null)
            throw new Exception("Data should not be null");
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3)
            throw new Exception("MAC encryption mode error");
        if (mode == 3) {
            byte[] result = mac(data);
            LogUtil.si(getClass(),
                    "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(result, result.length));
            return BCDHelper.bcdToString(result, 0, result.length);
        }
        byte[] arrayMacOut = new byte[16];
        byte[] arrayMac = new byte[8];

        spdev.PedGetMac(2, data.length, data, arrayMacOut, mode);
        System.arraycopy(arrayMacOut, 0, arrayMac, 0, 8);
        LogUtil.si(getClass(),
                "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(arrayMac, arrayMac.length));
        return BCDHelper.bcdToString(arrayMac, 0, arrayMac.length);
    }

    @JavascriptInterface
    public String encryptMagTrack(String track) throws Exception {
        validateW9110();
        if (track == null)
            throw new Exception("Data should not be null");

        LogUtil.si(getClass(), "TrackValue length = " + track.length());
        SpFunctions dev = new SpFunctions();
        String m_pTrack = track.replace('=', 'D');
        LogUtil.si(getClass(), "The equal sign is replaced by D, data srcData length " + m_pTrack.length());
        int len = m_pTrack.length();
        if (len > 50) {
            String strLen = AppUtil.fillZeroLeft(len + "", 4);
            m_pTrack = strLen + m_pTrack;
        } else {
            m_pTrack = len + m_pTrack;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "Add length to the data srcData, length " + m_pTrack.length());

        len = m_pTrack.length();
        if (len % 16 != 0) {
            String str = "0000000000000000";
            len = 16 - (len % 16);
            m_pTrack += str.substring(0, len);
        }
        LogUtil.si(getClass(), "Data srcData after 0, length " + m_pTrack.length());

        byte[] buffer = m_pTrack.getBytes();
        byte[] bufIn = new byte[m_pTrack.length() / 2 + (m_pTrack.length() % 2)];
        byte[] b = BCDHelper.stringToBcd(m_pTrack, m_pTrack.length());
        LogUtil.si(getClass(), "bcdData[" + b.length + "]");
        int slen = b.length;
        byte[] desOut = new byte[b.length];
        dev.PedDes(6, slen, b, desOut, 1);
        m_pTrack = new String(desOut);
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + m_pTrack);
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(desOut, desOut.length));
        return BCDHelper.bcdToString(desOut, 0, desOut.length);
    }

    @JavascriptInterface
    public boolean format() throws Exception {
        int iRet = spdev.PedErase();

        if (KeyTools.GetKeyString(1, 16) != null) {
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {
            }
        }
        try {
            KeyTools.deleteAllPersistFiles();
        } catch (Exception e) {

        }

        if (iRet == 0) {
            LogUtil.si(getClass(), "format() sucess");
            return true;
        }
        return false;
    }

    @JavascriptInterface
    private boolean loadKey(String keyData) throws Exception {
        boolean result = false;
        validateW9110();
        int iRet;
        if (keyData.length() < 55)
            return result;
        LogUtil.si(getClass(), "The key data that needs to be loaded is :" + keyData);
        String tempKeyData = keyData;
        String strData;
        String strChk;
        for (int i = 0; i < keyData.length(); i += 54, tempKeyData = keyData.substring(i, keyData.length())) {
            strData = keyData.substring(i + 4, i + 4 + 32);
            strChk = keyData.substring(i + 38, i + 38 + 16);
            byte[] bufIn = BCDHelper.stringToBcd(strData, strData.length());
            byte[] bufChk = BCDHelper.stringToBcd(strChk, strChk.length());
            LogUtil.si(getClass(), "strData :" + strData);
            LogUtil.si(getClass(), "strChk :" + strChk);
            iRet = 0;
            if (tempKeyData.startsWith("97")) {
                LogUtil.si(getClass(), " Prepare to load the 97 key");
                iRet = this.spdev.PedWriteTRK(1, bufIn, 16, bufChk);
                LogUtil.si(getClass(), " iRet97>>>>>>>>>" + iRet);
            }
            if (tempKeyData.startsWith("98")) {
                LogUtil.si(getClass(), " Prepare to load the 98 key");
                iRet = this.spdev.PedWriteTPK(1, bufIn, 16, bufChk);
                LogUtil.si(getClass(), "iRet98>>>>>>>>>" + iRet);
            }
            if (tempKeyData.startsWith("99")) {
                LogUtil.si(getClass(), " Prepare to load the 99 key");
                iRet = this.spdev.PedWriteTAK(1, bufIn, 16, bufChk);
                LogUtil.si(getClass(), "iRet99>>>>>>>>>" + iRet);
            }
            if (iRet != 0)
                return result;
        }
        return true;
    }

    public class sensorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");

            switch (intent.getIntExtra("state", -1)) {
                case 1:
                    try {
                        //delete key file when dismantle;
                        if (KeyTools.GetKeyString(1, 16) != null) {
                            validateSdkVersion("2.1.26_20170608");
                            mPosSecManager.PedSetWriteKeyResult(1, 0);
                        }
                        KeyTools.deleteAllPersistFiles();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
