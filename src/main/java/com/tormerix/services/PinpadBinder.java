/*
 * Exposes a POS pinpad's key loading, encryption, MAC and PIN entry as JavaScript-callable and
 * plain Java methods. Each method hands its work to a shared SpFunctions instance or to the
 * platform PosSecurityManager. Keys are addressed in three ways: plain slots written directly,
 * rows of work keys under a main key (two-argument getKeyIndex), and areas 1–60 whose keys live in
 * KeyTools files and are written again into fixed scratch slots before every use. The PIN entry
 * methods register the inner PinEventListener, which forwards keyboard, result and error events to
 * the OnPinInputListener from setOnPinInputListener, so that listener must be set before any entry
 * starts. Device return codes mostly become booleans, while the encryption, decryption and MAC
 * paths throw through checkDeviceResult.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * androidContext, registerReceiver and the validate... helpers are not declared in this class, so
 * they come from BaseService. Area-style methods with area 0 hand off to the row-based "New"
 * methods, and area 1–60 methods go through the KeyTools files and scratch slots.
 */
public class PinpadBinder extends BaseService {
    /**
     * setPinpadMode accepts only these two values. In MODE_FIXED, onKeyboardShow gives the
     * listener the digits in order and setPinpadLayout later remaps the layout with randomKeys. In
     * MODE_RANDOM, the platform's key order is passed through unchanged.
     */
    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;

    private static final String TAG = "AIDLPinpad";

    // platform pinpad callback
    private OnPinInputListener pinpad_listener = null;
    /**
     * Shared device handle for most key writes, DES and MAC calls. The constructor gives only this
     * instance a 10 interval. The magnetic-track encryptors create their own SpFunctions for the
     * DES call.
     */
    private SpFunctions spdev = new SpFunctions();
    // set while loadProtectKeyNew or loadDukptTLK retries after a format, so that a TLK still reported ends it
    private boolean tlkFormatRetry = false;

    /**
     * Platform security manager. It drives PIN entry (PedGetPinBlock, PedVerifyPlainPin), keyboard
     * layout and the SM2/SM3 calls. It also receives best-effort SysSetWriteKeyResult reports
     * after key writes.
     */
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    /**
     * Transaction singleton. onPedPinBlockRet writes the PIN block into mSendField[52], the PIN
     * methods log the card number from mCurrTran, and vData.appPackageName is the caller checked
     * by OwnerPermission.
     */
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    /**
     * One listener instance serves every PIN entry. Each entry method registers it, and
     * onPedPinBlockRet and the EVENT_PIN branch of onError unregister it once the entry ends.
     */
    private PinEventListener pinEventListener = new PinEventListener();

    //button mode 0.random 1.sequence
    private int keyBoardMode = MODE_RANDOM;
    //random button array
    private byte[] randomKeys = null;
    //Online pin receiver listener
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    //is beep
    private boolean beep = true;
    //number of keyboard buttons
    private int SpButtonNum = 0;
    /**
     * Cleared at the start of each PIN entry. onKeyboardShow sets it, so only the first
     * keyboard-show event of an entry reaches the listener and the layout capture.
     */
    private boolean ListenerLock = false;
    /**
     * Set true only by inputOnlinePinDukpt and false by the other entry methods. onPedPinBlockRet
     * reads it to choose between filling field 52 and passing the raw data on.
     */
    private boolean isDukptKey = false;

    /**
     * Registered once in the constructor. It wipes the persisted key files when the sensor
     * broadcast carries state 1.
     */
    private sensorBroadcastReceiver receiver = null;
    /**
     * Starts true and nothing here changes it. While it is true, LoadKeySM4 passes ALG_DES instead
     * of ALG_SM4.
     */
    private boolean ifDebufSN = true;

    /**
     * Each main key row holds six slots. getKeyIndex places the MAC key at offset 1, the PIN key
     * at 3 and the track/data key at 5 within a row.
     */
    private int ONEROW = 6;
    private int MAXINDEX = 64;
    /**
     * MAXROWS = 64 / 6 = 10 by integer division, so main key indexes 1..10 pass getKeyIndex and
     * the KCV "New" loaders.
     */
    private int MAXROWS = MAXINDEX / ONEROW;

    /**
     * Builds the binder around a context. The pinpad mode persisted by setPinpadMode is restored
     * here, so a new instance keeps the last chosen keyboard mode.
     */
    public PinpadBinder(Context ctx) {
        this.androidContext = ctx;
        this.spdev.PedSetIntervaltime(10);
        LogUtil.se(getClass(), "Get the PinpadBinder");
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();

        // A failure to create the enc file is only logged, so construction still finishes and key
        // methods remain callable.
        try {
            KeyTools.createEncFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.se(getClass(), "Failed to create Enc file " + e.getMessage());
        }
        receiver = new sensorBroadcastReceiver();
        // registerReceiver is passed true because the device sends this broadcast from outside
        // this app (see the next comment). onReceive only acts on "state" 1.
        IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        // The device sends it from outside this app.
        registerReceiver(receiver, filter, true);
        // Prepares the beep player used by PinBeepStart. PinEventListener calls PinBeepStart on
        // key input, on the PIN result and on cancel.
        PinpadBeepManager.getInstance().InitRadio();
    }

    /**
     * Plays one beep through PinpadBeepManager. PinEventListener calls it on keystrokes, on a
     * received PIN block and on cancel or bypass.
     */
    @JavascriptInterface
    public void PinBeepStart() {
        PinpadBeepManager.getInstance().beep();
    }

    /**
     * Checks the value, persists it in GlobalTransData and copies it to the field. Any value other
     * than 0 or 1, such as 2, throws before anything is stored.
     */
    @JavascriptInterface
    public void setPinpadMode(int keyBoardMode) throws Exception {
        if (keyBoardMode != MODE_FIXED && keyBoardMode != MODE_RANDOM)
            throw new Exception("The pinpad mode went wrong");
        GlobalTransData.getInstance().setPinpadMode(keyBoardMode);
        this.keyBoardMode = keyBoardMode;
    }

    /**
     * Writes a hex master key into TMK index 1. For example, 32 hex characters pack to 16 bytes,
     * and that byte count is passed as the length. A device failure returns false instead of
     * throwing. Only success saves an upload record (1, 2, 0, 0) and broadcasts through sTlk. Both
     * outcomes report 0 or 2 to SysSetWriteKeyResult, ignoring any exception.
     */
    @JavascriptInterface
    public boolean loadMainKey(String keyValue) throws Exception {
        boolean result = false;
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("The key cannot be null");
        // The hex string is packed two characters per byte. An odd length is not checked here,
        // unlike the work key loaders.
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
            // Saves the key for upload before the broadcast. sTlk's broadcast follows each
            // successful load that records an upload entry.
            KeyTools.SaveUploadKeyFile(1, 2, 0, 0, keyValue, 1);
            sTlk();
            result = true;
        }
        return result;
    }

    /**
     * Same write as the one-argument overload, but into the given TMK index. It saves no upload
     * record and sends no sTlk broadcast, so only the device keeps this key.
     */
    @JavascriptInterface
    public boolean loadMainKey(int index, String keyValue) throws Exception {
        boolean result = false;
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("The key cannot be null");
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

    /**
     * Front end for a work key under TMK tmkId. An odd hex length returns false here, where the
     * other hex loaders throw. A null kcv loads without a check value.
     */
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

    /**
     * Builds the 5-byte check buffer and writes the key with PedWriteKey. The flag is 1 when a
     * check value is given and 0 otherwise. Returns true only for device code 0.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkId, int keyType, int keyId, byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKeyBytes tmkid = " + tmkId + " keytype = " + keyType + " keyid = " + keyId);
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        byte[] bufChk = new byte[5];
        int iRet;
        if (kcv != null) {
            // check value: length byte followed by up to 4 check bytes
            bufChk[0] = (byte) Math.min(kcv.length, 4);
            // Copies at most four check bytes after the count byte. An 8-byte kcv gives {4, k0,
            // k1, k2, k3}. A 2-byte kcv gives {2, k0, k1, 0, 0}.
            System.arraycopy(kcv, 0, bufChk, 1, bufChk[0]);
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(bufChk, bufChk.length));
            iRet = spdev.PedWriteKey(keyType, keyId, tmkId, keyValue, 1, bufChk);
        } else {
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            // Without a check value, flag 0 and a null buffer are passed instead of the zeroed
            // bufChk.
            iRet = spdev.PedWriteKey(keyType, keyId, tmkId, keyValue, 0, kcv);
        }
        LogUtil.si(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Loads one or more 54-character key records through loadKey. Input of the wrong length
     * returns false rather than throwing.
     */
    @JavascriptInterface
    public boolean loadWorkKey(String keyData) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyData == null)
            throw new Exception("KeyValue cannot be null");
        return loadKey(keyData);
    }

    /**
     * Hex front end for the MAC key. An odd length throws. The packed bytes go to loadMacKeyBytes,
     * which writes TAK index 1.
     */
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

    /**
     * Writes the MAC key bytes with PedWriteTAKNotDecrpt, which takes no check value and no main
     * key index. Returns true only for device code 0.
     */
    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue cannot be null");
        if (keyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        byte[] bufIn = BCDHelper.stringToBcd(keyValue, keyValue.length());
        return spdev.PedWriteTAKNotDecrpt(bufIn, bufIn.length) == 0;
    }

    /**
     * Hex front end for the PIN key. An odd length throws. loadPinKeyBytes writes the bytes to TPK
     * index 1.
     */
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

    /**
     * Hex front end for the track/data key. An odd length throws. loadTDKeyBytes writes the bytes
     * through PedWriteTRK to index 1.
     */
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

    /**
     * Starts online PIN entry with key index 1 and a 60 second timeout. The call returns once
     * entry is started. The PIN block, errors and keystrokes arrive later through PinEventListener
     * and go to pinpad_listener. This is the only entry method that calls AppUtil.TransStart.
     * TransEnd is called from the listener when the entry finishes.
     */
    @JavascriptInterface
    public void inputOnlinePin(final String panBlock, byte[] pinLength) throws Exception {
        byte[] p;
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "PanBlock for " + (panBlock != null ? "****" : null));
        validateW9110();
        // Clears both flags before registering, so the new entry's first keyboard-show is handled
        // and its result is parsed as a non-DUKPT block.
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
        // Reset so that setPinpadLayout, if called before the keyboard appears, sizes the layout
        // from the pinpad version alone. onKeyboardShow then sets the real button count.
        SpButtonNum = 0;
        String len = "";
        // Joins the allowed lengths with commas. For example, {0, 4, 5, 6} becomes "0,4,5,6", the
        // string PedGetPinBlock receives.
        for (int i = 0; i < pinLength.length; i++) {
            len += pinLength[i];
            if (i < pinLength.length - 1) {
                len += ',';
            }
        }
        LogUtil.si(getClass(), "Set length to " + len);
        LogUtil.si(getClass(), "Set the card number as " + (this.mPosApp.mCurrTran.getCardNumber() != null ? "****" : null));
        String pan = panBlock;
        // A null PAN becomes sixteen zeros. A PAN shorter than 13 digits is left-padded to 16. For
        // example, "12345" becomes eleven zeros followed by "12345", so the 13-character substring
        // below always exists.
        if (pan == null) {
            pan = "0000000000000000";
        } else if (pan.length() < 13) {
            pan = String.format(String.format("%%0%dd", 16 - pan.length()), 0) + pan;
        }
        // rightmost 12 digits, without the check digit
        pan = pan.substring(pan.length() - 13, pan.length() - 1);
        // Layout of the PAN input: 16 ASCII digits, then 8 zero bytes. The PAN digits are taken
        // from a 19-digit "6222021234567890123" as "123456789012" and padded to
        // "0000123456789012".
        byte[] pinBlockPan = new byte[24];
        // The substring is always 12 characters long, so count is 4 and the string becomes exactly
        // 16 digits before it is copied.
        int count = 16 - pan.length();
        for (int i = 0; i < count; i++) {
           pan = "0" + pan;
        }

        System.arraycopy(pan.getBytes(), 0, pinBlockPan, 0, 16);
        p = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(p, 0, pinBlockPan, 16, 8);

        // The platform result code is only logged. The outcome of the entry is delivered through
        // onPedPinBlockRet or onError.
        int iRet = this.mPosSecManager.PedGetPinBlock(1, 1, 0, 60 * 1000, pinBlockPan,
                len);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    /**
     * Starts offline plain-PIN verification. It does not call validateW9110 or TransStart.
     * onPedVerifyPin reports the result as a confirm or as error 0xFFFF.
     */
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
        // Timeouts are read as seconds up to 1000 and as milliseconds above it. For example, 30
        // gives 30000 ms, 5000 gives 5000 ms and 1000 gives 1000000 ms. A negative value means
        // five minutes, and 0 is passed as 0.
        if (timeout < 0)
            iRet = this.mPosSecManager.PedVerifyPlainPin(0, 0, 5 * 60 * 1000, len);
        else
            iRet = this.mPosSecManager.PedVerifyPlainPin(0, 0, timeout > 1000 ? timeout : timeout * 1000, len);

        LogUtil.si(getClass(), "PedVerifyPlainPin iRet = " + iRet);
    }

    /**
     * Stores the callback used by every PinEventListener event and by the broadcast path of
     * inputOnlinePinByArea. Both branches replace any previous listener, and null throws.
     */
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


    /**
     * Computes an 8-byte MAC of a string. Mode 3 runs the software mac over the MAC key
     * (encryptData type 3). Modes 0–2 ask the pinpad with key index 2. Any other mode throws. The
     * result is a hex string.
     */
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
        // The device fills up to 16 bytes. Only the first 8 are kept as the MAC.
        byte[] arrayMacOut = new byte[16];
        byte[] arrayMac = new byte[8];
        // The string's ASCII bytes go through fromASCIIToBCD before the MAC, so the data is read
        // as hex text rather than as raw characters.
        byte[] macData = data.getBytes();
        macData = BCDASCII.fromASCIIToBCD(macData, 0, macData.length, false);
        int ret = spdev.PedGetMac(2, macData.length, macData, arrayMacOut, mode);
        checkDeviceResult(ret, "MAC calculation");
        System.arraycopy(arrayMacOut, 0, arrayMac, 0, 8);
        LogUtil.si(getClass(),
                "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(arrayMac, arrayMac.length));
        return BCDHelper.bcdToString(arrayMac, 0, arrayMac.length);
    }

    /**
     * Raw-byte variant of calcMAC. Modes 0–2 pass the bytes to PedGetMac unchanged. Mode 3 runs
     * the software mac over them directly, with no hex parsing or odd-length padding.
     */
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

        int iRet = spdev.PedGetMac(2, data.length, data, arrayMacOut, mode);
        checkDeviceResult(iRet, "MAC calculation");
        System.arraycopy(arrayMacOut, 0, arrayMac, 0, 8);
        LogUtil.si(getClass(),
                "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(arrayMac, arrayMac.length));
        return BCDHelper.bcdToString(arrayMac, 0, arrayMac.length);
    }

    /**
     * Encrypts magnetic track data with the key PedDes calls 6, the same key encryptData uses for
     * type 2. The input is prefixed with its length, zero-padded to a multiple of 16 hex digits,
     * packed and encrypted. The cipher bytes come back as hex. A device error throws through
     * checkDeviceResult.
     */
    @JavascriptInterface
    public String encryptMagTrack(String track) throws Exception {
        validateW9110();
        if (track == null)
            throw new Exception("Data should not be null");

        LogUtil.si(getClass(), "TrackValue length = " + track.length());
        SpFunctions dev = new SpFunctions();
        // '=' becomes 'D' so the track is valid hex before packing. For example, "1234=5678"
        // becomes "1234D5678".
        String m_pTrack = track.replace('=', 'D');
        LogUtil.si(getClass(), "The equal sign is replaced by D, data srcData length " + m_pTrack.length());
        int len = m_pTrack.length();
        // Lengths above 50 get a 4-digit zero-filled prefix, such as 60 becoming "0060". Shorter
        // lengths are prefixed as plain decimal, such as 9 becoming "9". "1234D5678" therefore
        // becomes "91234D5678".
        if (len > 50) {
            String strLen = AppUtil.fillZeroLeft(len + "", 4);
            m_pTrack = strLen + m_pTrack;
        } else {
            m_pTrack = len + m_pTrack;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "Add length to the data srcData, length " + m_pTrack.length());

        len = m_pTrack.length();
        // Pads to the next multiple of 16 hex digits. The 10-character "91234D5678" gains six
        // zeros and packs to 8 bytes.
        if (len % 16 != 0) {
            String str = "0000000000000000";
            len = 16 - (len % 16);
            m_pTrack += str.substring(0, len);
        }
        LogUtil.si(getClass(), "Data srcData after 0, length " + m_pTrack.length());

        byte[] b = BCDHelper.stringToBcd(m_pTrack, m_pTrack.length());
        LogUtil.si(getClass(), "bcdData[" + b.length + "]");
        int slen = b.length;
        byte[] desOut = new byte[b.length];
        int iRet = dev.PedDes(6, slen, b, desOut, 1);
        checkDeviceResult(iRet, "Encryption");
        // m_pTrack is reused only to log the cipher bytes as text. The returned value is the hex
        // form below.
        m_pTrack = new String(desOut);
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + m_pTrack);
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(desOut, desOut.length));
        return BCDHelper.bcdToString(desOut, 0, desOut.length);
    }

    /**
     * Erases the pinpad keys, then deletes every persisted key file whether or not the erase
     * worked. If an SN key was stored, it first tries PedSetWriteKeyResult(1, 0), ignoring any
     * exception. Returns true only when PedErase returned 0. loadProtectKeyNew and loadDukptTLK
     * call it to clear an existing TLK.
     */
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

    /**
     * Parses records of 54 hex characters. Characters 0–1 are a tag, 4–35 are a 16-byte key and
     * 38–53 are an 8-byte check value. Tag "97" writes TRK, "98" writes TPK and "99" writes TAK,
     * each at index 1. Input that is empty, shorter than 54 characters or not a multiple of 54
     * returns false.
     */
    @JavascriptInterface
    private boolean loadKey(String keyData) throws Exception {
        boolean result = false;
        validateW9110();
        int iRet;
        if (keyData.length() < 54 || keyData.length() % 54 != 0)
            return result;
        LogUtil.si(getClass(), "The key data that needs to be loaded is :" + keyData);
        String tempKeyData = keyData;
        String strData;
        String strChk;
        // tempKeyData is always the suffix starting at the current record. Its first two
        // characters select the key type, so 108 characters are handled as two records.
        for (int i = 0; i < keyData.length(); i += 54, tempKeyData = keyData.substring(i, keyData.length())) {
            strData = keyData.substring(i + 4, i + 4 + 32);
            strChk = keyData.substring(i + 38, i + 38 + 16);
            byte[] bufIn = BCDHelper.stringToBcd(strData, strData.length());
            byte[] bufChk = BCDHelper.stringToBcd(strChk, strChk.length());
            LogUtil.si(getClass(), "strData :" + strData);
            LogUtil.si(getClass(), "strChk :" + strChk);
            iRet = 0;
            // A tag other than 97, 98 or 99 leaves iRet at 0, so that record is skipped without
            // failing the whole load.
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
            // Stops at the first failed write and returns false. Records already written stay on
            // the device.
            if (iRet != 0)
                return result;
        }
        return true;
    }

	/**
	 * Set the virtual keyboard layout
	 * @param buf layout value of the keys, 96 or 104 bytes long
	 * @throws Exception
	 */
	@JavascriptInterface
	public void setPinpadLayout(byte[] buf) throws Exception {
		// The layout length depends on SpButtonNum, which onKeyboardShow sets. With 12 buttons
		// only 96 bytes are accepted. With 13 buttons the layout is 104 bytes and a 96- or
		// 104-byte buf is accepted. With 0 or any other count, ifSpVersionDown356 decides between
		// those two rules. Any other length throws before the device is called.
		byte[] layout = null;
		
		if(SpButtonNum == 0) {
			if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
				layout = new byte[16 * 6];
				
				if(buf.length != 16*6) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
				
			} else {
				layout = new byte[8*13];
				
				if(buf.length != 16*6 && buf.length != 8*13) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
			}
		} else if(SpButtonNum == 12){
			layout = new byte[16*6];
			
			if(buf.length != 16*6) {
				throw new Exception("SetPinpadLayout error of key-value length");
			}
		} else if(SpButtonNum == 13){
			layout = new byte[8*13];
			
			if(buf.length != 16*6 && buf.length != 8*13) {
				throw new Exception("SetPinpadLayout error of key-value length");
			}
		} else {
			if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
				layout = new byte[16 * 6];
				
				if(buf.length != 16*6) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
				
			} else {
				layout = new byte[8*13];
				
				if(buf.length != 16*6 && buf.length != 8*13) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
			}
		}
		
		// A 96-byte buf copied into a 104-byte layout leaves the last 8 bytes zero.
		System.arraycopy(buf, 0, layout, 0, buf.length);
		
		int iret = 0;
		// Fixed mode shows the digits in order, so the layout must be remapped to the platform's
		// real key order. randomKeys must already hold the keys captured by onKeyboardShow.
		if (keyBoardMode == MODE_FIXED) {
			
			byte[] ranLayout = new byte[layout.length];
			
			switchFixToRandomBytes(ranLayout, layout, randomKeys);
			
			LogUtil.si(getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = " + 
			BCDHelper.hex2DebugHexString(ranLayout, ranLayout.length));
			
			iret = mPosSecManager.PedSetKeyLayout(ranLayout, 0);
			
		} else {
			iret = mPosSecManager.PedSetKeyLayout(layout, 0);
		}
		
		LogUtil.si(PinpadBinder.this.getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iret);
	}

	/**
	 * Copies sourceBytes to desBytes, then replaces the 8-byte block at position i (for i 0–8 and
	 * 10) with the source block of digit random[i]. Block 9 and any blocks after 10 keep their
	 * source bytes. With random[0] = '3', block 0 receives source bytes 16–23.
	 */
	@JavascriptInterface
	private void switchFixToRandomBytes(byte[] desBytes, byte[] sourceBytes, byte[] random) {
		
		LogUtil.si(getClass(), "switchFixToRandomBytes");
		LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
		
		System.arraycopy(sourceBytes, 0, desBytes, 0, sourceBytes.length);
		LogUtil.si(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(desBytes, desBytes.length));
		int i = 0;
		for ( i = 0; i < random.length; i++) {
			
			// Entry 9 is not a digit key here. onKeyboardShow also leaves index 9 unchanged, so
			// its block keeps its own source position.
			if (i == 9) {
				continue;

			}
			
			if (i > 10) {
				break;
			}
			LogUtil.si(PinpadBinder.this.getClass(), "i = " + i+" random[i] = " + random[i]);
			// ASCII digit '0' maps to the block at offset 80, digit n to block n-1
			int pos = 0; 
			// For example, '0' (48) maps to offset 80, '1' to 0 and '9' to 64. Every offset plus 8
			// stays within the 96- and 104-byte layouts.
			if (random[i] - 48 == 0) {
				pos = 80;
			} else {
				pos = (random[i] - 48 - 1) * 8;
			}
			
			LogUtil.si(PinpadBinder.this.getClass(), "pos = " + (random[i] - 48 - 1) * 8);
			
			System.arraycopy(sourceBytes, pos, desBytes, i * 8, 8);

		}
	}
	


	/**
	 * Reports whether the device declares the "com.pos.service.keypad" system feature. True means
	 * a physical keypad and false means a virtual one.
	 */
	@JavascriptInterface
	private boolean judgePhysicalKeyBoard() {
		LogUtil.si(getClass(), "judgePhysicalKeyBoard1");
		PackageManager pm = androidContext.getPackageManager();
		boolean supportPhysickey = false;
		LogUtil.si(getClass(), "judgePhysicalKeyBoard2");
		supportPhysickey = pm.hasSystemFeature("com.pos.service.keypad");
		if (supportPhysickey) {
			LogUtil.si(getClass(), "judgePhysicalKeyBoard--physical");
			return true;
		}

		LogUtil.si(getClass(), "judgePhysicalKeyBoard--virtual");
		return false;
	}
	
	/**
	 * Writes the MAC key (TAK) at index 1, with a 5-byte check buffer holding a count and up to
	 * four check bytes when checkValue is given, or null otherwise. Returns true only for device
	 * code 0.
	 */
	@JavascriptInterface
	public boolean loadMacKeyBytes(byte[] keyValue, byte[] checkValue) throws Exception {
		LogUtil.si(getClass(), "loadMacKeyBytes");
		
		validateW9110();
		
		if (keyValue == null) {
			throw new Exception("KeyValue should not be null");
		}
		int iRet = -1;
		byte[] check = new byte[5];
		
		if (checkValue != null) {
			// For example, a 3-byte check value gives {3, c0, c1, c2, 0}. Anything longer than 4
			// bytes is cut to its first four.
			check[0] = (byte) Math.min(checkValue.length, 4);
			System.arraycopy(checkValue, 0, check, 1, check[0]);
			
			LogUtil.si(getClass(), "loadWorkKey[bufIn]:"
					+ BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			LogUtil.si(getClass(), "loadWorkKey[bufchk]:"
					+ BCDHelper.hex2DebugHexString(check, check.length));
			iRet = spdev.PedWriteTAK(1, keyValue, keyValue.length, check);
		} else {
			LogUtil.si(getClass(), "loadWorkKey[bufIn]:"
					+ BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			iRet = spdev.PedWriteTAK(1, keyValue, keyValue.length, null);
		}

		LogUtil.si(getClass(), "loadWorkKey[iRet]:" + iRet);

		boolean resultSuccess = iRet == 0 ? true : false;
		return resultSuccess;
	}


	/**
	 * Same check-buffer handling as loadMacKeyBytes, but writes the PIN key with PedWriteTPK at
	 * index 1.
	 */
	@JavascriptInterface
	public boolean loadPinKeyBytes(byte[] keyValue, byte[] checkValue) throws Exception {
		LogUtil.si(getClass(), "loadPinKeyBytes");
		
		validateW9110();
		
		if (keyValue == null) {
			throw new Exception("KeyValue should not be null");
		}
		int iRet = -1;
		byte[] check = new byte[5];
		
		if (checkValue != null) {
			check[0] = (byte) Math.min(checkValue.length, 4);
			System.arraycopy(checkValue, 0, check, 1, check[0]);
			
			LogUtil.si(getClass(), "loadWorkKey[bufIn]:"
					+ BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			LogUtil.si(getClass(), "loadWorkKey[bufchk]:"
					+ BCDHelper.hex2DebugHexString(check, check.length));
			iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, check);
		} else {
			LogUtil.si(getClass(), "loadWorkKey[bufIn]:"
					+ BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, null);
		}

		LogUtil.si(getClass(), "loadPinKey[iRet]:" + iRet);

		boolean resultSuccess = iRet == 0 ? true : false;
		return resultSuccess;
	}


	/**
	 * Same check-buffer handling, but writes the track/data key with PedWriteTRK at index 1.
	 */
	@JavascriptInterface
	public boolean loadTDKeyBytes(byte[] keyValue, byte[] checkValue) throws Exception {
		LogUtil.si(getClass(), "loadTDKeyBytes");
		
		validateW9110();
		if (keyValue == null) {
			throw new Exception("KeyValue should not be null");
		}
		int iRet = -1;
		byte[] check = new byte[5];
		
		if (checkValue != null) {
			check[0] = (byte) Math.min(checkValue.length, 4);
			System.arraycopy(checkValue, 0, check, 1, check[0]);
			
			LogUtil.si(getClass(), "loadWorkKey[bufIn]:"
					+ BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			LogUtil.si(getClass(), "loadWorkKey[bufchk]:"
					+ BCDHelper.hex2DebugHexString(check, check.length));
			iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, check);
		} else {
			LogUtil.si(getClass(), "loadWorkKey[bufIn]:"
					+ BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, null);
		}

		LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);

		boolean resultSuccess = iRet == 0 ? true : false;
		return resultSuccess;
	}


	/**
	 * Packs the hex data and encrypts it in place with the key PedDes selects for each keyType.
	 * Type 1 uses 10, 2 uses 6, 3 uses 11, 4 uses 9 and 5 uses 12. Output length equals input
	 * length, so 16 hex characters return 16 hex characters. An unknown type throws, and a device
	 * error throws from checkDeviceResult.
	 */
	@JavascriptInterface
	public String encryptData(int keyType, String data) throws Exception {
		validateW9110();
		
		if(data == null) {
			throw new Exception("Data should not be null");
		}
		
		byte[] plainBuff1 = BCDHelper.stringToBcd(data, data.length());
		
		LogUtil.si(getClass(), "bcdData[" + plainBuff1.length + "]");
		byte[] cipherBuff = new byte[plainBuff1.length];
		int iRet = -1;
		switch (keyType) {
		case 1:
			iRet = spdev.PedDes(10,  plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 2:
			iRet = spdev.PedDes(6, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 3:
			iRet = spdev.PedDes(11, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 4:
			iRet = spdev.PedDes(9, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 5:
			iRet = spdev.PedDes(12, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		default:
			throw new Exception("KeyType does not exist");
		}
		
		checkDeviceResult(iRet, "Encryption");
		LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(cipherBuff, cipherBuff.length));
		return BCDHelper.bcdToString(cipherBuff, 0, cipherBuff.length);
	}

	/**
	 * Decrypts with the same keyType-to-PedDes mapping as encryptData, passing 0 as the last
	 * argument. Type 1 (the PIN key) throws instead, as does any type outside 1–5.
	 */
	@JavascriptInterface
	public String decryptData(int keyType, String data) throws Exception {
		validateW9110();
		
		if(data == null) {
			throw new Exception("Data should not be null");
		}
		
		byte[] cipherBuff1 = BCDHelper.stringToBcd(data, data.length());
		
		LogUtil.si(getClass(), "bcdData[" + cipherBuff1.length + "]"+ " :" + BCDHelper.hex2DebugHexString(cipherBuff1, cipherBuff1.length));
		byte[] plainBuff = new byte[cipherBuff1.length];

		int iRet = -1;
		switch (keyType) {
		case 1:
			throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
		case 2:
			iRet = spdev.PedDes(6, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		case 3:
			iRet = spdev.PedDes(11, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		case 4:
			iRet = spdev.PedDes(9, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		case 5:
			iRet = spdev.PedDes(12, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		default:
			throw new Exception("KeyType does not exist");
		}
		
		checkDeviceResult(iRet, "Decryption");
		LogUtil.si(getClass(), "Decryption data length:" + plainBuff.length);
		return BCDHelper.bcdToString(plainBuff, 0, plainBuff.length);
	}

	/**
	 * Decrypts the master key under keyType 4 (PedDes 9). When a kcv is given, it proves the plain
	 * key first by writing it to the temporary key and encrypting 8 zero bytes with keyType 5.
	 * Only a matching prefix lets loadMainKey write TMK index 1. Without a kcv, the decrypted key
	 * is written directly.
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcv(final String masterKey,final String kcv) throws Exception {
		LogUtil.si(PinpadBinder.this.getClass(), "loadMainKeyWithKcv: key = " + masterKey + " kcv = " + kcv);

		validateW9110();
		
		if(masterKey == null) {
			throw new Exception("Key should not be null");
		}
		final String masterKeyEncryptValue = decryptData(4, masterKey);
		LogUtil.si(getClass(), "Use the protect key to decrypt the master key");
		
		boolean isSuccess = false;
		
		if(kcv != null) {
			byte[] plainBuff1 = BCDHelper.stringToBcd(masterKeyEncryptValue, masterKeyEncryptValue.length());

			// This write's return code is not checked. The KCV comparison after it is what decides
			// whether the master key is loaded.
			spdev.PedWriteTmpKeyWithoutKcv(plainBuff1, plainBuff1.length);

			LogUtil.si(getClass(), "Writes the master key to the TMP key");

			String calculateKcv = encryptData(5, "0000000000000000");
			LogUtil.si(getClass(), "TMP key calculates KCV = " + calculateKcv);
			// A prefix comparison, so a 6-character kcv checks only the first 6 hex characters of
			// the 16 computed.
			if (calculateKcv.startsWith(kcv)) {
				LogUtil.si(getClass(), "KCV is correct");
				isSuccess = loadMainKey(masterKeyEncryptValue);
			} else {
				LogUtil.si(getClass(), "KCV comparison error");
				isSuccess = false;
			}
		} else {
			LogUtil.si(getClass(), "KCV is null,write directly to the main key");
			isSuccess = loadMainKey(masterKeyEncryptValue);
		}
		
		return isSuccess;
	}
	
	/**
	 * Load the protection key
	 * @param tk  protection key as a hex string
	 * @return bool
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadProtectKey(final String tk) throws Exception {
		// Writes the protect key without a check value. On success it reports 0, saves upload
		// record (1, 1, 0, 0) and broadcasts through sTlk. On failure it reports 2 and returns
		// false.
		LogUtil.si(getClass(), "loadProtectKey");

		validateW9110();
		
		if(tk == null) {
			throw new Exception("KeyValue should not be null");
		}
		
		final byte[] newTk = BCDHelper.stringToBcd(tk, tk.length());
		
		int iRet = spdev.PedWriteProtectKeyWithoutKcv(newTk, newTk.length);
		LogUtil.si(PinpadBinder.this.getClass(), "loadProtectKey " + iRet);
		if (iRet == 0) {
			try {
				mPosSecManager.SysSetWriteKeyResult(0);
			}catch (Exception e) {
				// reporting the result is best-effort
			}
			
			KeyTools.SaveUploadKeyFile(1, 1, 0, 0, tk, 1);
			PinpadBinder.this.sTlk();
			
			return true;
		}else {
			try {
				mPosSecManager.SysSetWriteKeyResult(2);
			}catch (Exception e) {
				// reporting the result is best-effort
			}
		}

		return false;
	}
	/**
	 * Get n bytes of random number
	 * @param  num  the length of the obtained random number, the unit is bytes
	 * @return random number
	 */
	@JavascriptInterface
	public String getRandom(final int num) {

		// Asks the pinpad for num random bytes and returns the first num bytes as hex, so num 8
		// gives 16 hex characters. The value is also logged.
		PosByteArray RandomData;


		RandomData = spdev.getRandom(num);

		LogUtil.si(getClass(), "Get the random number byte is："+BCDHelper.bcdToString(RandomData.buffer,0,RandomData.buffer.length));
		
		return BCDHelper.bcdToString(RandomData.buffer, 0, num);

	}

	/**
	 * Calculate the MAC of a hex string with the MAC work key
	 *  
	 * @param strSrc    data
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	private byte[] mac(String strSrc) throws Exception{
		
		// An odd hex length gets a trailing '0' so it packs cleanly. For example, "ABC" becomes
		// "ABC0", which is 2 bytes.
		if(strSrc.length()%2 != 0){
			LogUtil.si(PinpadBinder.this.getClass(), "The data length of the incoming calculation of MAC is "+strSrc.length() + "noninteger，Need to be complemented");
			strSrc = strSrc + '0';
		}
		LogUtil.si(PinpadBinder.this.getClass(), "The data passed into the MAC is calculated "+strSrc);
		
		return mac(BCDHelper.stringToBcd(strSrc, strSrc.length()));
	}
	
	/**
	 * Software MAC over the MAC key. Blocks of 8 bytes are chained by XOR, with the last block
	 * zero-padded. The result is turned into 16 hex characters. The first 8 characters are
	 * encrypted with encryptData type 3, XORed with the other 8 and encrypted again. The first 8
	 * characters of that hex text are returned as ASCII bytes.
	 */
	@JavascriptInterface
	private byte[] mac(byte[] src) throws Exception {

		int NUM = 8;// Cryptographic packet bytes

		byte s1[] = null;

		byte A1[] = null;

		int bytelen = src.length;

		// Rounds up to whole 8-byte blocks. For example, 20 bytes gives (8 + 20 - 1) / 8 = 3
		// blocks, the last holding 4 data bytes and 4 zeros.
		int zubaoCount = (NUM + bytelen - 1) / NUM;
		
		int tmp_pos = 0;
		for (int i = 0; i < zubaoCount; i++) {

			s1 = new byte[NUM];

			if (i != (zubaoCount - 1)) {
				System.arraycopy(src, tmp_pos, s1, 0, NUM);
				tmp_pos += NUM;
			} else {
				System.arraycopy(src, tmp_pos, s1, 0, bytelen - tmp_pos);
			}

			// From the second block on, each block is XORed with the running result, so A1 ends as
			// the XOR of all blocks.
			if (i != 0) {
				s1 = PSAM.XOR(A1, s1);
			}
			A1 = s1;
		}

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(A1));
		
		// A1 is always 8 bytes, so TM2 is all of it. TM2Das is its hex text: 16 ASCII bytes.
		byte[] TM2 = PSAM.subByte(A1, A1.length - NUM, A1.length);
		byte[] TM2Das = PSAM.bytes2HexString(TM2).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(TM2Das));

		// TM3 is the hex form of the first 8 ASCII characters, so the first encryption covers 8
		// packed bytes.
		String TM3 = PSAM.bytes2HexString(PSAM.subByte(TM2Das, 0, 8));
		LogUtil.si(getClass(), "TM3:" + TM3);
		
		String s2 = encryptData(3, TM3);
		
		LogUtil.si(getClass(), "TM4--das:" + s2);
		byte[] dasS2 = PSAM.hexString2Bytes(s2);
		 
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(dasS2));
		
		// XORs the first cipher result with the second half (ASCII characters 8–15) of the hex
		// text.
		byte[] TM5Das = PSAM.XOR(dasS2, PSAM.subByte(TM2Das, NUM, NUM * 2));
		
		String TM5 = encryptData(3, PSAM.bytes2HexString(TM5Das));

		LogUtil.si(getClass(), "TM5:" + TM5);

		// Keeps the first 8 characters of TM5's hex text as bytes. calcMAC hexes them again, so
		// mode 3 returns 16 hex digits that encode 8 ASCII hex characters.
		byte[] mac = PSAM.subByte(TM5.getBytes(), 0, NUM * 1);

		return mac;
	}
	
	/**
	 * Same odd-length padding as mac(String), but the MAC runs with the key at macKeyIndex through
	 * encryptDataByindex.
	 */
	@JavascriptInterface
	private byte[] mac(String strSrc, final int macKeyIndex) throws Exception{
		
		if(strSrc.length()%2 != 0){
			LogUtil.si(PinpadBinder.this.getClass(), "The data length of the incoming calculation of MAC is "+strSrc.length() + "noninteger，need to be complemented");
			strSrc = strSrc + '0';
		}
		
		return mac(BCDHelper.stringToBcd(strSrc, strSrc.length()), macKeyIndex);
	}

	 /**
	  * Calculate an 8-byte MAC with the key at the given index
	  */
	@JavascriptInterface
	private byte[] mac(byte[] src, int macKeyIndex) throws Exception {
        // Same chaining and two-step encryption as mac(byte[]), but each encryption uses PedDes
        // with the caller's key index. calcMAC with an index, calcMACNew and calcMACByArea use it
        // for mode 3.
        int NUM =8 ; // Cryptographic packet bytes   8Bit calculation mac
    	
        byte s1[] = null;
        byte A1[] = null;
        
        int bytelen = src.length;
        
        int zubaoCount = (NUM + bytelen - 1) / NUM;
		
        int tmp_pos = 0;
		for (int i = 0; i < zubaoCount; i++) {
			s1 = new byte[NUM];

			if (i != (zubaoCount - 1)) {
				System.arraycopy(src, tmp_pos, s1, 0, NUM);
				tmp_pos += NUM;
			} else {
				System.arraycopy(src, tmp_pos, s1, 0, bytelen - tmp_pos);
			}
			if (i != 0) {
				s1 = PSAM.XOR(A1, s1);
			}

			A1 = s1;
		}
		
		LogUtil.si(getClass(), "TM2--edate:"+ PSAM.bytes2HexString(A1));
		byte[] TM2 = PSAM.subByte(A1, A1.length - NUM, A1.length);
		byte[] key = PSAM.bytes2HexString(TM2).getBytes();
		LogUtil.si(getClass(), "TM2:"+ PSAM.bytes2HexString(key));
		
		String TM3 = PSAM.bytes2HexString(PSAM.subByte(key, 0,8));
		LogUtil.si(getClass(), "TM3:"+ TM3);
		
		LogUtil.si(getClass(), "encryptDataByindex:[index] = " + macKeyIndex + " [data] = " + TM3);
		String d2g = encryptDataByindex(macKeyIndex, TM3);
		LogUtil.si(getClass(), "TM4--das:" + d2g);

		byte[] das = PSAM.hexString2Bytes(d2g);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(das));
		String s2 = encryptDataByindex(macKeyIndex, PSAM.bytes2HexString(PSAM.XOR(das, PSAM.subByte(key, NUM,NUM*2))));
		
		LogUtil.si(getClass(), "TM5:" + s2);
		byte[] mac = PSAM.subByte(s2.getBytes(), 0, NUM);
		
		return mac;
	}
	
	/**
	 * Pads an odd hex string with '0' and packs it before the 16-byte-block SM4 MAC with the given
	 * key index.
	 */
	private byte[] macSM4(String strSrc, final int macKeyIndex) throws Exception{
		
		if(strSrc.length()%2 != 0){
			LogUtil.si(PinpadBinder.this.getClass(), "The data length of the incoming calculation of macSM4 is "+strSrc.length() + "noninteger，need to be complemented");
			strSrc = strSrc + '0';
		}
		
		return macSM4(BCDHelper.stringToBcd(strSrc, strSrc.length()), macKeyIndex);
	}

	/**
	 * Chains 16-byte blocks by XOR, with the last one zero-padded. The 16-byte result becomes 32
	 * hex characters. The first 16 characters are encrypted by index, XORed with the other 16 and
	 * encrypted again. Unlike mac, it returns the first 8 cipher bytes themselves, parsed back
	 * from hex.
	 */
	private byte[] macSM4(byte[] src, int macKeyIndex) throws Exception {
		LogUtil.si(getClass(), "The unique identification of the calculated data bytes  "+BCDHelper.bcdToString(src, 0, src.length));
        
        int NUM =16 ; // Cryptographic packet bytes
    	
        byte s1[] = null;
        byte A1[] = null;
        
        int bytelen = src.length;
        
        // For example, 20 bytes gives (16 + 20 - 1) / 16 = 2 blocks, the second holding 4 data
        // bytes and 12 zeros.
        int zubaoCount = (NUM + bytelen - 1) / NUM;
        int tmp_pos = 0;
		for (int i = 0; i < zubaoCount; i++) {
			s1 = new byte[NUM];

			if (i != (zubaoCount - 1)) {
				System.arraycopy(src, tmp_pos, s1, 0, NUM);
				tmp_pos += NUM;
			} else {
				System.arraycopy(src, tmp_pos, s1, 0, bytelen - tmp_pos);
			}
			if (i != 0) {
				s1 = PSAM.XOR(A1, s1);
			}

			A1 = s1;
		}
		
		LogUtil.si(getClass(), "TM2--edate:"+ PSAM.bytes2HexString(A1));
		byte[] TM2 = PSAM.subByte(A1, 0, NUM);
		byte[] key = PSAM.bytes2HexString(TM2).getBytes();
		LogUtil.si(getClass(), "TM2:"+ PSAM.bytes2HexString(key));
		
		// The first 16 ASCII hex characters, hexed again, form 16 bytes for the first encryption.
		String TM3 = PSAM.bytes2HexString(PSAM.subByte(key, 0,16));
		LogUtil.si(getClass(), "TM3:"+ TM3);
		
		String d2g = encryptDataByindex(macKeyIndex, TM3);
		LogUtil.si(getClass(), "TM4--das:" + d2g);

		byte[] das = PSAM.hexString2Bytes(d2g);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(das));
		String s2 = encryptDataByindex(macKeyIndex, PSAM.bytes2HexString(PSAM.XOR(das, PSAM.subByte(key, NUM,NUM*2))));
		
		LogUtil.si(getClass(), "TM5:" + s2);
		// stringToBcd turns the hex result back into bytes, and the first 8 bytes form the MAC.
		byte[] mac = PSAM.subByte(BCDHelper.stringToBcd(s2, s2.length()), 0, 8);
		
		return mac;
	}

	/**
	 * Like calcMAC, but the caller picks the MAC key index. Mode 3 runs the software mac with that
	 * index. Modes 0–2 call PedGetMac with it after ASCII-to-BCD conversion. Exceptions from the
	 * mode 3 path are printed and rethrown.
	 */
	@JavascriptInterface
	public String calcMAC(String strData, int sECmode, int macKeyIndex) throws Exception {
		validateW9110();
		
		if(strData == null) {
			throw new Exception("Data should not be null");
		}
		
		if(sECmode != 0 && sECmode != 1 && sECmode != 2
				&& sECmode != 3) {
			throw new Exception("MAC encryption mode error");
		}
		
		String mac = null;
		
		if(sECmode == 3) {

			try{
				byte []srcData = mac(strData, macKeyIndex);
				mac = BCDHelper.bcdToString(srcData, 0 , srcData.length);
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			
		} else {
			byte[] inData = new byte[16];
			byte[] outData = new byte[8];
			
			byte[] asciiData = strData.getBytes();
			byte[] bcdData = BCDASCII.fromASCIIToBCD(asciiData, 0, asciiData.length, false);
			int iRet = spdev.PedGetMac(macKeyIndex,bcdData.length, bcdData, inData, sECmode);
			checkDeviceResult(iRet, "MAC calculation");
			System.arraycopy(inData, 0, outData, 0, 8);

			LogUtil.si(getClass(), "Calculate the data after the MAC："+BCDHelper.hex2DebugHexString(outData, outData.length));
			mac = BCDHelper.bcdToString(outData, 0, outData.length);

		}
		
		return mac;
	}

	/**
	 * Cancels a pending PIN entry on the platform.
	 */
	@JavascriptInterface
	public void ClosePinpad() {
		mPosSecManager.PedCancelPinBlock();
	}
		
	/**
	 * Stores the TD key in plaintext
	 * @param byteKey
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadTDKeyWithoutEncrypt(byte[] byteKey) throws Exception {
		
		// Writes the track/data key in plain form with PedWriteTDK into index 6, without a check
		// value. Returns true only for device code 0.
		LogUtil.si(getClass(), "loadTDKeyWithoutEncrypt");
		
		validateW9110();
		
		if (byteKey == null) {
			throw new Exception("KeyValue should not be null");
		}
		
		int iRet = -1;
		
		LogUtil.si(getClass(), "loadTDKeyWithoutEncrypt[bufIn] length:"
				+ byteKey.length);
		iRet = spdev.PedWriteTDK(6, byteKey, byteKey.length);

		LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);

		boolean resultSuccess = iRet == 0 ? true : false;
		return resultSuccess;
	}

    /**
     * Same length prefix, 'D' replacement and 16-digit zero padding as encryptMagTrack(String).
     * The PedDes key index comes from the caller, and a device error throws.
     */
    @JavascriptInterface
    public String encryptMagTrack(String TrackValue, int keyIndex) throws Exception {
        validateW9110();
        if (TrackValue == null) {
            throw new Exception("Data should not be null");
        } else {
            LogUtil.si(getClass(), "TrackValue length = " + TrackValue.length());
            SpFunctions posLib = new SpFunctions();
            String srcData = TrackValue.replace('=', 'D');
            LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D, length " + srcData.length());
            int len = srcData.length();
            if (len > 50) {
                String strLen = AppUtil.fillZeroLeft("" + len, 4);
                strLen += srcData;
                srcData = strLen;
            } else {
                String strLen = "" + len;
                strLen += srcData;
                srcData = strLen;
            }
            LogUtil.si(getClass(), "len:" + len);
            LogUtil.si(getClass(), "Add length to the data srcData, length " + srcData.length());

            len = srcData.length();

            // Pad with zeros to a multiple of 16 hex digits
            if (len % 16 != 0) {
                String fillStr = "0000000000000000";
                int fillLen = 16 - len % 16;
                srcData += fillStr.substring(0, fillLen);
            }
            LogUtil.si(getClass(), "Data srcData after 0, length " + srcData.length());

            byte[] aucDataTmp = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(getClass(), "bcdData[" + aucDataTmp.length + "]");

            int imode = 1;
            int iResLen = aucDataTmp.length;

            byte[] aucDataOut = new byte[iResLen];
            int iRet = posLib.PedDes(keyIndex, iResLen, aucDataTmp, aucDataOut, imode);
            checkDeviceResult(iRet, "Encryption");

            LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(aucDataOut));
            LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(aucDataOut, aucDataOut.length));
            return BCDHelper.bcdToString(aucDataOut, 0, aucDataOut.length);
        }
    }

    /**
     * Writes a key encrypted under a source key (type and index) into a destination slot with
     * ALG_DES. Returns true only for device code 0. Both key types must be in GlobalDef.keyTypes.
     * Source type 0 and index 0 are used for plain keys throughout this class.
     */
    @JavascriptInterface
    public boolean LoadKey(int iSrcKeyType, int iSrcKeyIndex, int iDstKeyType, int iDstKeyIndex,
                           int iDstKeyLen, byte[] pbDstKeyIn, int iFlag, byte[] aucCheckBufIn) throws Exception {
    	byte[] aucCheckBufOut=new byte[5];
        int iRet = -1;
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcKeyIndex + " dstKeyType:" +
                iDstKeyType + " dstKeyIdx:" + iDstKeyIndex + " dstKeyLen:" + iDstKeyLen
        + " bufInLen:" + pbDstKeyIn.length);
        LogUtil.si(getClass(), "mode:" + iFlag);

        validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);
        // A given check value is cut to a count plus at most four bytes. Callers passing new
        // byte[5] with flag 0 still produce {4, 0, 0, 0, 0}. A null check value leaves the buffer
        // all zeros.
        if(aucCheckBufIn!=null){
        	LogUtil.si(getClass(), "aucCheckBufIn:"+BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
        	aucCheckBufOut[0] = (byte) Math.min(aucCheckBufIn.length, 4);
        	System.arraycopy(aucCheckBufIn, 0,aucCheckBufOut, 1, aucCheckBufOut[0]);
        }
        iRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, PosSecurityManager.ALG_DES,
                iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);

        if (iRet == 0) {
            LogUtil.si(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:false " + iRet);
            return false;
        }
    }


    /**
     * Same write as LoadKey but returns the raw device code. loadProtectKeyNew and loadDukptTLK
     * need it to recognise ERR_KEY_EXISTS.
     */
    @JavascriptInterface
    public int LoadKeyI(int iSrcKeyType, int iSrcKeyIndex, int iDstKeyType, int iDstKeyIndex,
                        int iDstKeyLen, byte[] pbDstKeyIn, int iFlag, byte[] aucCheckBufIn) throws Exception {
    	byte[] aucCheckBufOut=new byte[5];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcKeyIndex + " dstKeyType:" +
                iDstKeyType + " dstKeyIdx:" + iDstKeyIndex + " dstKeyLen:" + iDstKeyLen+ " bufInLen:"+
                pbDstKeyIn.length);
        LogUtil.si(getClass(), "mode:" + iFlag);

        validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);

        if(aucCheckBufIn!=null){
        	LogUtil.si(getClass(), "aucCheckBufIn:"+BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
        	aucCheckBufOut[0] = (byte) Math.min(aucCheckBufIn.length, 4);
        	System.arraycopy(aucCheckBufIn, 0,aucCheckBufOut, 1, aucCheckBufOut[0]);
        }
        

        return spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, PosSecurityManager.ALG_DES,
                iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);

    }

    /**
     * Same as LoadKey, except the algorithm follows ifDebufSN: ALG_DES while it is true, ALG_SM4
     * otherwise. Every SM4 loader in this class writes through here.
     */
    @JavascriptInterface
    public boolean LoadKeySM4(int iSrcKeyType, int iSrcKeyIndex, int iDstKeyType, int iDstKeyIndex,
                              int iDstKeyLen, byte[] pbDstKeyIn, int iFlag, byte[] aucCheckBufIn) throws Exception {
    	byte[] aucCheckBufOut=new byte[5];
        int iRet = -1;
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcKeyIndex + " dstKeyType:" +
                iDstKeyType + " dstKeyIdx:" + iDstKeyIndex + " dstKeyLen:" + iDstKeyLen
        + " bufInLen:" + pbDstKeyIn.length);
        LogUtil.si(getClass(), "mode:" + iFlag);

        validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if(aucCheckBufIn!=null){
        	LogUtil.si(getClass(), "aucCheckBufIn:"+BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
        	aucCheckBufOut[0] = (byte) Math.min(aucCheckBufIn.length, 4);
        	System.arraycopy(aucCheckBufIn, 0,aucCheckBufOut, 1, aucCheckBufOut[0]);
        }
        if (ifDebufSN) {
            iRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, PosSecurityManager.ALG_DES,
                    iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);
        } else {
            iRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, PosSecurityManager.ALG_SM4,
                    iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);
        }

        if (iRet == 0) {
            LogUtil.si(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:false " + iRet);
            return false;
        }
    }


    /**
     * Variant of online PIN entry. minLen goes into PedGetPinBlock's second argument, which the
     * other entry methods fill with a key index (1, a getKeyIndex result or 62). The length list,
     * PAN block and 60000 ms timeout are built as in inputOnlinePin. It does not call TransStart.
     */
    @JavascriptInterface
    public void inputOnlinePin(String data, byte[] len, int minLen) throws Exception {
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock is " + (data != null ? "****" : null));
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        int iRet = -1;
        String strLen = "";
        for (int i = 0; i < len.length; i++) {
            strLen += len[i];
            if (i < len.length - 1)
                strLen += ',';
        }
        LogUtil.si(getClass(), "Set length to " + strLen);
        LogUtil.si(getClass(), "Set the card number as " + (mPosApp.mCurrTran.getCardNumber() != null ? "****" : null));

        // Validate the data content
        if (data == null) {
            data = "0000000000000000";
        } else {
            // One pass pads a short PAN to 16 digits, so the loop runs at most once. For example,
            // "1234567" gains nine zeros.
            while (data.length() < 13) {
                String point = String.format("%%0%dd", 16 - data.length());
                String result = String.format(point, 0);
                data = result + data;
            }
        }

        // Drops the last digit and keeps the 12 before it. The 16-digit all-zero default gives
        // twelve zeros, padded back to 16.
        String cardData = data.substring(data.length() - 13, data.length() - 1);
        byte[] pinCardData = new byte[24];
        int cardLen = 16 - cardData.length();
        for (int i = 0; i < cardLen; i++) {
            cardData = '0' + cardData;
        }
        byte[] initBufferData = cardData.getBytes();
        System.arraycopy(initBufferData, 0, pinCardData, 0, 16);
        System.arraycopy(new byte[8], 0, pinCardData, 16, 8);

        iRet = mPosSecManager.PedGetPinBlock(1, minLen, 0,
                60000, pinCardData, strLen);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    // data is a hex string, packed to BCD before the DES operation
    @JavascriptInterface
    public String encryptDataByindex(int keyIndex, String data) throws Exception {
        // Packs the hex data and encrypts it with whatever key PedDes holds at keyIndex. Unlike
        // most public methods, it skips validateW9110. The software MAC helpers call it twice per
        // MAC.
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] aucDataTmp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + aucDataTmp.length + "]");

        int imode = 1;
        int iResLen = aucDataTmp.length;
        byte[] aucDataOut = new byte[iResLen];

        int iRet = spdev.PedDes(keyIndex, aucDataTmp.length, aucDataTmp, aucDataOut, imode);
        checkDeviceResult(iRet, "Encryption");
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(aucDataOut, aucDataOut.length));
        return BCDHelper.bcdToString(aucDataOut, 0, aucDataOut.length);
    }


    // data is a hex string, packed to BCD before the DES operation
    @JavascriptInterface
    public String decryptDataByindex(int keyIndex, String data) throws Exception {
        // Decrypting counterpart of encryptDataByindex, with mode 0. It does call validateW9110
        // first.
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] aucDataTmp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + aucDataTmp.length + "] :" +
                BCDHelper.hex2DebugHexString(aucDataTmp, aucDataTmp.length));

        int imode = 0;

        int iResLen = aucDataTmp.length;
        byte[] aucDataOut = new byte[iResLen];
        int iRet = spdev.PedDes(keyIndex, aucDataTmp.length, aucDataTmp, aucDataOut, imode);
        checkDeviceResult(iRet, "Decryption");
        LogUtil.si(getClass(), "Decryption data length:" + aucDataOut.length);
        return BCDHelper.bcdToString(aucDataOut, 0, aucDataOut.length);
    }


    /**
     * The GM_ methods share one pattern. Any exception from the platform call is logged and leaves
     * iRet at -1. Any nonzero code, thrown or returned, yields null (or false for verify), so
     * callers cannot tell an absent chip from a failed operation.
     */
    @JavascriptInterface
    public PosByteArray GM_RAW(byte[] inData) {
        PosByteArray outData = new PosByteArray();
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmTransmitData(inData, outData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_RAW interface does not support or exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return null;
        }
        return outData;
    }

    /**
     * SM2 encryption of inData with inKey. Returns the platform's output buffer, or null on
     * failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(byte[] inKey, byte[] inData) {
        PosByteArray outBuf = new PosByteArray();
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmSM2Encrypt(inKey, inData, outBuf);
        } catch (Exception e) {
            LogUtil.se(getClass(), "The GM_SM2_Encrypt interface does not support or does not exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return null;
        }
        return outBuf;
    }

    /**
     * SM2 decryption counterpart of GM_SM2_Encrypt. Returns null on any failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(byte[] inKey, byte[] inData) {
        PosByteArray outBuf = new PosByteArray();
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmSM2Decrypt(inKey, inData, outBuf);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Decrypt interface does not support or does not exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return null;
        }
        return outBuf;
    }

    /**
     * SM2 signature of inData. Returns the signature buffer, or null on failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(byte[] inKey, byte[] inData) {
        PosByteArray outBuf = new PosByteArray();
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmSM2Sign(inKey, inData, outBuf);
        } catch (Exception e) {
            LogUtil.se(getClass(), "The GM_SM2_Sign interface does not support or does not exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return null;
        }
        return outBuf;
    }

    /**
     * Returns true only when the platform verification returns 0. An exception counts as not
     * verified.
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(byte[] inKey, byte[] msg, byte[] inData) {
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmSM2Verify(inKey, msg, inData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "The GM_SM2_Verify interface does not support or does not exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return false;
        }
        return true;
    }

    /**
     * SM2 digest over pubkey, id and inData. Returns null on failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(byte[] pubkey, byte[] id, byte[] inData) {
        PosByteArray outBuf = new PosByteArray();
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmSM2Digest(pubkey, id, inData, outBuf);
        } catch (Exception e) {
            LogUtil.se(getClass(), "The GM_SM2_Digest interface does not support or exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return null;
        }
        return outBuf;
    }

    /**
     * SM3 digest of inData. Returns null on failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(byte[] inData) {
        PosByteArray outBuf = new PosByteArray();
        int iRet = -1;
        try {
            iRet = mPosSecManager.GmSM3Digest(inData, outBuf);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM3_Digest interface does not support or exist\uff0cPlease confirm whether the device has a state chip");
        }
        if (iRet != 0) {
            return null;
        }
        return outBuf;
    }

    // Maps a work key type (3, 4 or 6) and a main key row (1..MAXROWS) to a key slot
    private int getKeyIndex(int iKeyType, int iMkId) {
        // For example, iMkId 2 gives slots 7 (type 4, MAC), 9 (type 3, PIN) and 11 (type 6,
        // track/data). iMkId 10 gives 55, 57 and 59. A wrong type or an index outside 1..MAXROWS
        // is only logged, and -1 is returned.
        int iKeyId = -1;
        LogUtil.si(getClass(), "getKeyIndex");
        if ((iKeyType != 4) && (iKeyType != 3) && (iKeyType != 6)) {
            LogUtil.se(getClass(), "Work key type error!");
        } else if ((iMkId < 1) || (iMkId > MAXROWS)) {
            LogUtil.se(getClass(), "Primary key index is illegal!");
        } else {
            switch (iKeyType) {
                case 4:
                    iKeyId = ONEROW * (iMkId - 1) + 1;
                    break;
                case 3:
                    iKeyId = ONEROW * (iMkId - 1) + 3;
                    break;
                case 6:
                    iKeyId = ONEROW * (iMkId - 1) + 5;
                    break;
                default:
                    break;
            }
            LogUtil.si(getClass(), "mkid:" + iMkId + " keytype:" + iKeyType + " keyid:" + iKeyId);
        }

        return iKeyId;
    }

    @JavascriptInterface
    public boolean loadProtectKeyNew(String keyData) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyNew");
        // Loads the TLK through LoadKeyI from a plain source into type 1, index 1. If the device
        // reports ERR_KEY_EXISTS, it formats once and retries. tlkFormatRetry makes a second
        // ERR_KEY_EXISTS fail instead of looping. A stored SN key refuses the call outright.
        validateW9110();
        if (keyData == null) {
            throw new Exception("KeyValue should not be null");
        }
        int iRet = -1;

        // An existing SN key rules out this interface
        String snKey = null;
        // A read failure is swallowed and treated as no SN key stored.
        try {
            snKey = KeyTools.GetKeyString(1, 16);
        } catch (Exception e) { }

        if (snKey != null) {
            throw new Exception("There is the SN serial number key\uff0cthis interface cannot be used\uff0cplease use the third set of ByArea key interface instead!");
        }

        // Convert the hex string to bytes
        byte[] pbDstKeyIn = BCDHelper.stringToBcd(keyData, keyData.length());


        iRet = LoadKeyI(0, 0, 1, 1, pbDstKeyIn.length, pbDstKeyIn, 0,null);

        LogUtil.se(getClass(), "loadProtectKeyNew [ret] = " + iRet);
        if(iRet == 0){
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) { }

            // Success saves upload record (2, 1, 0, 0) and broadcasts through sTlk, as the other
            // TLK and TMK loaders do.
            KeyTools.SaveUploadKeyFile(2, 1, 0, 0, keyData, 1);
            sTlk();

            return true;
        }else if(iRet == PosSecurityManager.ERR_KEY_EXISTS && !tlkFormatRetry){// the device already has a TLK: format, then retry once
            LogUtil.se(getClass(), "The original device has TLK\uff0cprepare to perform the format operation");
            // Set before format so the nested call takes the failure branch if the key still
            // exists. The finally clears it, so a later call may format again. If format returns
            // false, the retry is skipped and false is returned.
            tlkFormatRetry = true;
            try {
                return format() && loadProtectKeyNew(keyData);
            } finally {
                tlkFormatRetry = false;
            }
        }else{
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {  }
            return false;
        }
    }

    @JavascriptInterface
    private boolean loadProtectKeyNew2(String keyData) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyNew");
        int iRet = -1;
        int iInLen = 0;

        if (keyData != null) {
            byte[] aucTmp = BCDHelper.stringToBcd(keyData, keyData.length());
            iInLen = aucTmp.length;
            iRet = LoadKeyI(0, 0, 2, 64, iInLen, aucTmp, 0,null);


            LogUtil.se(getClass(), "loadProtectKeyNewTMK [ret] = " + iRet);
            if(iRet == 0){
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {  }
                return true;
            }else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {  }
                return false;
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvNew(int mid, String keyData, String keyCheck) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyNew");
        validateW9110();
        if (keyData == null) {
            throw new Exception("Key should not be null");
        }
        int iRet = -1;

        if (mid < 1 || mid > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + mid);
        }

        //key KCV
        byte[] pbCheckBufIn = null;
        byte[] aucTmpChk = null;

        if(keyCheck != null){
            aucTmpChk = BCDHelper.stringToBcd(keyCheck, keyCheck.length());
            pbCheckBufIn = new byte[5];
            pbCheckBufIn[0] = (byte) Math.min(aucTmpChk.length, 4);
            System.arraycopy(aucTmpChk, 0, pbCheckBufIn, 1, pbCheckBufIn[0]);
        }

        byte[] temp = BCDHelper.stringToBcd(keyData, keyData.length());
        LogUtil.si(getClass(), "AIDL master key length is:" + keyData.length());
        LogUtil.si(getClass(), "AIDL master key index is:" + mid);
        LogUtil.si(getClass(), "The AIDL master key byte length is:" + temp.length);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + keyCheck);

        if(aucTmpChk!=null){
        	LogUtil.si(getClass(), "AIDL master key KCV byte is:" +BCDHelper.bcdToString(aucTmpChk,0,aucTmpChk.length));
        }
        iRet = spdev.PedWriteTMKByTlk(temp, mid, temp.length, pbCheckBufIn);
        if (iRet != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {  }
            return false;
        }else{
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) { }
            return true;
        }
    }

    private boolean loadMainKeyWithKcvNew2(int mid, String keyData, String keyCheck) throws Exception {
        // Area 0 path of loadMainKeyWithKcvByArea. It checks the same row range and KCV buffer as
        // loadMainKeyWithKcvNew but writes through PedWriteTMK with the check buffer, and it skips
        // validateW9110.
        LogUtil.si(getClass(), "loadMainKeyNew");
        if (keyData == null) {
            throw new Exception("Key should not be null");
        }
        int iRet = -1;

        if (mid < 1 || mid > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + mid);
        }

        //key KCV
        byte[] pbCheckBufIn = null;
        byte[] aucTmpChk = null;

        if(keyCheck != null){
            aucTmpChk = BCDHelper.stringToBcd(keyCheck, keyCheck.length());
            pbCheckBufIn = new byte[5];
            pbCheckBufIn[0] = (byte) Math.min(aucTmpChk.length, 4);
            System.arraycopy(aucTmpChk, 0, pbCheckBufIn, 1, pbCheckBufIn[0]);
        }

        byte[] temp = BCDHelper.stringToBcd(keyData, keyData.length());


        LogUtil.si(getClass(), "AIDL master key index is:" + mid);
        LogUtil.si(getClass(), "AIDL master key length is:" + keyData.length());
        LogUtil.si(getClass(), "AIDL master key byte length is:" + temp.length);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + keyCheck);
        if(aucTmpChk!=null){
            LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(aucTmpChk, 0, aucTmpChk.length));
        }


        iRet = spdev.PedWriteTMK(temp, mid, temp.length, pbCheckBufIn);
        if (iRet != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {  }
            return false;
        }else{
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {  }
            return true;
        }
    }

    @JavascriptInterface
    public boolean loadMainKeyNew(int mid, String keyData) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyNew");
        validateW9110();
        if (keyData == null) {
            throw new Exception("Key should not be null");
        }
        int iRet = -1;

        byte[] temp = BCDHelper.stringToBcd(keyData, keyData.length());
        LogUtil.si(getClass(), "AIDL master key index is:" + mid);
        LogUtil.si(getClass(), "AIDL master key length is:" + keyData.length());
        LogUtil.si(getClass(), "AIDL master key byte length is:" + temp.length);

        iRet = spdev.PedWriteTMK(temp, mid, temp.length);
        if (iRet != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key "+iRet);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {  }
            return false;
        }else{
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {  }

            KeyTools.SaveUploadKeyFile(2, 2, 0, mid, keyData, 1);
            sTlk();

            return true;
        }
    }

    @JavascriptInterface
    public boolean loadMacKeyNew(int mid, String keyData, String keyCheck) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyData == null) {
            throw new Exception("KeyValue should not be null");
        }
        // Check the length is divisible by two
        if (keyData.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        if(null != keyCheck){
        	return loadMacKeyBytesNew(mid,
            		BCDHelper.stringToBcd(keyData, keyData.length()),
            		BCDHelper.stringToBcd(keyCheck, keyCheck.length()));
        	}else
        return loadMacKeyBytesNew(mid,
        		BCDHelper.stringToBcd(keyData, keyData.length()),
        		null);
    }

    @JavascriptInterface
    public boolean loadPinKeyNew( int mainKeyIndex, String pinKeyValue, String pinKeyCheckValue) throws Exception {
        LogUtil.si(this.getClass(), "loadPinKey");
        validateW9110();
        if (pinKeyValue == null)
            throw new Exception("KeyValue should not be null");
        if (pinKeyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        return pinKeyCheckValue != null ? loadPinKeyBytesNew( mainKeyIndex,
                BCDHelper.stringToBcd(pinKeyValue, pinKeyValue.length()),
                BCDHelper.stringToBcd(pinKeyCheckValue,
                        pinKeyCheckValue.length())) : loadPinKeyBytesNew( mainKeyIndex,
                BCDHelper.stringToBcd(pinKeyValue, pinKeyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadTDKeyNew( int mainKeyIndex, String keyValue, String keyCheckValue) throws Exception {
        LogUtil.si(this.getClass(), "loadEncKey");
        validateW9110();
        if (keyValue == null)
            throw new Exception("KeyValue should not be null");
        if (keyValue.length() % 2 > 0)
            throw new Exception("The length of keyValue cannot be divisible by 2");
        return keyCheckValue != null ? loadTDKeyBytesNew( mainKeyIndex,
                BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper
                        .stringToBcd(keyCheckValue, keyCheckValue.length())) :
                loadTDKeyBytesNew( mainKeyIndex, BCDHelper.stringToBcd(keyValue,
                        keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadMacKeyBytesNew( int mainKeyIndex, byte[] byteKeyValue,
                                         byte[] byteKeyCheckValue) throws Exception {
        // Writes the MAC key under main key mainKeyIndex into the slot getKeyIndex(4,
        // mainKeyIndex) gives. For example, main key 3 writes slot 13. A KCV is cut to a count
        // plus four bytes.
        LogUtil.si(this.getClass(), "loadMacKeyBytes");
        validateW9110();
        if (byteKeyValue == null)
            throw new Exception("KeyValue should not be null");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = (byte) Math.min(byteKeyCheckValue.length, 4);
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, bufchk[0]);
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"+ byteKeyValue.length);
            LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:"+ BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTAK(mainKeyIndex, this.getKeyIndex(4, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, bufchk);
        } else {
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"+ byteKeyValue.length);
            iRet = spdev.PedWriteTAK(mainKeyIndex, this.getKeyIndex(4, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, null);
        }
        LogUtil.si(this.getClass(), "loadWorkKey[iRet]:" + iRet);
        return iRet == 0 ? true : false;
    }


    @JavascriptInterface
    public boolean loadPinKeyBytesNew( int mainKeyIndex,
                                          byte[] byteKeyValue, byte[] byteKeyCheckValue) throws Exception {
        // Writes the PIN key into getKeyIndex(3, mainKeyIndex). For example, main key 3 writes
        // slot 15.
        LogUtil.si(this.getClass(), "loadPinKeyBytes");
        validateW9110();
        if (byteKeyValue == null)
            throw new Exception("KeyValue should not be null");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = (byte) Math.min(byteKeyCheckValue.length, 4);
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, bufchk[0]);
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:"
                    + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTPK(mainKeyIndex, this.getKeyIndex(3, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, bufchk);
        } else {
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:" + byteKeyValue.length);
            iRet = spdev.PedWriteTPK(mainKeyIndex, this.getKeyIndex(3, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, null);
        }

        LogUtil.si(this.getClass(), "loadPinKey[iRet]:" + iRet);
        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadTDKeyBytesNew( int mainKeyIndex,
                                        byte[] byteKeyValue, byte[] byteKeyCheckValue) throws Exception {
        // Writes the track/data key into getKeyIndex(6, mainKeyIndex). For example, main key 3
        // writes slot 17. The initial -3 is always replaced by the device code.
        LogUtil.si(this.getClass(), "loadTDKeyBytes");
        validateW9110();
        if (byteKeyValue == null)
            throw new Exception("KeyValue should not be null");
        int iRet = -3;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = (byte) Math.min(byteKeyCheckValue.length, 4);
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, bufchk[0]);
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:"
                    + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTRK(mainKeyIndex, this.getKeyIndex(6, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, bufchk);
        } else {
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            iRet = spdev.PedWriteTRK(mainKeyIndex, this.getKeyIndex(6, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, null);
        }

        LogUtil.si(this.getClass(), "loadTDKey[iRet]:" + iRet);
        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4New(String protectKeyValue)
            throws Exception {
        // Writes the SM4 protect key through LoadKeySM4 into type 1, index 1, reporting 0 or 2 to
        // SysSetWriteKeyResult. It has no format retry and saves no upload record.
        boolean isOK = true;
        LogUtil.si(this.getClass(), "loadProtectKeyNew");
        validateW9110();
        if (protectKeyValue == null)
            throw new Exception("KeyValue should not be null");
        byte[] byteKeyValue = BCDHelper.stringToBcd(protectKeyValue,protectKeyValue.length());
        boolean iRet = LoadKeySM4(0, 0, 1, 1,
                byteKeyValue.length, byteKeyValue, 0, null);
        if (iRet) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            isOK=false;
        }
        return isOK;
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4New( int mainKeyIndex, String mainKeyValue,
                                               String kcvData) throws Exception {
        // SM4 main key write with PedWriteTMKSM4, with the same 1..MAXROWS check and 4-byte KCV
        // trimming as loadMainKeyWithKcvNew.
        LogUtil.si(this.getClass(), "loadMainKeyNew");
        validateW9110();
        if (mainKeyValue == null)
            throw new Exception("Key should not be null");
        if (mainKeyIndex < 1 || mainKeyIndex > MAXROWS) {
            throw new Exception("Main key index overlimit[" + 1 + "-" + MAXROWS + "]:"
                    + mainKeyIndex);
        }
        byte[] keyCheck = null;
        byte[] chk_data = null;
        if (kcvData != null) {
            keyCheck = BCDHelper.stringToBcd(kcvData, kcvData.length());
            chk_data = new byte[5];
            chk_data[0] = (byte) Math.min(keyCheck.length, 4);
            System.arraycopy(keyCheck, 0, chk_data, 1, chk_data[0]);
        }
        byte[] tempdata = BCDHelper.stringToBcd(mainKeyValue, mainKeyValue.length());
        LogUtil.si(this.getClass(), "AIDL master key index is:" + mainKeyIndex);
        LogUtil.si(this.getClass(), "AIDL master key KCV is:" + kcvData);
        if (keyCheck != null)
            LogUtil.si(this.getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(keyCheck, 0, keyCheck.length));
        int iret = spdev.PedWriteTMKSM4(tempdata,mainKeyIndex, tempdata.length, chk_data);
        if (iret != 0) {
            LogUtil.si(this.getClass(), "The main key failed");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception ex) {//拋錯可忽略
            }
            return false;
        }
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception ex) {//拋錯可忽略
        }
        return true;

    }

    @JavascriptInterface
    public boolean loadMainKeySM4New( int mainKeyIndex, String mainKeyValue)
            throws Exception {
        // SM4 main key write without KCV or range check. The result is reported 0 or 2 and
        // returned. No upload record or broadcast follows.
        LogUtil.si(this.getClass(), "loadMainKeyNew");
        boolean ret = false;
        validateW9110();
        if (mainKeyValue == null)
            throw new Exception("Key should not be null");
        byte[] tempdata = BCDHelper.stringToBcd(mainKeyValue, mainKeyValue.length());
        LogUtil.si(this.getClass(), "AIDL master key index is:" + mainKeyIndex);

        int iret = spdev.PedWriteTMKSM4(tempdata,mainKeyIndex, tempdata.length);
        if (iret != 0) {
            LogUtil.si(this.getClass(), "The main key failed");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception ex) {//拋錯可忽略
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception ex) {//拋錯可忽略
            }
            ret = true;
        }
        return ret;
    }

    @JavascriptInterface
    public boolean loadMacKeySM4New( int mainKeyIndex, String keyValue,
                                       String keyCheckValue) throws Exception {
        // SM4 hex front end for the MAC key. validateNull rejects a null key, and an odd length
        // throws.
        LogUtil.si(this.getClass(), "loadWorkKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
            throw new Exception("KeyValue cannot be divisible by 2");
        return keyCheckValue != null ? loadMacKeyBytesSM4New( mainKeyIndex, BCDHelper
                .stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(keyCheckValue, keyCheckValue.length())) : loadMacKeyBytesSM4New( mainKeyIndex,
                BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadPinKeySM4New( int mainKeyIndex, String keyValue,
                                       String keyCheckValue) throws Exception {
        // SM4 hex front end for the PIN key, with the same checks as loadMacKeySM4New.
        LogUtil.si(this.getClass(), "loadPinKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
            throw new Exception("KeyValue cannot be divisible by 2");
        return keyCheckValue != null ? loadPinKeyBytesSM4New( mainKeyIndex, BCDHelper
                .stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(keyCheckValue, keyCheckValue.length())) : loadPinKeyBytesSM4New( mainKeyIndex,
                BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public boolean loadTDKeySM4New( int mainKeyIndex, String keyValue,
                                      String keyCheckValue) throws Exception {
        // SM4 hex front end for the track/data key, with the same checks.
        LogUtil.si(this.getClass(), "loadEncKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
            throw new Exception("KeyValue cannot be divisible by 2");
        return keyCheckValue != null ? loadTDKeyBytesSM4New( mainKeyIndex, BCDHelper
                .stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(keyCheckValue, keyCheckValue.length())) : loadTDKeyBytesSM4New( mainKeyIndex,
                BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public boolean loadMacKeyBytesSM4New( int mainKeyIndex, byte[] byteKeyValue,
                                            byte[] byteKeyCheckValue) throws Exception {
        // SM4 counterpart of loadMacKeyBytesNew. It writes with PedWriteTAKSM4 into getKeyIndex(4,
        // mainKeyIndex), such as slot 1 for main key 1.
        LogUtil.si(this.getClass(), "loadMacKeyBytes");
        validateW9110();
        validateNull(byteKeyValue, "keyValue");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = (byte) Math.min(byteKeyCheckValue.length, 4);
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, bufchk[0]);
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:"
                    + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTAKSM4(mainKeyIndex, this.getKeyIndex(4, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, bufchk);
        } else {
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            iRet = spdev.PedWriteTAKSM4(mainKeyIndex, this.getKeyIndex(4, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, null);
        }
        LogUtil.si(this.getClass(), "loadWorkKey[iRet]:" + iRet);
        return iRet == 0 ? true : false;
    }


    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New( int mainKeyIndex,
                                            byte[] byteKeyValue, byte[] byteKeyCheckValue) throws Exception {
        // SM4 counterpart of loadPinKeyBytesNew, writing PedWriteTPKSM4 into getKeyIndex(3,
        // mainKeyIndex).
        LogUtil.si(this.getClass(), "loadPinKeyBytes");
        validateW9110();
        validateNull(byteKeyValue, "keyValue");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = (byte) Math.min(byteKeyCheckValue.length, 4);
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, bufchk[0]);
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:"
                    + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTPKSM4(mainKeyIndex, this.getKeyIndex(3, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, bufchk);
        } else {
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            iRet = spdev.PedWriteTPKSM4(mainKeyIndex, this.getKeyIndex(3, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, null);
        }

        LogUtil.si(this.getClass(), "loadPinKey[iRet]:" + iRet);
        return iRet == 0 ? true : false;
    }


    @JavascriptInterface
    public boolean loadTDKeyBytesSM4New( int mainKeyIndex,  byte[] byteKeyValue,
                                           byte[] byteKeyCheckValue) throws Exception {
        // SM4 counterpart of loadTDKeyBytesNew, writing PedWriteTRKSM4 into getKeyIndex(6,
        // mainKeyIndex).
        LogUtil.si(this.getClass(), "loadTDKeyBytes");
        validateW9110();
        validateNull(byteKeyValue, "keyValue");
        int iRet = -3;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = (byte) Math.min(byteKeyCheckValue.length, 4);
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, bufchk[0]);
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:"
                    + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));

            iRet = spdev.PedWriteTRKSM4(mainKeyIndex, this.getKeyIndex(6, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, bufchk);
        } else {
            LogUtil.si(this.getClass(), "loadWorkKey[bufIn] length:"
                    + byteKeyValue.length);
            iRet = spdev.PedWriteTRKSM4(mainKeyIndex, this.getKeyIndex(6, mainKeyIndex),
                    byteKeyValue, byteKeyValue.length, null);
        }

        LogUtil.si(this.getClass(), "loadTDKey[iRet]:" + iRet);
        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public String encryptDataNew( int mainKeyIndex, int keyType, String data)
            throws Exception {
        // Encrypts with a row key. PedDes gets the row slot plus one. For main key 2, type 2 gives
        // 11 + 1 = 12, type 1 gives 9 + 1 = 10 and type 3 gives 7 + 1 = 8. Any other type throws,
        // and a device error throws.
        validateW9110();
        validateNull(data, "data");
        byte[] temp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + temp.length + "]");
        byte[] out = new byte[temp.length];
        int iRet = -1;
        // keyType 1 = PIN key, 2 = track data key, 3 = MAC key; last argument 1 = encrypt
        switch (keyType) {
            case 2:
                iRet = spdev.PedDes(
                        this.getKeyIndex(6, mainKeyIndex) + 1, temp.length, temp, out,
                        1);
                break;
            case 1:
                iRet = spdev.PedDes(
                        this.getKeyIndex(3, mainKeyIndex) + 1, temp.length, temp, out,
                        1);
                break;
            case 3:
                iRet = spdev.PedDes(
                        this.getKeyIndex(4, mainKeyIndex) + 1, temp.length, temp, out,
                        1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        checkDeviceResult(iRet, "Encryption");
        LogUtil.si(this.getClass(), "Encrypted data:"
                + BCDHelper.hex2DebugHexString(out, out.length));
        return BCDHelper.bcdToString(out, 0, out.length);

    }

    @JavascriptInterface
    public String decryptDataNew(int mainKeyIndex, int keyType,
                                      String data) throws Exception {
        // Decrypts with a row key, using the same slot-plus-one indexes as encryptDataNew. Type 1
        // (PIN) and unknown types throw.
        validateW9110();
        validateNull(data, "data");
        byte[] temp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + temp.length + "]");
        byte[] out = new byte[temp.length];
        int iRet = -1;
        // keyType 1 = PIN key, 2 = track data key, 3 = MAC key; last argument 0 = decrypt
        switch (keyType) {
            case 2:
                iRet = spdev.PedDes(
                        this.getKeyIndex(6, mainKeyIndex) + 1, temp.length, temp, out,
                        0);
                break;
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used for decryption");
            case 3:
                iRet = spdev.PedDes(
                        this.getKeyIndex(4, mainKeyIndex) + 1, temp.length, temp, out,
                        0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }

        checkDeviceResult(iRet, "Decryption");
        LogUtil.si(this.getClass(), "Decryption data length:" + out.length);
        return BCDHelper.bcdToString(out, 0, out.length);
    }

    @JavascriptInterface
    public String calcMACNew( int mainKeyIndex, String data,
                                int type) throws Exception {
        // Row-based MAC. Mode 3 runs the software mac with key index getKeyIndex(4, mainKeyIndex)
        // + 1. Modes 0–2 pass getKeyIndex(4, mainKeyIndex) to PedGetMac. For main key 1 these are
        // indexes 2 and 1. Other modes throw.
        byte[] macOut = null;
        validateW9110();
        validateNull(data, "data");
        byte[] macByte = null;
        if (type != 0 && type != 1
                && type != 2
                && type != 3) {
            throw new Exception("MAC encryption mode error");
        }

        if (type == 3) {
            try {
                macByte = mac(data, this.getKeyIndex(4, mainKeyIndex) + 1);
                return BCDHelper.bcdToString(macByte, 0, macByte.length);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {

            byte[] mac = new byte[16];
            macOut = new byte[8];
            byte[]subdata =data.getBytes();
            byte[] temp = BCDASCII.fromASCIIToBCD(subdata, 0, subdata.length ,false );
            int iRet = spdev.PedGetMac(
                    this.getKeyIndex(4, mainKeyIndex), temp.length, temp, mac, type);
            checkDeviceResult(iRet, "MAC calculation");
            System.arraycopy(mac, 0, macOut, 0, 8);
            LogUtil.si(this.getClass(),"Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macOut, macOut.length));
        }
        return  BCDHelper.bcdToString(macOut, 0, macOut.length);
    }

        @JavascriptInterface
    public String encryptMagTrackNew( int mainKeyIndex,
                                        String trackData) throws Exception {
        // Row-based track encryption with the same length prefix and 16-digit padding as
        // encryptMagTrack. PedDes gets getKeyIndex(6, mainKeyIndex) itself, for example 5 for main
        // key 1.
        validateW9110();
        validateNull(trackData, "data");
        LogUtil.si(this.getClass(), "TrackValue length = " + trackData.length());
        SpFunctions pos = new SpFunctions();
        String data="";
        String srcData = trackData.replace('=', 'D');
        LogUtil.si(this.getClass(), "The equal sign is replaced by D in srcData");

        int len = srcData.length();
        if (len > 50) {
            data = AppUtil.fillZeroLeft(String.valueOf(len), 4);
            data = data + srcData;
        }
        else {
            data = len + srcData;
        }
        LogUtil.si(this.getClass(), "len:" + len);
        LogUtil.si(this.getClass(), "Add length to the data srcData, length:" + data.length());
        len = data.length();
        if (len % 16 != 0) {
            int n = 16 - len % 16;
            data = data + "0000000000000000".substring(0, n);
        }
        LogUtil.si(this.getClass(), "Data srcData after 0, length:" + data.length());

        byte[] subData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + subData.length + "]");
        len = subData.length;
        byte[] out = new byte[subData.length];
        int iRet = pos.PedDes(this.getKeyIndex(6, mainKeyIndex), len, subData, out, 1);
        checkDeviceResult(iRet, "Encryption");

        LogUtil.si(this.getClass(), "Data after the magnetic track is encrypted:" + new String(out));
        LogUtil.si(this.getClass(), BCDHelper.hex2DebugHexString(out, out.length));

        return BCDHelper.bcdToString(out,0,out.length);
    }

	/**
	 * Enter the pin interface
	 * @param pinIndex Pin secret key Index
	 * @param panBlock The card number, as input factor of PIN;
	 * panBlock is regarded as the number 0000000000000000 if it is NULL;
	 * If the Length is less than 13, panBlock is left-padded with zeros to 16 digits;
	 * the 12 digits before the last (parity) digit are taken as the pan block
	 * @param supportPinlen The pin length supported by this app, such as [0,6]
	 * @throws Exception
	 */
	@JavascriptInterface
	public void inputOnlinePinNew(int pinIndex, String panBlock , byte[] supportPinlen) throws Exception {
		// Starts online PIN entry with the PIN key of row pinIndex, so pinIndex 2 uses key index
		// 9. The PAN block and length list are built as in inputOnlinePin, with a 60000 ms
		// timeout. The result arrives through PinEventListener.
		LogUtil.si(getClass(), "Enter the inputOnlinePin");
		LogUtil.si(getClass(), "panBlock is " + (panBlock != null ? "****" : null));
		validateW9110();
		ListenerLock = false;
		isDukptKey = false;
		mPosSecManager.registerListener(pinEventListener);

		String pinLen = "";

		for (int i = 0; i < supportPinlen.length; i++) {
			pinLen += supportPinlen[i];
			if (i < supportPinlen.length - 1) {
				pinLen += ',';
			}
		}
		LogUtil.si(getClass(), "Set length to " + pinLen);
		LogUtil.si(getClass(), "Set the card number as " + (mPosApp.mCurrTran.getCardNumber() != null ? "****" : null));

		if(panBlock == null){
			panBlock = "0000000000000000";
		}else if(panBlock.length() < 13){
			String format = String.format("%%0%dd", 16 - panBlock.length());
			String zeroString = String.format(format, 0);
			panBlock = zeroString + panBlock;
		}

		String pan = panBlock.substring(panBlock.length()-13,panBlock.length()-1);//Remove the parity bits

		// 24-byte PAN input: 16 ASCII digits, then the 8 zero bytes copied from temp.
		byte[] proc = new byte[24];
		int zerox=16-pan.length();
		for(int i=0;i<zerox;i++)
		{
			pan = "0"+pan;
		}
		System.arraycopy(pan.getBytes(), 0, proc, 0, 16);
		byte[] temp = new byte[8];
		System.arraycopy(temp, 0, proc, 16, 8);

		int pinkeyIndex = getKeyIndex(3,pinIndex);
		LogUtil.si(getClass(), "pinkeyindex = "+pinkeyIndex);
		int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyIndex, 0, 60000, proc, pinLen);

		LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);

	}

	/**
	 * Load a plain-text SM4 key
	 * @param keyIndex Key storage index
	 * @param keyValue Plain-text key value
	 * @return boolean  TRUE Success|FALSE Failure
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadSM4KeyWithoutEncrypt(int keyIndex, byte[] keyValue) throws Exception{
		// Writes a plain SM4 key with PedWriteSM4 at keyIndex. Returns true only for device code
		// 0.
		LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt");
		validateW9110();
		validateNull(keyValue, "keyValue");
		LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt[bufIn] length:" + keyValue.length);
		int iRet = spdev.PedWriteSM4(keyIndex,keyValue, keyValue.length);
		LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
		return iRet == 0;
	}

	/**
	 * SM4算法加密
	 * @param keyIndex  密钥索引
	 * @param data  明文
	 * @return 加密结果 16进制字符串
	 * @throws Exception
	 */
	@JavascriptInterface
	public String encryptDataSM4(int keyIndex,String data)  throws Exception{
		// PedDes encryption at keyIndex. The call is the same as encryptDataByindex, but this
		// method also runs validateW9110 and validateNull.
		validateW9110();
		validateNull(data, "data");
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + bcdData.length + "]");
		byte[] out = new byte[bcdData.length];
		int iRet = spdev.PedDes(keyIndex, bcdData.length, bcdData, out, 1);
		checkDeviceResult(iRet, "Encryption");
		LogUtil.si(getClass(), "Encrypted data:"
				+ BCDHelper.hex2DebugHexString(out, out.length));
		return BCDHelper.bcdToString(out, 0, out.length);
	}

	/**
	 * SM4算法解密
	 * @param keyIndex  密钥索引
	 * @param data  密文
	 * @return 解密结果  16进制字符串
	 * @throws Exception
	 */
	@JavascriptInterface
	public String decryptDataSM4(int keyIndex,String data) throws Exception{
		// PedDes decryption (mode 0) at keyIndex, after the same validations as encryptDataSM4.
		validateW9110();
		validateNull(data, "data");
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		byte[] out = new byte[bcdData.length];
		int iRet = spdev.PedDes(keyIndex, bcdData.length, bcdData, out, 0);
		checkDeviceResult(iRet, "Decryption");
		LogUtil.si(getClass(), "Decryption data length:" + out.length);
		return BCDHelper.bcdToString(out, 0, out.length);
	}


	/**
	 * Gives the KeyTools file index for an area key. Type 1 (TLK) uses the area itself, such as
	 * area 5 giving 5, matching loadTlk's SaveKey(area, 1, ...). Other types use (area - 1) * 1000
	 * + index, so area 3, index 5 gives 2005. The largest index is 60000. Invalid values throw.
	 */
	private int getKeyIndex(int areaId,int type, int index) throws Exception{
		LogUtil.si(getClass(), "getKeyIndex");
		validateInclude(type,"keyType", GlobalDef.keyTypes);
		validateMinNumber(areaId,"area",1);
		validateMaxNumber(areaId,"area",60);
		validateMinNumber(index,"mkid",1);
		validateMaxNumber(index,"mkid",1000);
		// type 1 is indexed by the area itself
		if(type == 1)
		{
			index = areaId;
		}else{
			index =(areaId-1) * 1000 + index;
		}
		LogUtil.si(getClass(), "keyid:" + index);
		return index;
	}


	/**
	 * 加载保护秘钥
	 * @param area 密钥区域
	 * @param tlkValue TLK秘钥密文
	 * @return true 装载成功  false装载失败
	 */
	@JavascriptInterface
	public boolean loadProtectKeyByArea(int area,String tlkValue) throws Exception {
		// Area 0 writes the TLK through loadProtectKeyNew2. Areas 1–60 go to loadTlk, which writes
		// the device and saves the TLK under the area for LoadTlkOfArea to reload.
		LogUtil.si(getClass(),"loadProtectKeyByArea");
		if(area==0)
		{
			return loadProtectKeyNew2(tlkValue);
		}else {
			validateNull(tlkValue, "keyValue");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			return loadTlk(area, tlkValue);
		}

	}
	/**
	 * 加载SM4套保护秘钥
	 * @param area 密钥区域
	 * @param tlkValue SM4 TLK秘钥密文
	 * @return true 装载成功  false装载失败
	 */
	@JavascriptInterface
	public boolean loadProtectKeySM4ByArea(int area,String tlkValue) throws Exception {
		// Requires exactly 32 hex characters (16 bytes) before loadTlkSM4 writes and saves the SM4
		// TLK of the area.
		LogUtil.si(getClass(), "loadProtectKeyByArea");
		validateNull(tlkValue, "keyValue");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateEqual(tlkValue.length(),"The length of the keyValue ",32);
		return loadTlkSM4(area,tlkValue);
	}

	/**
	 * 加载主秘钥 带kcv
	 * @param area 密钥区域
	 * @param index TMK密钥tmkIndex
	 * @param tmkValue TMK密钥密文
	 * @param tmkValueKcv TMK秘钥校验值
	 * @return  true 装载成功  false装载失败
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcvByArea(int area, int index, String tmkValue ,String tmkValueKcv)  throws Exception{
		// Area 0 goes to loadMainKeyWithKcvNew2. Other areas first put the area's stored TLK into
		// slot 61, write the encrypted TMK under it into type 2 slot 62, and persist it as
		// "havetlk&" + key [+ "&" + kcv]. LoadTmkOfArea later splits that string on '&' to repeat
		// the load.
		LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
		if(area==0)
		{
			return loadMainKeyWithKcvNew2(index,tmkValue,tmkValueKcv);
		}else {
			validateNull(tmkValue, "key");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(index, "tmkid", 1);
			validateMaxNumber(index, "tmkid", 1000);
			// The boolean result is not checked. The LoadKey below decides success.
			LoadTlkOfArea(area);
			boolean bresult = false;
			byte[] tmkKcv = null;
			if (tmkValueKcv != null) {
				tmkKcv = BCDHelper.stringToBcd(tmkValueKcv,
						tmkValueKcv.length());
				byte[] kvc1 = new byte[5];
				kvc1[0] = (byte) Math.min(tmkKcv.length, 4);
				System.arraycopy(tmkKcv, 0, kvc1, 1, kvc1[0]);
			}
			byte[] bcdData1 = BCDHelper.stringToBcd(tmkValue,
					tmkValue.length());
			LogUtil.si(getClass(), "AIDL master key index is:" + index);
			LogUtil.si(getClass(), "AIDL master key KCV is:" + tmkValueKcv);
			if (tmkKcv != null) {
				LogUtil.si(getClass(), "AIDL main key KCV byte is:" + BCDHelper.bcdToString(tmkKcv, 0, tmkKcv.length));
			}
			if (tmkKcv != null) {
				LogUtil.si(getClass(), "KCV not null");
				// Source 2/61 is the TLK just loaded, and the TMK lands in 2/62. The raw KCV bytes
				// are passed, and LoadKey trims them to four.
				bresult = LoadKey(2, 61, 2,
						62, bcdData1.length,
						bcdData1, 1, tmkKcv);
			} else {
				LogUtil.si(getClass(), "KCV is null");
				bresult = LoadKey(2, 61, 2,
						62, bcdData1.length,
						bcdData1, 0, new byte[5]);
			}
			if (bresult) {
				if (tmkKcv != null) {
					// The file write only happens after the device accepted the key. Its result
					// becomes the return value.
					bresult = KeyTools.SaveKey(getKeyIndex(area,2, index), 2, "havetlk&"
							+ tmkValue + "&" + tmkValueKcv);
				} else {
					bresult = KeyTools.SaveKey(getKeyIndex(area,2, index), 2, "havetlk&"
							+ tmkValue);
				}
			}
			return bresult;
		}
	}
	/**
	 * 加载主秘钥带KCV(SM4)
	 * @param area 密钥区域
	 * @param index TMK密钥tmkIndex
	 * @param tmkValue TMK密钥密文
	 * @param tmkValueKcv TMK秘钥校验值
	 * @return  true 装载成功  false装载失败
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcvSM4ByArea(int area, int index, String tmkValue ,String tmkValueKcv)  throws Exception{
		// SM4 form of loadMainKeyWithKcvByArea. It has no area 0 path, requires a 32-character key
		// and uses the SM4 TLK and LoadKeySM4 in the same order.
		LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
		validateNull(tmkValue, "key");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(index, "tmkid", 1);
		validateMaxNumber(index, "tmkid", 1000);
		validateEqual(tmkValue.length(), "key.length()", 32);
		LoadTlkSM4OfArea(area);
		boolean bresult = false;
		byte[] tmkKcv = null;
		if (tmkValueKcv != null)
		{
			tmkKcv = BCDHelper.stringToBcd(tmkValueKcv,
					tmkValueKcv.length());
			byte[] kvc1 = new byte[5];
			kvc1[0] = (byte) Math.min(tmkKcv.length, 4);
			System.arraycopy(tmkKcv, 0, kvc1, 1, kvc1[0]);
		}
		byte[] bcdData1 = BCDHelper.stringToBcd(tmkValue, tmkValue.length());
		LogUtil.si(getClass(), "AIDL master key index is:" + index);
		LogUtil.si(getClass(), "AIDL master key KCV is:" + tmkValueKcv);
		if (tmkKcv != null)
		{
			LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(tmkKcv, 0, tmkKcv.length));
		}
		if (tmkKcv != null)
		{
			LogUtil.si(getClass(), "KCV not null");
			bresult = LoadKeySM4(2, 61, 2, 62,bcdData1.length, bcdData1, 1, tmkKcv);
		}
		else
		{
			LogUtil.si(getClass(), "kcv is null");
			bresult = LoadKeySM4(2, 61, 2, 62, bcdData1.length, bcdData1, 0, new byte[5]);
		}
		if (bresult) {
			if (tmkKcv != null) {
				bresult = KeyTools.SaveKey(getKeyIndex(area,2, index), 2, "havetlk&" + tmkValue + "&"+tmkValueKcv);
			} else {
				bresult = KeyTools.SaveKey(getKeyIndex(area,2, index), 2, "havetlk&" + tmkValue);
			}
		}
		return bresult;
	}

	/**
	 * 加载主秘钥
	 * @param area 密钥区域
	 * @param index TMK密钥索引mkid
	 * @param tmkValue TMK密钥
	 * @return boolean  true 装载成功  false装载失败
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadMainKeyByArea(int area, int index, String tmkValue) throws Exception{
		// Area 0 goes to loadMainKeyNew. Otherwise the plain TMK is written into scratch slot 2/62
		// to check it, then saved under the area's file index. An upload record (3, 2, area,
		// index) and an sTlk broadcast follow. True needs both the device write and the file save.
		boolean result = false;
		LogUtil.si(getClass(),"loadMainKeyByArea");
		if(area==0)
		{
			return loadMainKeyNew(index,tmkValue);
		}else{
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(index, "index", 1);
			validateMaxNumber(index, "index", 1000);
			byte[] bcdData1 = BCDHelper.stringToBcd(tmkValue, tmkValue.length());
			LogUtil.si(getClass(), "AIDL master key index is:" + index);
			boolean bresult = LoadKey(0, 0, 2, 62,
					bcdData1.length, bcdData1, 0, new byte[5]);
			if(bresult){
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception ex) {
				}
				// SysSetWriteKeyResult(0) has already been reported when this save runs, so a
				// failed save returns false after a success report.
				if(KeyTools.SaveKey(getKeyIndex(area,2, index), 2, tmkValue)){
					KeyTools.SaveUploadKeyFile(3, 2, area, index, tmkValue, 1);
					sTlk();
					result = true;
				}
			}else{
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception ex) {
				}
			}

			return result;
		}

	}
	/**
	 * 加载主秘钥  SM4
	 * @param area 密钥区域
	 * @param index TMK密钥索引mkid
	 * @param tmkValue TMK SM4密钥
	 * @return boolean  true 装载成功  false装载失败
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadMainKeySM4ByArea(int area, int index, String tmkValue) throws Exception{
		// SM4 form with no area 0 path. It requires 32 hex characters and writes the upload record
		// with a last argument of 2. A failed device write returns false without a
		// SysSetWriteKeyResult report.
		boolean result = false;
		LogUtil.si(getClass(), "loadMainKeySM4ByArea");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(index, "index", 1);
		validateMaxNumber(index, "index", 1000);
		validateEqual(tmkValue.length(), "key.length()", 32);
		byte[] bcdData1 = BCDHelper.stringToBcd(tmkValue,tmkValue.length());
		LogUtil.si(getClass(), "AIDL master key index is:" + index);
		boolean bresult = LoadKeySM4(0, 0, 2, 62,  bcdData1.length, bcdData1, 0, new byte[5]);
		if (bresult)
		{
			try {
				mPosSecManager.SysSetWriteKeyResult(0);
			} catch (Exception ex) {
			}
			if (KeyTools.SaveKey(getKeyIndex(area,2, index), 2, tmkValue))
			{
				KeyTools.SaveUploadKeyFile(3, 2, area, index, tmkValue, 2);
			    sTlk();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 更新主秘钥
	 * @param area 密钥区域
	 * @param index 密钥索引
	 * @param tmkValue 需要更新的TMK密钥密文,通过上个密钥进行加密的数据
	 * @return boolean  TRUE Success|FALSE Failure
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean UpdateMainKeyByArea(int area, int index, String tmkValue) throws Exception{
		// Derives the new TMK in software. The stored plain TMK of this area and index and the
		// given value go through DES_3_ECB with mode 1, and loadMainKeyByArea loads the result. No
		// stored key, or one stored with a "havetlk" TLK, throws. Area 0 also throws, inside
		// getKeyIndex.
		LogUtil.si(getClass(), "UpdateMainKeyByArea");
		validateNull(tmkValue, "key");
		String originalTmkValue = KeyTools.GetKeyString(getKeyIndex(area,2, index), 2);
		if (originalTmkValue == null)
		{
			throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
		}
		LogUtil.si(getClass(), "To update key for  " + tmkValue);
		if (originalTmkValue.startsWith("havetlk"))
		{
			throw new Exception("This interface cannot support TMK updates with top-level TLK");
		}
		String tmkValueTemp = DES.DES_3_ECB(tmkValue,originalTmkValue, 1);
		return loadMainKeyByArea(area, index, tmkValueTemp);
	}

	/**
	 * 更新主秘钥  SM4
	 * @param area 密钥区域
	 * @param index 密钥索引
	 * @param tmkValue 需要更新的TMK SM4密钥密文,通过上个密钥进行加密的数据
	 * @return boolean  TRUE Success|FALSE Failure
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean UpdateMainKeySM4ByArea(int area, int index, String tmkValue) throws Exception{
		// SM4 form of UpdateMainKeyByArea. It requires 32 characters and derives the new key with
		// SMS4.decodeSMS4 under the stored key. The hex result goes to loadMainKeySM4ByArea.
		LogUtil.si(getClass(), "UpdateMainKeySM4ByArea");
		validateNull(tmkValue, "key");
		validateEqual(tmkValue.length(), "key.length()", 32);
		String originalTmkValue = KeyTools.GetKeyString(getKeyIndex(area,2, index), 2);
		if (originalTmkValue == null)
		{
			throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
		}
		LogUtil.si(getClass(), "To update key for  " + tmkValue);
		if (originalTmkValue.startsWith("havetlk"))
		{
			throw new Exception("This interface cannot support TMK updates with top-level TLK");
		}
		byte[] temp = SMS4.decodeSMS4(BCDHelper.stringToBcd(tmkValue, tmkValue.length()),BCDHelper.stringToBcd(originalTmkValue, originalTmkValue.length()));
		return loadMainKeySM4ByArea(area, index, BCDHelper.bcdToString(temp, 0, temp.length));
	}
	
	/**
	 * 加载MAC工作密钥
	 * @param area 密钥区域
	 * @param mkid 密钥索引
	 * @param tmkValue MAC密钥密文
	 * @param tmkValueKcv MAC密钥校验值 装载密钥进行kcv校验判断,为空时忽略kcv校验
	 * @return  boolean  TRUE Success|FALSE Failure
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadMacKeyByArea(int area, int mkid, String tmkValue, String tmkValueKcv) throws Exception {
		// Area 0 goes to loadMacKeyNew. Otherwise the area's TMK is loaded into 2/62 and the MAC
		// key written under it into 4/62, with the KCV when given. The caller is added as a key
		// owner and the encrypted value saved. A failed TMK load returns false.
		LogUtil.si(getClass(), "loadWorkKey");
		boolean result = false;
		if(area==0)
		{
			return loadMacKeyNew(mkid,tmkValue,tmkValueKcv);
		}else {
			validateNull(tmkValue, "keyValue");
			if (tmkValue.length() % 2 > 0) {
				throw new Exception("The length of keyValue cannot be divisible by 2");
			}
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (LoadTmkOfArea(area, mkid)) {
				if (tmkValueKcv != null) {
					byte[] bcdData = BCDHelper.stringToBcd(tmkValue, tmkValue.length());
					byte[] bcdKcv = BCDHelper.stringToBcd(tmkValueKcv, tmkValueKcv.length());
					// The raw KCV bytes go to LoadKey, which cuts them to a count plus four bytes.
					boolean bresult = LoadKey(2, 62,
							4, 62, bcdData.length, bcdData, 1, bcdKcv);
					if (bresult) {
						// addKeyOwner throws if the key already has owners and the caller is not
						// among them. In that case the device slot was written but the file is not
						// saved.
						addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().vData.appPackageName);
						result = KeyTools.SaveKey(getKeyIndex(area,4, mkid), 4, tmkValue);
					}
				} else {
					byte[] bcdData = BCDHelper.stringToBcd(tmkValue, tmkValue.length());
					boolean bresult = LoadKey(2, 62,
							4, 62, bcdData.length, bcdData, 0, new byte[5]);
					if (bresult) {
						addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().vData.appPackageName);
						result = KeyTools.SaveKey(getKeyIndex(area,4, mkid), 4, tmkValue);
					}
				}

				return result;
			}
		}
		return false;
	}
	/**
	 * 加载Mac SM4工作密钥
	 * @param area 密钥区域
	 * @param mkid 密钥索引
	 * @param tmkValue MAC SM4密钥密文
	 * @param tmkValueKcv MAC SM4密钥校验值 装载密钥进行kcv校验判断,为空时忽略kcv校验
	 * @return  boolean  TRUE Success|FALSE Failure
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadMacKeySM4ByArea(int area, int mkid, String tmkValue, String tmkValueKcv) throws Exception{
		// SM4 form of loadMacKeyByArea. It has no area 0 path and loads the TMK and MAC key with
		// the SM4 loaders in the same order.
		LogUtil.si(getClass(), "loadWorkKey");
		validateNull(tmkValue, "keyValue");
		if (tmkValue.length() % 2 > 0)
		{
			throw new Exception("The length of keyValue cannot be divisible by 2");
		}
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		boolean result = false;
		if(LoadTmkSM4OfArea(area, mkid))
		{
			if (tmkValueKcv != null)
			{
				byte[] bcdData = BCDHelper.stringToBcd(tmkValue,tmkValue.length());
				byte[] bcdKcv = BCDHelper.stringToBcd(tmkValueKcv,tmkValueKcv.length());
				boolean bresult = LoadKeySM4(2, 62, 4, 62,bcdData.length,bcdData,1, bcdKcv);
				if (bresult)
				{
					addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area,4, mkid), 4,
							tmkValue);
				}
			}
			else
			{
				byte[] bcdData = BCDHelper.stringToBcd(tmkValue,tmkValue.length());
				boolean bresult = LoadKeySM4(2, 62,
						4, 62, bcdData.length, bcdData, 0, new byte[5]);
				if (bresult)
				{
					addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area,4, mkid), 4,
							tmkValue);
				}
			}
		}
		return result;
	}
	
	/**
	 * 加载pin工作密钥
	 * @param area 密钥区域
	 * @param mkid 密钥索引
	 * @param tmkValue PIN密钥密文
	 * @param tmkValueKcv PIN密钥校验值 装载密钥进行kcv校验判断,为空时忽略kcv校验
	 * @return boolean  TRUE Success|FALSE Failure
	 */
	@JavascriptInterface
	public boolean loadPinKeyByArea(int area, int mkid, String tmkValue, String tmkValueKcv) throws Exception {
		// Area 0 goes to loadPinKeyNew. Otherwise it follows the order of loadMacKeyByArea with
		// key type 3: load the TMK, write the key into 3/62, add the owner, then save the file.
		LogUtil.si(getClass(), "loadPinKeyByArea");
		boolean result = false;
		if(area==0)
		{
			return loadPinKeyNew(mkid,tmkValue,tmkValueKcv);
		}else {
			validateNull(tmkValue, "keyValue");
			if (tmkValue.length() % 2 > 0) {
				throw new Exception("The length of keyValue cannot be divisible by 2");
			}
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (LoadTmkOfArea(area, mkid)) {
				if (tmkValueKcv != null) {
					byte[] bcdData = BCDHelper.stringToBcd(tmkValue, tmkValue.length());
					byte[] bcdKcv = BCDHelper.stringToBcd(tmkValueKcv, tmkValueKcv.length());
					boolean bresult = LoadKey(2, 62,
							3, 62, bcdData.length, bcdData, 1, bcdKcv);
					if (bresult) {
						addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().vData.appPackageName);
						result = KeyTools.SaveKey(getKeyIndex(area,3, mkid), 3, tmkValue);
					}
				} else {
					byte[] bcdData = BCDHelper.stringToBcd(tmkValue, tmkValue.length());
					boolean bresult = LoadKey(2, 62, 3, 62, bcdData.length, bcdData, 0, new byte[5]);
					if (bresult) {
						addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().vData.appPackageName);
						result = KeyTools.SaveKey(getKeyIndex(area,3, mkid), 3, tmkValue);
					}
				}
				return result;
			}
		}
		return false;
	}

    @JavascriptInterface
	public boolean loadPinKeySM4ByArea(int area,int mkid, String keyValue, String extraValue) throws Exception
    {
        // SM4 form of loadPinKeyByArea. It writes into 3/62 with LoadKeySM4, then adds the owner
        // and saves. A failed TMK load returns false.
        boolean boolLoad = false;
        LogUtil.si(this.getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
        {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (LoadTmkSM4OfArea(area, mkid))
        {
            if (extraValue != null)
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] destData1 = BCDHelper.stringToBcd(extraValue, extraValue.length());
                if(!LoadKeySM4(2, 62, 3, 62, destData.length, destData, 1, destData1))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,3,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
                }
            }
            else
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if(!LoadKeySM4(2, 62, 3, 62, destData.length, destData, 0, new byte[5]))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,3,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
                }
            }
        }

        return boolLoad;
    }
    
    @JavascriptInterface
	public boolean loadTDKeyByArea(int area,int mkid, String keyValue, String extraValue) throws Exception
    {
        // Area 0 goes to loadTDKeyNew. Otherwise it loads the TMK, writes the track/data key into
        // 6/62, adds the owner and saves it under type 6.
        boolean boolLoad = false;
        LogUtil.si(this.getClass(), "loadTDKeyByArea");
        if(area == 0)
        {
        	boolLoad = loadTDKeyNew(mkid, keyValue, extraValue);
        }
        else
        {
	        validateNull(keyValue, "keyValue");
	        if (keyValue.length() % 2 > 0)
	        {
	            throw new Exception("The length of keyValue cannot be divisible by 2");
	        }
	        validateMinNumber(area, "area", 1);
	        validateMaxNumber(area, "area", 60);
	        validateMinNumber(mkid, "mkid", 1);
	        validateMaxNumber(mkid, "mkid", 1000);
	        if (LoadTmkOfArea(area, mkid))
	        {
	            if (extraValue != null)
	            {
	                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
	                byte[] destData1 = BCDHelper.stringToBcd(extraValue, extraValue.length());
	                if(!LoadKey(2, 62, 6, 62, destData.length, destData, 1, destData1))
	                {
	                	boolLoad = false;
	                }
	                else
	                {
	                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
	                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
	                }
	            }
	            else
	            {
	                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
	                if(!LoadKey(2, 62, 6, 62, destData.length, destData, 0, new byte[5]))
	                {
	                	boolLoad = false;
	                }
	                else
	                {
	                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
	                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
	                }
	            }
	        }
        }

        return boolLoad;
    }

    @JavascriptInterface
	public boolean loadTDKeySM4ByArea(int area,int mkid, String keyValue, String extraValue) throws Exception
    {
    	// SM4 form of loadTDKeyByArea, with no area 0 path.
    	boolean boolLoad = false;
        LogUtil.si(this.getClass(), "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
        {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (LoadTmkSM4OfArea(area, mkid))
        {
            if (extraValue != null)
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] destData1 = BCDHelper.stringToBcd(extraValue, extraValue.length());
                if(!LoadKeySM4(2, 62, 6, 62, destData.length, destData, 1, destData1))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue); 
                }
            }
            else
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if(!LoadKeySM4(2, 62, 6, 62, destData.length, destData, 0, new byte[5]))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
                }
            }
        }

        return boolLoad;
    }

	public boolean loadSnKey(String keydata) throws Exception
	{
		// Requires a non-null hex string whose length is a multiple of 16. For example, 32
		// characters pack to 16 bytes. The key goes through LoadKeySM4 into type 6, index 64.
		// KeyTools file 1/16 then holds it, the entry format, loadProtectKeyNew and the sensor
		// receiver check.
		boolean boolLoad = false;
		if(keydata == null || keydata.length() % 16 != 0)
		{
			LogUtil.se(this.getClass(), "Key format error of serial number!");
			throw new Exception("Key format error of serial number!");
		}
		byte[] destData = BCDHelper.stringToBcd(keydata, keydata.length());
		boolean ret = LoadKeySM4(0, 0, 6, 64, destData.length, destData, 0, new byte[5]);
		if(ret)
		{
			LogUtil.se(this.getClass(), "Serial number key loaded successfully!");
            try{
			    validateSdkVersion("2.1.26_20170608");
			    mPosSecManager.PedSetWriteKeyResult(1, 0);
            }catch(Exception e){}
			KeyTools.SaveKey(1, 16, keydata);
			boolLoad = true;
		}
		else
		{
			LogUtil.se(this.getClass(), "Serial number key load failed!");
		}
		return boolLoad;
	}
	
	public String getEncryptedUniqueCode(String originalDeviceSn, String uniqueCode) throws Exception
	{
		// Requires both values and reloads the SN key from its file first. It then MACs the fixed
		// serial number joined with uniqueCode through macSM4(String). The result is 8 ASCII hex
		// characters.
		if(!(originalDeviceSn != null && uniqueCode != null))
		{
			LogUtil.se(this.getClass(), "getEncryptedUniqueCode data is not correct");
			throw new Exception("getEncryptedUniqueCode data is not correct");
		}
		
		if(!loadSnk())
		{
			throw new Exception("Load the sn key error");
		}
		
		byte[] encrypted = null;
		String uniqueEncrypted = null;

		String modifiedDeviceSn = AppTools.getFixedDeviceSn(originalDeviceSn);
		String modifiedBeforeEncrypted = modifiedDeviceSn + uniqueCode;

		try {
			encrypted = macSM4(modifiedBeforeEncrypted);
			LogUtil.si(this.getClass() ,"Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(encrypted, encrypted.length));
			
			uniqueEncrypted = new String(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return uniqueEncrypted;
	}
	
    @SuppressWarnings("deprecation")
	public String encryptDataBySnKey(String data)
    {
		// Encrypts hex data with the key PedDes holds at index 0x40. The method declares no
		// checked exceptions, but checkDeviceResult can still throw its unchecked
		// IllegalStateException.
		int n = 0;

        byte[] bcdData1 = BCDHelper.stringToBcd(data, data.length());
        
        LogUtil.si(this.getClass(), "bcdData[" + bcdData1.length + "]");
        
		byte[] encryptData = new byte[bcdData1.length];
		n = spdev.PedDes(0x40, bcdData1.length, bcdData1, encryptData, 1);
		
		LogUtil.si(this.getClass(), "The encrypted return value is " + n);
		checkDeviceResult(n, "Encryption by the serial number key");
		
        return BCDHelper.bcdToString(encryptData, 0, encryptData.length);
    }
	
    //SM4的MAC计算
	private byte[] macSM4(String edate)
	{
		// Unlike the indexed macSM4(String, int), this overload MACs the string's raw ASCII bytes
		// with no hex parsing or padding.
		LogUtil.si(this.getClass(), "Unique identification of calculated data  " + edate);
		return macSM4(edate.getBytes());
	}

    private byte[] macSM4(byte[] data)
    {
        // Chains 16-byte blocks by XOR, then encrypts twice with the SN key over the hex text of
        // the result. It returns the first 8 characters of the final hex string as bytes.
        LogUtil.si(this.getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));
        String das = "";
        byte[] mac = null;
        int blockLen = 16;
        int len = data.length;
        // A partial block rounds the count up. For example, 20 bytes gives (20 + 16) / 16 = 2
        // pages, and exactly 32 bytes gives 2 with no padding.
        int pagenum = len / blockLen;
        int modulo = len % blockLen;
        if (modulo != 0) {
            pagenum = (len + blockLen) / blockLen;
        }
        int num = 0;
        for (int i = 0; i < pagenum; i++) {
            byte[] voucher = new byte[16];
            if (i != pagenum - 1) {
                System.arraycopy(data, num, voucher, 0, 16);
                num += 16;
            } else {
                System.arraycopy(data, num, voucher, 0, (data.length - num));
            }
            if (i != 0) {
                voucher = PSAM.XOR(mac, voucher);
            }

            mac = voucher;
        }
        LogUtil.si(this.getClass(), "TM2--edate:" + PSAM.bytes2HexString(mac));
        // 32 ASCII hex characters. The first 16, hexed, form the first encryption input.
        byte[] tem1 = PSAM.bytes2HexString(PSAM.subByte(mac, 0, blockLen)).getBytes();
        
        LogUtil.si(this.getClass(), "TM2:" + PSAM.bytes2HexString(tem1));

        String TM3 = PSAM.bytes2HexString(PSAM.subByte(tem1, 0, blockLen));

        LogUtil.si(this.getClass(), "TM3:" + TM3);
        
        das=encryptDataBySnKey(TM3);
        
        LogUtil.si(this.getClass(), "TM4--das:" + das);

        byte[] TM4 = PSAM.hexString2Bytes(das);
        
        LogUtil.si(this.getClass(), "TM4:" + PSAM.bytes2HexString(TM4));

        // XORs the first cipher bytes with ASCII characters 16–31 before the second encryption.
        byte[] TM5 = PSAM.XOR(TM4, PSAM.subByte(tem1, 16, 32));

        String TMD = encryptDataBySnKey(PSAM.bytes2HexString(TM5));
        
        LogUtil.si(this.getClass(), "TM5:" + TMD);

        mac = PSAM.subByte(TMD.getBytes(), 0, 8);

        return mac;
    }

	private boolean LoadTlkOfArea(int area) throws Exception
	{
		// Writes the area's stored TLK in plain form into slot 2/61, where the TMK loaders decrypt
		// under it. Area 0, or no stored TLK, returns false without a device call.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTlkOfArea [area] = " + area);
		if(area != 0)
		{		
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			
			String TLKString = KeyTools.GetKeyString(area, 1);
			LogUtil.si(this.getClass(), area + "Regional TLK = " + (TLKString != null ? "****" : null));
			
			if(TLKString != null)
			{
				byte[] destData = BCDHelper.stringToBcd(TLKString, TLKString.length());
		        if (LoadKey(0, 0, 2, 61, destData.length, destData, 0, new byte[5]))
		        {
		        	boolLoad = true;
		        }
			}
		}

		return boolLoad;
	}

	private boolean LoadTlkSM4OfArea(int area) throws Exception
	{
		// SM4 form of LoadTlkOfArea. It has no area 0 check, so area 0 throws from
		// validateMinNumber.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTlkOfArea [area] = " + area);
		
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		
		String TLKString = KeyTools.GetKeyString(area, 1);
		LogUtil.si(this.getClass(), area + "Regional TLK = " + (TLKString != null ? "****" : null));
		
		if(TLKString != null)
		{
			byte[] destData = BCDHelper.stringToBcd(TLKString, TLKString.length());
	        if (LoadKeySM4(0, 0, 2, 61, destData.length, destData, 0, new byte[5]))
	        {
	        	boolLoad = true;
	        }
		}

		return boolLoad;
	}
	
	private boolean LoadTmkOfArea(int area, int mkid) throws Exception
	{
		// Writes the area's TMK into slot 2/62. A stored "havetlk&key[&kcv]" value first reloads
		// the TLK, then writes the key under 2/61, checking the KCV when there are three parts. A
		// plain stored value is written directly. No stored key, area 0 or a split into other than
		// 2 or 3 parts returns false.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);
		
		if(area != 0)
		{
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			
			String TMKString = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
			LogUtil.si(this.getClass(), area + "Regional TMK = " + (TMKString != null ? "****" : null));
			
			if(TMKString != null)
			{
				if(TMKString.startsWith("havetlk"))
				{
					// The result is not checked. The LoadKey under 2/61 below decides success.
					LoadTlkOfArea(area);
					String[] tmklist = TMKString.split("&");
					LogUtil.si(this.getClass(), "tmklist.length = " + tmklist.length);
					LogUtil.si(this.getClass(), "tmklist.toString = " + tmklist.toString());
					if(tmklist.length == 3)
					{
						LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
						LogUtil.si(this.getClass(), "tmklist[1] = ****");
						LogUtil.si(this.getClass(), "tmklist[2] = ****");
						
						byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
						byte[] destData1 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
						if(LoadKey(2, 61, 2, 62, destData.length, destData, 1, destData1))
						{
				        	boolLoad = true;
				        }
					}
					else if(tmklist.length == 2)
					{
						LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
						LogUtil.si(this.getClass(), "tmklist[1] = ****");
						
						byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
				        if (LoadKey(2, 61, 2, 62, destData.length, destData, 0, new byte[5]))
				        {
				        	boolLoad = true;
				        }
					}
				}
				else
				{
					byte[] destData = BCDHelper.stringToBcd(TMKString, TMKString.length());
			        if (LoadKey(0, 0, 2, 62, destData.length, destData, 0, new byte[5]))
			        {
			        	boolLoad = true;
			        }
				}
			}
		}

		return boolLoad;
	}

	private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception
	{
		// SM4 form of LoadTmkOfArea, with the same "havetlk" parsing and the SM4 loaders. It has
		// no area 0 check.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
		
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		
		String TMKString = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
		LogUtil.si(this.getClass(), area + "Regional TMK = " + (TMKString != null ? "****" : null));
		
		if(TMKString != null)
		{
			if(TMKString.startsWith("havetlk"))
			{
				LoadTlkSM4OfArea(area);
				String[] tmklist = TMKString.split("&");
				LogUtil.si(this.getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(this.getClass(), "tmklist.toString = " + tmklist.toString());
				if(tmklist.length == 3)
				{
					LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(this.getClass(), "tmklist[1] = ****");
					LogUtil.si(this.getClass(), "tmklist[2] = ****");
					
					byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] destData1 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
					if(LoadKeySM4(2, 61, 2, 62, destData.length, destData, 1, destData1))
					{
			        	boolLoad = true;
			        }
				}
				else if(tmklist.length == 2)
				{
					LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(this.getClass(), "tmklist[1] = ****");
					
					byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
			        if (LoadKeySM4(2, 61, 2, 62, destData.length, destData, 0, new byte[5]))
			        {
			        	boolLoad = true;
			        }
				}
			}
			else
			{
				byte[] destData = BCDHelper.stringToBcd(TMKString, TMKString.length());
		        if (LoadKeySM4(0, 0, 2, 62, destData.length, destData, 0, new byte[5]))
		        {
		        	boolLoad = true;
		        }
			}
		}
		return boolLoad;
	}

	private boolean LoadTakOfArea(int area, int mkid) throws Exception
	{
		// Reloads the area's TMK, throwing if that fails, then writes the stored MAC key under it
		// twice: into 5/63, whose result is not checked, and into 4/62, which decides the return
		// value. Area 0 returns false.
		boolean boolLoad = false;
		LogUtil.si(this.getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);
		if(area != 0)
		{
			if(!LoadTmkOfArea(area, mkid))
			{
				throw new Exception("Failed to load TMK");
			}
			
			LogUtil.si(this.getClass(), "Load TMK success");

			String TAKString = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
			byte[] destData = BCDHelper.stringToBcd(TAKString, TAKString.length());
		    
			LogUtil.si(this.getClass(), "TAK = ****");
			LoadKey(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
			boolean ret = LoadKey(2, 62, 4, 62, destData.length, destData, 0, new byte[5]);
	        
			LogUtil.si(this.getClass(), "ret = " + ret);
	        if (ret)
			{
				boolLoad = true;
			}
		}

		return boolLoad;
	}

	private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception
	{
		// SM4 form of LoadTakOfArea, with the same two writes through LoadKeySM4.
		boolean boolLoad = false;
		LogUtil.si(this.getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);
		if(!LoadTmkSM4OfArea(area, mkid))
		{
			throw new Exception("Failed to load TMK");
		}
			
		LogUtil.si(this.getClass(), "Load TMK success");

		String TAKString = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		byte[] destData = BCDHelper.stringToBcd(TAKString, TAKString.length());
		    
		LogUtil.si(this.getClass(), "TAK = ****");
		LoadKeySM4(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 4, 62, destData.length, destData, 0, new byte[5]);
	        
		LogUtil.si(this.getClass(), "ret = " + ret);
        if (ret)
        {
			boolLoad = true;
		}

		return boolLoad;
	}
	
	private boolean LoadTpkOfArea(int area, int mkid) throws Exception
	{
		// Like LoadTakOfArea, but for the stored PIN key (type 3). The write into 3/62 decides the
		// result.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);
		if(area != 0)
		{
			if(!LoadTmkOfArea(area, mkid))
			{
				throw new Exception("Failed to load TMK");
			}
			
			LogUtil.si(this.getClass(), "Load TMK success");

			String TPKString = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
			byte[] destData = BCDHelper.stringToBcd(TPKString, TPKString.length());
		    
			LogUtil.si(this.getClass(), "TPK = ****");
			
			LoadKey(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
			
			boolean ret = LoadKey(2, 62, 3, 62, destData.length, destData, 0, new byte[5]);
	        
			LogUtil.si(this.getClass(), "ret = " + ret);
	        
			if(ret)
	        {
	        	boolLoad = true;
	        }
		}

		return boolLoad;
	}
	
	private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception
	{
		// SM4 form of LoadTpkOfArea.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
		if(!LoadTmkSM4OfArea(area, mkid))
		{
			throw new Exception("Failed to load TMK");
		}
			
		LogUtil.si(this.getClass(), "Load TMK success");

		String TPKString = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] destData = BCDHelper.stringToBcd(TPKString, TPKString.length());
		    
		LogUtil.si(this.getClass(), "TPK = ****");
		
		LoadKeySM4(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 3, 62, destData.length, destData, 0, new byte[5]);
	        
		LogUtil.si(this.getClass(), "ret = " + ret);
        if(ret)
        {
        	boolLoad = true;
        }

		return boolLoad;
	}

	private boolean LoadTekOfArea(int area, int mkid) throws Exception
	{
		// Like LoadTakOfArea, but for the stored track/data key (type 6). The write into 6/62
		// decides the result.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
		if(area != 0)
		{
			if(!LoadTmkOfArea(area, mkid))
			{
				throw new Exception("Failed to load TMK");
			}
				
			LogUtil.si(this.getClass(), "Load TMK success");

			String TEKString = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
			byte[] destData = BCDHelper.stringToBcd(TEKString, TEKString.length());
			    
			LogUtil.si(this.getClass(), "TEK = ****");
			
			LoadKey(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
			boolean ret = LoadKey(2, 62, 6, 62, destData.length, destData, 0, new byte[5]);
			
			LogUtil.si(this.getClass(), "ret = " + ret);
	        
	        if(ret)
	        {
	        	boolLoad = true;
	        }
		}

		return boolLoad;
	}
	
	private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception
	{
		// SM4 form of LoadTekOfArea.
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
		if(!LoadTmkSM4OfArea(area, mkid))
		{
			throw new Exception("Failed to load TMK");
		}
				
		LogUtil.si(this.getClass(), "Load TMK success");

		String TEKString = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] destData = BCDHelper.stringToBcd(TEKString, TEKString.length());
			    
		LogUtil.si(this.getClass(), "TEK = ****");
		
		LoadKeySM4(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 6, 62, destData.length, destData, 0, new byte[5]);
			
		LogUtil.si(this.getClass(), "ret = " + ret);
        
        if(ret)
        {
        	boolLoad = true;
        }

		return boolLoad;
	}

	private boolean loadTlk(int area, String tlk) throws Exception {
		// Writes the area TLK through PedWriteTMK at index 0x3d. After success it saves the TLK
		// under file index area, type 1, then reports, records upload (3, 1, area, 0) and
		// broadcasts. The true result depends only on the device write. A null tlk returns false.
		LogUtil.si(getClass(), "loadTlk");
		boolean result = false;
		if (tlk != null) {
			validateNull(tlk, "key");
			byte[] keyBuf = BCDHelper.stringToBcd(tlk, tlk.length());
			LogUtil.si(getClass(), "AIDLtlk index is:" + area);
			int status = spdev.PedWriteTMK(keyBuf, 0x3d, keyBuf.length);
			if (status != 0) {
				LogUtil.si(getClass(), "Failed to load the main key " + status);
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception ex) {
				}
			} else {
				// Keep the key locally
				KeyTools.SaveKey(area, 1, tlk);
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception ex) {

				}
				KeyTools.SaveUploadKeyFile(3, 1, area, 0, tlk, 1);
				sTlk();
				result = true;
			}
		}
		return result;
	}

	private boolean loadTlkSM4(int area, String tlk) throws Exception {
		// SM4 form of loadTlk. It uses PedWriteTMKSM4 and an upload record ending in 2.
		LogUtil.si(getClass(), "loadTlkSM4");
		boolean result = false;
		if (tlk != null) {
			validateNull(tlk, "key");
			byte[] keyBuf = BCDHelper.stringToBcd(tlk, tlk.length());
			LogUtil.si(getClass(), "AIDLtlk index is:" + area);
			int status = spdev.PedWriteTMKSM4(keyBuf, 0x3d, keyBuf.length);
			if (status != 0) {
				LogUtil.si(getClass(), "Failed to load the main key " + status);
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception ex) {
				}
			} else {
				KeyTools.SaveKey(area, 1, tlk);
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception ex) {

				}

				KeyTools.SaveUploadKeyFile(3, 1, area, 0, tlk, 2);
				sTlk();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Announces that a new TLK or TMK was loaded and recorded for upload. The action string is
	 * fixed, and the intent carries no extras.
	 */
	private void sTlk() {
		LogUtil.si(getClass(), "sTlk");
		Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        this.androidContext.sendBroadcast(intent);
	}

	private boolean loadSnk() throws Exception {
		// Writes the stored SN key from file 1/16 back into type 6, index 64 with LoadKeySM4, and
		// tries PedSetWriteKeyResult(1, 0). A missing key throws from validateNull.
		// getEncryptedUniqueCode calls it before every MAC.
		LogUtil.si(getClass(), "loadSnk");
		boolean result = false;
		String KeyData = KeyTools.GetKeyString(1, 16);
		validateNull(KeyData, "key");
		byte[] keyBuf = BCDHelper.stringToBcd(KeyData, KeyData.length());
		boolean flag = LoadKeySM4(0, 0, 6, 64, keyBuf.length, keyBuf, 0, new byte[5]);
		if (flag) {
			LogUtil.se(getClass(), "Serial number key loaded successfully!");
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1, 0);
			} catch (Exception e) {

			}
			result = true;
		} else {
			LogUtil.se(getClass(), "Serial number key load failed!");
		}
		return result;

	}

	/**
	 *  Encrypts data with a key of an area
	 * @param area
	 *            area 0-60 0 No area mode
	 * @param mkid
	 *            MKID: area non-0 1-1000 area 0 do not care
	 * @param keytype
	 *            1: PIN key 2: TEK key 3: TAK key
	 * @param data data hex string
	 * @return encrypted data hex string, null if the key of the area could not be loaded or the pinpad failed
	 * @throws Exception
	 *             invalid arguments, missing owner permission or unknown key type
	 */
	@JavascriptInterface
	public String encryptDataByArea(int area, int mkid, int keytype, String data)
			throws Exception {
		// Areas 1–60 check ownership with keytype mapped to its stored type (1 PIN becomes 3, 2
		// becomes 6, 3 becomes 4). They reload that key into scratch slots and encrypt with PedDes
		// 0x3F. Unlike the SM4 form, a failed key load or device error returns null instead of
		// throwing.
		String reString = null;
		if (area == 0) {
			reString = encryptDataNew(mkid, keytype, data);
		} else {
			validateNull(data, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			// Other keytype values pass through unchanged. If they are not valid key types,
			// validateInclude in OwnerPermission throws. Otherwise the switch default below
			// throws.
			if (!OwnerPermission(area, mkid, keytype == 1 ? 3 : keytype == 2 ? 6 : keytype == 3 ? 4 : keytype)) {
				LogUtil.se(getClass(), "Users of illegal，please add the owner list");
				throw new Exception("Users of illegal，please add the owner list");
			}
			byte[] input = BCDHelper.stringToBcd(data, data.length());
			LogUtil.si(getClass(), "bcdData[" + input.length + "]");
			byte[] output = new byte[input.length];
			int iRet = -1;
			switch (keytype) {

			case 1: {
				if (LoadTpkOfArea(area, mkid)) {
					iRet = spdev.PedDes(0x3F, input.length, input, output, 1);
				} else {
					return reString;
				}
			}
				break;
			case 3: {
				if (LoadTakOfArea(area, mkid)) {
					iRet = spdev.PedDes(0x3F, input.length, input, output, 1);
				} else {
					return reString;
				}
			}
				break;
			case 2: {
				if (LoadTekOfArea(area, mkid)) {
					iRet = spdev.PedDes(0x3F, input.length, input, output, 1);
				} else {
					return reString;
				}
			}
				break;
			default: {
				throw new Exception("KeyType does not exist");
			}
			}
			if (iRet != 0) {
				return reString;
			}
			LogUtil.si(getClass(), "Encrypted data:"
					+ BCDHelper.hex2DebugHexString(output, output.length));
			reString = BCDHelper.bcdToString(output, 0, output.length);
		}
		return reString;
	}

	/**
	 * Encrypts data with an SM4 key of an area
	 * @param area
	 *            area 1-60
	 * @param mkid
	 *            MKID 1-1000
	 * @param keyType
	 *            1: PIN key 2: TEK key 3: TAK key
	 * @param data
	 *            data hex string
	 * @return encrypted data hex string
	 */
	@JavascriptInterface
	public String encryptDataSM4ByArea(int area, int mkid, int keyType,
			String data) throws Exception {
		// SM4 form of encryptDataByArea. It has no area 0 path, and a failed key load or device
		// error throws instead of returning null.
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, keyType == 1 ? 3 : keyType == 2 ? 6 : keyType == 3 ? 4 : keyType)) {
			LogUtil.se(getClass(), "Users of illegal，please add the owner list");
			throw new Exception(
					"Users of illegal，please add the owner list");
		}

		byte[] input = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + input.length + "]");
		byte[] output = new byte[input.length];
		int iRet = -1;
		switch (keyType) {
		case 1: {
			if (!LoadTpkSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tpk");
			}

			iRet = spdev.PedDes(0x3F, input.length, input, output, 1);
		}
			break;
		case 3: {
			if (!LoadTakSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tak");
			}

			iRet = spdev.PedDes(0x3F, input.length, input, output, 1);
		}
			break;
		case 2: {
			if (!LoadTekSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tek");
			}

			iRet = spdev.PedDes(0x3F, input.length, input, output, 1);
		}
			break;
		default: {
			throw new Exception("KeyType does not exist");
		}
		}
		checkDeviceResult(iRet, "Encryption");
		LogUtil.si(getClass(), "Encrypted data:"
				+ BCDHelper.hex2DebugHexString(output, output.length));
		return BCDHelper.bcdToString(output, 0, output.length);
	}

	/**
	 * Decrypts data with a key of an area
	 * @param area
	 *            area 0-60 0 No area mode
	 * @param mkid
	 *            MKID: area non-0 1-1000 area 0 do not care
	 * @param keytype
	 *            2: TEK key 3: TAK key
	 * @param data
	 *            data hex string
	 * @return decrypted data hex string, null if the key of the area could not be loaded or the pinpad failed
	 * @throws Exception
	 *             invalid arguments, missing owner permission, PIN key or unknown key type
	 */
	@JavascriptInterface
	public String decryptDataByArea(int area, int mkid, int keytype, String data)
			throws Exception {
		// Area 0 goes to decryptDataNew. Otherwise ownership is checked and the MAC or track/data
		// key reloaded before PedDes 0x3F decrypts. PIN and unknown types throw. A failed load or
		// device error returns null.
		String reString = null;
		if (area == 0) {
			reString = decryptDataNew(mkid, keytype, data);
		} else {
			validateNull(data, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (!OwnerPermission(area, mkid, keytype == 1 ? 3 : keytype == 2 ? 6 : keytype == 3 ? 4 : keytype)) {
				LogUtil.se(getClass(), "Users of illegal，please add the owner list");
				throw new Exception(
						"Users of illegal，please add the owner list");
			}

			byte[] input = BCDHelper.stringToBcd(data, data.length());
			LogUtil.si(getClass(), "bcdData[" + input.length + "] :"
					+ BCDHelper.hex2DebugHexString(input, input.length));
			byte[] output = new byte[input.length];
			int iRet = -1;
			switch (keytype) {
			case 1: {
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
			}
			case 3: {
				if (LoadTakOfArea(area, mkid)) {
					iRet = spdev.PedDes(0x3F, input.length, input, output, 0);
				} else {
					return reString;
				}
			}
				break;
			case 2: {
				if (LoadTekOfArea(area, mkid)) {
					iRet = spdev.PedDes(0x3F, input.length, input, output, 0);
				} else {
					return reString;
				}
			}
				break;
			default: {
				throw new Exception("KeyType does not exist");
			}
			}
			if (iRet != 0) {
				return reString;
			}
			LogUtil.si(getClass(), "Decryption data length:" + output.length);
			reString = BCDHelper.bcdToString(output, 0, output.length);
		}
		return reString;
	}

	/**
	 * Decrypts data with an SM4 key of an area
	 * @param area
	 *            area 1-60
	 * @param mkid
	 *            MKID 1-1000
	 * @param keyType
	 *            2: TEK key 3: TAK key
	 * @param data
	 *            Data hex string
	 * @return decrypted data hex string
	 * @throws Exception
	 *             invalid arguments, missing owner permission, failed key load,
	 *             PIN key or unknown key type
	 */
	@JavascriptInterface
	public String decryptDataSM4ByArea(int area, int mkid, int keyType,
			String data) throws Exception {
		// SM4 form of decryptDataByArea, throwing on every failure.
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, keyType == 1 ? 3 : keyType == 2 ? 6 : keyType == 3 ? 4 : keyType)) {
			LogUtil.se(getClass(), "Users of illegal，please add the owner list");
			throw new Exception(
					"Users of illegal，please add the owner list");
		}

		byte[] input = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + input.length + "] :"
				+ BCDHelper.hex2DebugHexString(input, input.length));
		byte[] output = new byte[input.length];
		int iRet = -1;
		switch (keyType) {
		case 1: {
			throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
		}
		case 3: {
			if (!LoadTakSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tak");
			}

			iRet = spdev.PedDes(0x3F, input.length, input, output, 0);
		}
			break;
		case 2: {
			if (!LoadTekSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tek");
			}

			iRet = spdev.PedDes(0x3F, input.length, input, output, 0);
		}
			break;
		default: {
			throw new Exception("KeyType does not exist");
		}
		}
		checkDeviceResult(iRet, "Decryption");
		LogUtil.si(getClass(), "Decryption data length:" + output.length);
		return BCDHelper.bcdToString(output, 0, output.length);
	}

	/**
	 * Calculates the MAC of data with the TAK key of an area
	 * @param area
	 *            area 0-60 0 No area mode
	 * @param mkid
	 *            MKID: area non-0 1-1000 area 0 do not care
	 * @param data
	 *            Original data
	 * @param macType
	 *            MAC mode 0-3; 3 is calculated in software over the TAK,
	 *            the others by the pinpad in that mode
	 * @return MAC hex string
	 */
	@JavascriptInterface
	public String calcMACByArea(int area, int mkid, String data, int macType)
			throws Exception {
		// Area 0 goes to calcMACNew. Otherwise the mode and ownership of the MAC key (type 4) are
		// checked and the key reloaded before either MAC path runs. A failed load throws.
		String reString = null;
		byte[] mac = new byte[16];
		byte[] macTemporary = new byte[8];
		if (area == 0) {
			reString = calcMACNew(mkid, data, macType);
		} else {
			validateNull(data, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (macType != 0
					&& macType != 1
					&& macType != 2
					&& macType != 3) {
				LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
				throw new Exception(
						"MAC encryption mode error");
			}

			if (!OwnerPermission(area, mkid, 4)) {
				LogUtil.se(getClass(), "Users of illegal，please add the owner list");
				throw new Exception(
						"Users of illegal，please add the owner list");
			}
			if (!LoadTakOfArea(area, mkid)) {
				throw new Exception("Failed to load TAK");
			}
			if (macType == 3) {
				try {
					// Mode 3 is the software MAC with key index 0x3F.
					byte[] output = mac(data, 0x3F);
					reString = BCDHelper.bcdToString(output, 0, output.length);

				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				byte[] asciiData = data.getBytes();
		        byte[] bcdData = BCDASCII.fromASCIIToBCD(asciiData, 0, asciiData.length, false);
				// Modes 0–2 hand the BCD-converted data to the pinpad MAC with index 0x3E and keep
				// the first 8 of up to 16 output bytes.
				int iRet = spdev.PedGetMac(0x3E, bcdData.length, bcdData,
						mac, macType);
				checkDeviceResult(iRet, "MAC calculation");
				System.arraycopy(mac, 0, macTemporary, 0, 8);
				LogUtil.si(getClass(), "Calculate the data after the MAC："
						+ BCDHelper.hex2DebugHexString(macTemporary, macTemporary.length));
				reString = BCDHelper.bcdToString(macTemporary, 0, macTemporary.length);
			}
		}
		return reString;
	}

	/**
	 * Calculates the MAC of data with the SM4 TAK key of an area
	 * @param area
	 *            area 1-60
	 * @param mkid
	 *            MKID 1-1000
	 * @param data
	 *            Original data
	 * @param macType
	 *            MAC mode 0-3; 3 is calculated in software over the TAK,
	 *            the others by the pinpad in that mode
	 * @return MAC hex string
	 */
	@JavascriptInterface
	public String calcMACSM4ByArea(int area, int mkid, String data, int macType)
			throws Exception {
		// SM4 form of calcMACByArea. Mode 3 uses macSM4 over 16-byte blocks, and the other modes
		// go to PedGetMac like the DES form.
		String reString = null;
		byte[] mac = new byte[16];
		byte[] macTemporary = new byte[8];
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (macType != 0
				&& macType != 1
				&& macType != 2
				&& macType != 3) {
			LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
			throw new Exception(
					"MAC encryption mode error");
		}

		if (!OwnerPermission(area, mkid, 4)) {
			LogUtil.se(getClass(), "Users of illegal，please add the owner list");
			throw new Exception(
					"Users of illegal，please add the owner list");
		}
		if (!LoadTakSM4OfArea(area, mkid)) {
			throw new Exception("Failed to load TAK");
		}
		if (macType == 3) {
			try {
				byte[] output = macSM4(data, 0x3F);
				reString = BCDHelper.bcdToString(output, 0, output.length);

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			byte[] asciiData = data.getBytes();
	        byte[] bcdData = BCDASCII.fromASCIIToBCD(asciiData, 0, asciiData.length, false);
			int iRet = spdev.PedGetMac(0x3E, bcdData.length, bcdData, mac,
					macType);
			checkDeviceResult(iRet, "MAC calculation");
			System.arraycopy(mac, 0, macTemporary, 0, 8);
			LogUtil.si(getClass(), "Calculate the data after the MAC："
					+ BCDHelper.hex2DebugHexString(macTemporary, macTemporary.length));
			reString = BCDHelper.bcdToString(macTemporary, 0, macTemporary.length);
		}
		return reString;
	}

	/**
	 * Using TEK to encrypt the magnetic track
	 * @param area
	 *            area 0-60 0 No area mode
	 * @param mkid
	 *            MKID: area non-0 1-1000 area 0 do not care
	 * @param trackValue
	 *            magnetic data
	 * @return encrypted magnetic data
	 * @throws Exception
	 *             invalid arguments, missing owner permission, failed key load or encryption
	 */
	@JavascriptInterface
	public String encryptMagTrackByArea(int area, int mkid, String trackValue)
			throws Exception {
		// Area 0 goes to encryptMagTrackNew. Otherwise it checks ownership of the track/data key,
		// reloads it, and applies the length prefix, 'D' replacement and 16-digit zero padding of
		// encryptMagTrack before PedDes 0x3F.
		String reString = null;
		if (area == 0) {
			reString = encryptMagTrackNew(mkid, trackValue);
		} else {
			validateNull(trackValue, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (!OwnerPermission(area, mkid, 6)) {
				LogUtil.se(getClass(), "Users of illegal，please add the owner list");
				throw new Exception(
						"Users of illegal，please add the owner list");
			}

			if (!LoadTekOfArea(area, mkid)) {
				throw new Exception("Failed to load TEK");
			}
			LogUtil.si(getClass(), "TrackValue length = " + trackValue.length());
			SpFunctions ss = new SpFunctions();
			String srcData;
			srcData = trackValue.replace('=', 'D');
			LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D, length " + srcData.length());
			int len = srcData.length();
			String len_t;
			if (len > 50) {
				len_t = AppUtil.fillZeroLeft(len + "", 4);
				srcData = len_t + srcData;
			} else {
				srcData = len + srcData;
			}
			LogUtil.si(getClass(), "len:" + len);
			LogUtil.si(getClass(), "Add length to the data srcData, length " + srcData.length());
			int len_srcData = srcData.length();
			if (len_srcData % 16 != 0) {
				int a = 16 - len_srcData % 16;
				srcData = srcData + "0000000000000000".substring(0, a);
			}
			LogUtil.si(getClass(), "Data srcData after 0, length " + srcData.length());
			byte[] data3 = BCDHelper.stringToBcd(srcData,
					srcData.length());
			LogUtil.si(getClass(), "bcdData[" + data3.length + "]");

			int len2 = data3.length;

			byte[] resData = new byte[data3.length];
			int iRet = ss.PedDes(0x3F, len2, data3, resData, 1);
			checkDeviceResult(iRet, "Encryption");
			LogUtil.si(getClass(), "Data after the magnetic track is encrypted:"
					+ new String(resData));
			LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(resData, resData.length));
			reString = BCDHelper.bcdToString(resData, 0, resData.length);
		}
		return reString;
	}

	/**
	 * Using the TEK_SM4 key to encrypt the magnetic track
	 * @param area
	 *            area 1-60
	 * @param mkid
	 *            MKID 1-1000
	 * @param trackValue
	 *            magnetic data
	 * @return encrypted magnetic data
	 * @throws Exception
	 *             invalid arguments, missing owner permission, failed key load or encryption
	 */

	@JavascriptInterface
	public String encryptMagTrackSM4ByArea(int area, int mkid,
			String trackValue) throws Exception {
		// Encrypts exactly 16 bytes of track data. The track is padded to an even length and
		// packed. From 17 bytes up, bytes length-17 to length-2 are taken. For example, 20 bytes
		// use bytes 3–18. Shorter input fills the front with all but its last byte, and the rest
		// stays 0xFF.
		validateNull(trackValue, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, 6)) {
			LogUtil.se(getClass(), "Users of illegal，please add the owner list");
			throw new Exception(
					"Users of illegal，please add the owner list");
		}
		if (!LoadTekSM4OfArea(area, mkid)) {
			throw new Exception("Failed to load TEK");
		}

		LogUtil.si(getClass(), "TrackValue length = " + trackValue.length());

		SpFunctions ss = new SpFunctions();
		String srcData;
		srcData = trackValue.replace('=', 'D');
		LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D, length "
				+ srcData.length());
		int len = srcData.length();
		if (len % 2 != 0) {
			srcData = srcData + "0";
			len++;
		}
		LogUtil.si(getClass(), "len:" + len);
		LogUtil.si(getClass(), "Data srcData after 0, length " + srcData.length());
		byte[] data3 = BCDHelper.stringToBcd(srcData,
				srcData.length());

		LogUtil.si(getClass(), "bcdData[" + data3.length + "]");
		byte[] data4 = new byte[16];
		BCDHelper.memset(data4, (byte) 0xFF, 16);
		byte[] resData = new byte[16];
		if (data3.length >= 17) {
			System.arraycopy(data3, data3.length - 17, data4, 0, 16);
		} else {
			System.arraycopy(data3, 0, data4, 0, data3.length - 1);
		}
		int iRet = ss.PedDes(0x3F, data4.length, data4, resData, 1);
		checkDeviceResult(iRet, "Encryption");
		LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(resData, 0, resData.length));
		return BCDHelper.bcdToString(resData, 0, resData.length);
	}

    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, String cardNum,
                                     byte[] pinLenLimit) throws Exception {
        // Areas 1–60 check PIN key ownership and reload the PIN key. If the
        // "ro.scan.ifpinpadservicesupport" property is "true", the PIN is requested from the
        // system service by broadcast and the method returns. Otherwise entry starts on the
        // platform with key index 62, where LoadTpkOfArea wrote the PIN key. Area 0 goes to
        // inputOnlinePinNew.
        if (area != 0) {
            this.validateMinNumber(area, "area", 1);
            this.validateMaxNumber(area, "area", 60);
            this.validateMinNumber(mkid, "mkid", 1);
            this.validateMaxNumber(mkid, "mkid", 1000);
            if (!OwnerPermission(area, mkid, 3)) {
                LogUtil.se(getClass(), "Users of illegal，please add the owner list");
                throw new Exception("Users of illegal，please add the owner list");
            }
            if (!LoadTpkOfArea(area, mkid)) {
                throw new Exception("Load TPK failure");
            }
            LogUtil.si(getClass(), "进入inputOnlinePin");
            LogUtil.si(getClass(), "panBlock为 " + (cardNum != null ? "****" : null));
            String len = "";
            for (int i = 0; i < pinLenLimit.length; i++) {
                len = len + pinLenLimit[i];
                if (i < pinLenLimit.length - 1) {
                    len = len + ',';
                }
            }
            String com = AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false");

            if (com.equals("true")) {
                LogUtil.si(this.getClass(), "Exist pinpad system service!Use system services");
                // The receiver gets pinpad_listener as it is at this moment, so a later
                // setOnPinInputListener does not reach this request.
                pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);

                IntentFilter intentFilter = new IntentFilter("recvpinblock");
                // The pinpad system service answers from its own app.
                registerReceiver(pinpadBroadcastReceiver, intentFilter, true);

                // Request extras are strings apart from beep: the amount, the PAN as given, a
                // "60000" timeout, key index "63", the comma-joined lengths and format "0".
                Intent intent = new Intent("startgetpinblock");
                intent.putExtra("amount", GlobalTransData.getInstance().vData.amt);
                intent.putExtra("panblock", cardNum);
                intent.putExtra("timeout", "60000");
                intent.putExtra("tpkindex", String.valueOf(63));
                intent.putExtra("lenlimit", len);
                intent.putExtra("format", "0");
                intent.putExtra("beep", beep);
                androidContext.sendBroadcast(intent);

                return;
            }
            // Only the local path registers PinEventListener. The broadcast path returns before
            // this line.
            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);
            LogUtil.si(this.getClass(), "Set length to " + len);
            LogUtil.si(this.getClass(), "Set the card number as " + (mPosApp.mCurrTran.getCardNumber() != null ? "****" : null));

            if (cardNum == null) {
                cardNum = "0000000000000000";
            } else {
                if ((cardNum.length() < 13)) {
                    String a = String.format("%%0%dd", 16 - cardNum.length());
                    a = String.format(a, 0);
                    cardNum = a + cardNum;
                }
            }

            // 12 rightmost digits without the last one, left-padded with zeros to 16
            cardNum = cardNum.substring(cardNum.length() - 13, cardNum.length() - 1);
            byte[] pinBlockPan = new byte[24];

            byte[] pinAsc = new byte[8];
            int nTmp = 16 - cardNum.length();
            for (int i = 0; i < nTmp; i++) {
                cardNum = "0" + cardNum;
            }
            System.arraycopy(cardNum.getBytes(), 0, pinBlockPan, 0, 16);
            System.arraycopy(pinAsc, 0, pinBlockPan, 16, 8);
            LogUtil.si(getClass(), "pinkeyindex = " + 62);
            int ret = mPosSecManager.PedGetPinBlock(1, 62, 0, 60000, pinBlockPan, len);

            LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + ret);
        } else {
            inputOnlinePinNew(mkid, cardNum, pinLenLimit);
        }
    }

    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, String cardNum,
                                        byte[] pinLenLimit) throws Exception {

        // SM4 form of inputOnlinePinByArea. It has no area 0 path and no broadcast path, always
        // starting entry on the platform with index 62 after reloading the SM4 PIN key.
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);

        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTpkSM4OfArea(area, mkid)) {
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "panBlock is " + (cardNum != null ? "****" : null));
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String len = "";
        for (int i = 0; i < pinLenLimit.length; i++) {
            len = len + pinLenLimit[i];
            if (i < pinLenLimit.length - 1) {
                len = len + ',';
            }
        }
        LogUtil.si(this.getClass(), "Set length to " + len);
        LogUtil.si(this.getClass(), "Set the card number as " + (mPosApp.mCurrTran.getCardNumber() != null ? "****" : null));

        if (cardNum == null) {
            cardNum = "0000000000000000";
        } else {
            if ((cardNum.length() < 13)) {
                String a = String.format("%%0%dd", 16 - cardNum.length());
                a = String.format(a, 0);
                cardNum = a + cardNum;
            }
        }

        cardNum = cardNum.substring(cardNum.length() - 13, cardNum.length() - 1);
        byte[] pinBlockPan = new byte[24];

        byte[] pinAsc = new byte[8];
        int nTmp = 16 - cardNum.length();
        for (int i = 0; i < nTmp; i++) {
            cardNum = "0" + cardNum;
        }
        System.arraycopy(cardNum.getBytes(), 0, pinBlockPan, 0, 16);
        System.arraycopy(pinAsc, 0, pinBlockPan, 16, 8);
        LogUtil.si(getClass(), "pinkeyindex = " + 62);
        int ret = mPosSecManager.PedGetPinBlock(1, 62, 0, 60000, pinBlockPan, len);

        LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + ret);
    }


    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keytype, String packageName) throws Exception {
        // Adds packageName to the owner list of one area key. The caller must already pass
        // OwnerPermission, which holds when the list is empty. A duplicate is not added twice.
        // Returns the result of saving the list.
        this.validateNull(packageName, "ownerPackName");
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        this.validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        if (!OwnerPermission(area, mkid, keytype)) {
            throw new Exception("Users of illegal，please add the owner list");
        }
        List<Object> owners = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keytype, mkid), keytype);
        if (owners != null) {
            if (!owners.contains(packageName)) {
                owners.add(packageName);
            }
        } else {
            owners = new ArrayList<Object>();
            owners.add(packageName);
        }

        return KeyTools.SaveKeyOwner(getKeyIndex(area, keytype, mkid), keytype, owners);
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keytype, String packageName) throws Exception {
        // Removes packageName from the owner list under the same permission check. A key with no
        // owner list returns true without writing. An empty list after removal leaves the key open
        // to every caller.
        this.validateNull(packageName, "ownerPackName");
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        this.validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        if (!OwnerPermission(area, mkid, keytype)) {
            throw new Exception("Users of illegal，please add the owner list");
        }
        List owners = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keytype, mkid), keytype);
        if (owners != null) {
            LogUtil.se(this.getClass(), "Delete the previous owner " + owners.toString());
            owners.remove(packageName);
            LogUtil.se(this.getClass(), "The owner after the deletion " + owners.toString());
            return KeyTools.SaveKeyOwner(getKeyIndex(area, keytype, mkid), keytype, owners);
        }
        return true;
    }


    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keytype) throws Exception {
        // Returns false only when the key has a non-empty owner list that lacks the current app's
        // package name. No list, or an empty one, allows every caller. Invalid area, mkid or type
        // throws.
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        this.validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        List owners = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keytype, mkid), keytype);
        if (owners != null && owners.size() > 0) {
            if (!owners.contains(GlobalTransData.getInstance().vData.appPackageName)) {
                LogUtil.se(getClass(), "[area] " + area + " [mkid] " + mkid
                        + " [keyType] " + keytype + "Key owner setup，exclude"
                        + GlobalTransData.getInstance().vData.appPackageName);
                return false;
            }
        }
        return true;
    }

    /**
     * load Dukpt TLK
     *
     * @param tlkValue
     * @return true：success；false：failure
     * @throws Exception parameter exception ; excption：please see the log info
     */
    public boolean loadDukptTLK(String tlkValue) throws Exception {

        // Loads the DUKPT TLK through LoadKeyI into type 1, index 1. ERR_KEY_EXISTS triggers one
        // format and retry, guarded by tlkFormatRetry like loadProtectKeyNew. If format throws a
        // RemoteException, it is printed and the retry still runs. Any other code returns false.
        boolean bResult = false;
        LogUtil.si(this.getClass(), "loadDukptTLK");
        this.validateNull(tlkValue, "tlk");

        byte[] TLKData = BCDHelper.stringToBcd(tlkValue, tlkValue.length());
        int iRet = LoadKeyI(0, 0, 1, 1, TLKData.length, TLKData, 0, null);
        LogUtil.se(getClass(), "loadDukptTLK [ret] = " + iRet);
        if (iRet == 0) {
            bResult = true;
        } else if (iRet == PosSecurityManager.ERR_KEY_EXISTS && !tlkFormatRetry) {
            // a TLK is already present: format and retry once
            LogUtil.se(getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                if (!format()) {
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            tlkFormatRetry = true;
            try {
                return this.loadDukptTLK(tlkValue);
            } finally {
                tlkFormatRetry = false;
            }
        } else {
            bResult = false;
        }
        return bResult;
    }

    /**
     * load Dukpt TIK
     *
     * @param grpIndex the key group index
     * @param keyid    the key index
     * @param tikValue the key value
     * @param sKsn     ksn
     * @return true：success；false：failure
     * @throws Exception
     */
    public boolean loadDukptTIK(int grpIndex, int keyid, String tikValue, String sKsn, String tikCheckValue) throws Exception {

        // Writes a DUKPT initial key of 8 or 16 bytes with its KSN into group grpIndex, key keyid.
        // Without a check value, checkMode 0 and a zeroed 5-byte buffer are sent.
        boolean bResult = false;
        LogUtil.si(this.getClass(), "loadDukptTIK");
        this.validateNull(tikValue, "tik");
        this.validateNull(sKsn, "ksn");

        byte[] TIKData = BCDHelper.stringToBcd(tikValue, tikValue.length());
        if (TIKData.length != 8 && TIKData.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] KsnData = BCDHelper.stringToBcd(sKsn, sKsn.length());

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        if (tikCheckValue == null) {
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpIndex, keyid, TIKData.length, TIKData, KsnData, kcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcv = BCDHelper.stringToBcd(tikCheckValue, tikCheckValue.length());
            // Unlike the other loaders, the whole KCV is kept. A 3-byte KCV gives {3, k0, k1, k2}.
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpIndex, keyid, TIKData.length, TIKData, KsnData, kcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);

        }

        if (ret == 0) {
            // load success
            bResult = true;
        }

        return bResult;
    }

    /**
     * input pin
     *
     * @param grpid
     * @param fmt
     * @param timeout
     * @param cardNum
     * @param pinLenLimit
     * @throws Exception
     */
    public void inputOnlinePinDukpt(int grpid, int fmt, int timeout, String cardNum, byte[] pinLenLimit) throws Exception {
        // Starts DUKPT PIN entry (PedGetPinBlock mode 2) for group grpid in format fmt. timeout is
        // in seconds, so 30 becomes 30000 ms. isDukptKey makes onPedPinBlockRet pass the platform
        // data through unparsed.
        LogUtil.si(this.getClass(), "进入inputOnlinePinDukpt");
        LogUtil.si(this.getClass(), "grpid " + grpid);
        LogUtil.si(this.getClass(), "fmt " + fmt);
        LogUtil.si(this.getClass(), "timeout " + timeout);
        LogUtil.si(this.getClass(), "panBlock " + (cardNum != null ? "****" : null));
        this.validateNull(pinLenLimit, "lenLimit");
        ListenerLock = false;
        isDukptKey = true;
        LogUtil.si(this.getClass(), "lenLimit " + BCDHelper.bcdToString(pinLenLimit,0,pinLenLimit.length));
        mPosSecManager.registerListener(pinEventListener);
        String len = "";
        for (int i = 0; i < pinLenLimit.length; i++) {
            len = len + pinLenLimit[i];
            if (i < pinLenLimit.length - 1) {
                len = len + ',';
            }
        }

        if (cardNum == null) {
            cardNum = "0000000000000000";
        } else {
            if ((cardNum.length() < 13)) {
                String a = String.format("%%0%dd", 16 - cardNum.length());
                a = String.format(a, 0);
                cardNum = a + cardNum;
            }
        }

        cardNum = cardNum.substring(cardNum.length() - 13, cardNum.length() - 1);
        byte[] pinBlockPan = new byte[24];

        byte[] pinAsc = new byte[8];
        int nTmp = 16 - cardNum.length();
        for (int i = 0; i < nTmp; i++) {
            cardNum = "0" + cardNum;
        }
        System.arraycopy(cardNum.getBytes(), 0, pinBlockPan, 0, 16);
        System.arraycopy(pinAsc, 0, pinBlockPan, 16, 8);
        int ret = mPosSecManager.PedGetPinBlock(2, grpid, fmt, timeout * 1000, pinBlockPan, len);
        LogUtil.si(this.getClass(), "PedGetPinBlock iRet = " + ret);

    }

    /**
     * Only the broadcast path of inputOnlinePinByArea reads this flag, as its "beep" extra.
     * PinBeepStart calls are not affected.
     */
    public void setPinpadBeep(boolean beep) {
        this.beep = beep;
    }

    /**
     * Copies the asset at path into the pinpad service raw folder as beep.wav and logs whether the
     * file now exists.
     */
    public void setPinpadClickBeepAssert(String path) throws IOException {
        FileOperate.copyFileToSD(androidContext, path, "/sdcard/pinpadService/raw/", "beep.wav");
        File newFile = new File("/sdcard/pinpadService/raw/beep.wav");
        LogUtil.si(this.getClass(), "Is it The Click file exists " + newFile.exists());
    }

    /**
     * Same copy as setPinpadClickBeepAssert, but the file is saved as voice.wav.
     */
    public void setPinpadVoiceAssert(String path) throws IOException {
        FileOperate.copyFileToSD(androidContext, path, "/sdcard/pinpadService/raw/", "voice.wav");
        File newFile = new File("/sdcard/pinpadService/raw/voice.wav");
        LogUtil.si(this.getClass(), "Is it The Click file exists " + newFile.exists());
    }


    /**
     * Turns platform PIN events into OnPinInputListener calls. Every forwarding method uses
     * pinpad_listener, so setOnPinInputListener must have run first.
     */
    private class PinEventListener implements PosSecurityManager.EventListener {

        /**
         * Bytes 1 and 2 of the verify data equal to 0x90 0x00 count as success and confirm with no
         * data. Null data or any other status reports error 0xFFFF. The listener stays registered.
         */
        @Override
        public void onPedVerifyPin(PosSecurityManager mgr, int ret,
                                   byte[] data) {
            LogUtil.si(this.getClass(), "onPedVerifyPin:" + ret);
            if (data != null)
                LogUtil.si(this.getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(data, data.length));
            if (data != null && (data[1] == (byte) 0x90) && (data[2] == (byte) 0x00)) {
                try {
                    pinpad_listener.onConfirm(null, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    pinpad_listener.onError(0xFFFF);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Non-DUKPT data starts with a length byte. For {8, b1..b8}, the 8 bytes become field 52
         * and the listener receives their 16 hex characters as ASCII bytes. The EMV online PIN
         * result is set to 0 before notifying. DUKPT data goes to the listener as received.
         */
        @Override
        public void onPedPinBlockRet(PosSecurityManager mgr, int ret, byte[] data) {
            LogUtil.si(this.getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(data, data.length));
            if (!isDukptKey) {
                // first byte holds the pin block length
                int iTmp = data[0];
                byte[] pinBlock = new byte[iTmp];
                System.arraycopy(data, 1, pinBlock, 0, iTmp);
                PbocAppActivity.mPosEmv.EmvSetOnlinePinResult(0);
                mPosApp.mSendField[52].isSet = true;
                mPosApp.mSendField[52].content = new byte[iTmp];
                System.arraycopy(pinBlock, 0, mPosApp.mSendField[52].content, 0, iTmp);
                mPosApp.mSendField[52].contentLen = iTmp;
                String s = BCDHelper.bcdToString(mPosApp.mSendField[52].content, 0, iTmp);
                try {
                    // Unregistered before the listener call, so no more events from this entry
                    // arrive. TransEnd pairs with TransStart in inputOnlinePin.
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    pinpad_listener.onConfirm(s.getBytes(), false);
                } catch (RemoteException e) {
                    // If the listener throws, unregister and TransEnd run again here, so both
                    // happen however far the try got.
                    e.printStackTrace();
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            } else {
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    pinpad_listener.onConfirm(data, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            }
        }

        /**
         * Handles the first keyboard-show of each entry only. It records the button count for
         * setPinpadLayout. In fixed mode it saves the platform's key order in randomKeys and shows
         * the listener a copy with '1'–'9' at positions 0–8 and '0' at 10. Position 9 and later
         * are left unchanged.
         */
        @Override
        public void onKeyboardShow(PosSecurityManager mgr, byte[] keys, int timeout) {
            LogUtil.si(this.getClass(), "onKeyboardShow: length = " + keys.length + " data = " + BCDHelper.hex2DebugHexString(keys, keys.length));
            LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + timeout);
            if (!ListenerLock) {
                ListenerLock = true;
                try {
                    SpButtonNum = keys.length;
                    if (keyBoardMode == MODE_FIXED) {
                        randomKeys = new byte[keys.length];
                        byte[] bytes = new byte[keys.length];
                        System.arraycopy(keys, 0, randomKeys, 0, keys.length);
                        System.arraycopy(keys, 0, bytes, 0, keys.length);
                        // Writes positions 0–10, so the keys array must hold at least 11 entries
                        // in fixed mode.
                        bytes[0] = 0x31;
                        bytes[1] = 0x32;
                        bytes[2] = 0x33;
                        bytes[3] = 0x34;
                        bytes[4] = 0x35;
                        bytes[5] = 0x36;
                        bytes[6] = 0x37;
                        bytes[7] = 0x38;
                        bytes[8] = 0x39;
                        bytes[10] = 0x30;
                        LogUtil.si(this.getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(this.getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(bytes, bytes.length));
                        pinpad_listener.onPinpadShow(bytes);
                    } else {
                        pinpad_listener.onPinpadShow(keys);

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Counts from 0 to 36 beep and are forwarded as onInput(count, 0). Counts outside that
         * range are only logged.
         */
        @Override
        public void onKeyboardInput(PosSecurityManager mgr, int count) {

            LogUtil.si(this.getClass(), "onKeyboardInput:" + count);
            if (!(count < 0 || count > 36)) {
                try {
                    PinBeepStart();
                    pinpad_listener.onInput(count, 0);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onInfo(PosSecurityManager mgr, int what, int extra) {
            LogUtil.si(this.getClass(), "onKeyboardonInfo:" + what + " " + extra);
        }

        /**
         * Only EVENT_PIN errors end the entry. They unregister the listener and end the
         * transaction. ERR_NO_PIN is reported as a confirm with no data (bypass), ERR_CANCEL as
         * onCancel, and any other code through onError.
         */
        @Override
        public void onError(PosSecurityManager mgr, int what, int extra) {
            LogUtil.si(this.getClass(), "onError:" + what + " " + extra);

            if (what == PosSecurityManager.EVENT_PIN) {
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    if (extra == PosSecurityManager.ERR_NO_PIN) {
                        PinBeepStart();
                        pinpad_listener.onConfirm(null, true);
                    } else if (extra == PosSecurityManager.ERR_CANCEL) {
                        PinBeepStart();
                        pinpad_listener.onCancel();
                    } else {
                        pinpad_listener.onError(extra);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            }
        }

        /**
         * Self-check, sensor and key-manage events are only logged. Tamper handling comes through
         * sensorBroadcastReceiver.
         */
        @Override
        public void onHwSelfCheckRet(PosSecurityManager mgr, int ret, int extra) {
            LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + ret);
        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager mgr, int sensor,
                                        byte[] data1, byte[] data2) {
            LogUtil.si(this.getClass(), "onHwSensorTriggered:" + sensor);
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager mgr, int ret) {
            LogUtil.si(this.getClass(), "onPedKeyManageRet:" + ret);
        }

    }

    /**
     * Receives the hardware sensor broadcast registered in the constructor. State 1 deletes every
     * persisted key file, first trying PedSetWriteKeyResult(1, 0) when an SN key is stored. Other
     * states are ignored, and exceptions are only printed.
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");

            switch (intent.getIntExtra("state", -1)) {
                case 1:
                    try {
                        //delete key file when dismantle;
                        if (KeyTools.GetKeyString(1, 16) != null) {
                            try {
                                validateSdkVersion("2.1.26_20170608");
                                mPosSecManager.PedSetWriteKeyResult(1, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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

    /** Throws when the pinpad device reports an error, so no unfilled buffer is handed back as a result. */
    private static void checkDeviceResult(int iRet, String operation) {
        // For example, iRet -1 from the Encryption step throws "Encryption failed: -1". The
        // exception is unchecked, so it also leaves methods that declare no exceptions.
        if (iRet != 0) {
            throw new IllegalStateException(operation + " failed: " + iRet);
        }
    }
}
