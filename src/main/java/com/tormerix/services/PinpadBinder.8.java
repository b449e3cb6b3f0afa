package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends BaseService {


    // platform pinpad callback
    private OnPinInputListener pinpad_listener = null;

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    //button mode 0.random 1.sequence
    private int keyBoardMode = 1;
    //random button array
    private byte[] randomKeys = null;
    //Online pin receiver listener
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    //is beep
    private boolean beep = true;
    //number of keyboard buttons
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, String cardNum,
                                     byte[] pinLenLimit) throws Exception {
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
            LogUtil.si(getClass(), "panBlock为 " + cardNum);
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
                pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);

                IntentFilter intentFilter = new IntentFilter("recvpinblock");
                androidContext.registerReceiver(pinpadBroadcastReceiver, intentFilter);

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
            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);
            LogUtil.si(this.getClass(), "Set length to " + len);
            LogUtil.si(this.getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());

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
        LogUtil.si(this.getClass(), "panBlock is " + cardNum);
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
        LogUtil.si(this.getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());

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
        this.validateNull(packageName, "ownerPackName");
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        this.validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        List<Object> setA = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keytype, mkid), keytype);
        if (setA != null) {
            if (!setA.contains(packageName)) {
                setA.add(packageName);
            }
        } else {
            setA = new ArrayList<Object>();
            setA.add(packageName);
        }

        return KeyTools.SaveKeyOwner(getKeyIndex(area, keytype, mkid), keytype, setA);
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keytype, String packageName) throws Exception {
        this.validateNull(packageName, "ownerPackName");
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        this.validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        List setA = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keytype, mkid), keytype);
        if (setA != null) {
            LogUtil.se(this.getClass(), "Delete the previous owner " + setA.toString());
            setA.remove(packageName);
            LogUtil.se(this.getClass(), "The owner after the deletion " + setA.toString());
        }
        return true;
    }


    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keytype) throws Exception {
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        this.validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        List setA = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keytype, mkid), keytype);
        if (setA != null && setA.size() > 0) {
            if (!setA.contains(GlobalTransData.getInstance().vData.appPackageName)) {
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

        boolean bResult = false;
        LogUtil.si(this.getClass(), "loadDukptTLK");
        this.validateNull(tlkValue, "tlk");

        byte[] TLKData = BCDHelper.stringToBcd(tlkValue, tlkValue.length());
        int iRet = LoadKeyI(0, 0, 1, 1, TLKData.length, TLKData, 0, null);
        LogUtil.se(getClass(), "loadDukptTLK [ret] = " + iRet);
        if (iRet == 0) {
            bResult = true;
        } else if (iRet == 0xFEC7) {
            // a TLK is already present: format and retry
            LogUtil.se(getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return this.loadDukptTLK(tlkValue);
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
        LogUtil.si(this.getClass(), "进入inputOnlinePinDukpt");
        LogUtil.si(this.getClass(), "grpid " + grpid);
        LogUtil.si(this.getClass(), "fmt " + fmt);
        LogUtil.si(this.getClass(), "timeout " + timeout);
        LogUtil.si(this.getClass(), "panBlock " + cardNum);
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

    public void setPinpadBeep(boolean beep) {
        this.beep = beep;
    }

    public void setPinpadClickBeepAssert(String path) throws IOException {
        FileOperate.copyFileToSD(androidContext, path, "/sdcard/pinpadService/raw/", "beep.wav");
        File newFile = new File("/sdcard/pinpadService/raw/beep.wav");
        LogUtil.si(this.getClass(), "Is it The Click file exists " + newFile.exists());
    }

    public void setPinpadVoiceAssert(String path) throws IOException {
        FileOperate.copyFileToSD(androidContext, path, "/sdcard/pinpadService/raw/", "voice.wav");
        File newFile = new File("/sdcard/pinpadService/raw/voice.wav");
        LogUtil.si(this.getClass(), "Is it The Click file exists " + newFile.exists());
    }


    private class PinEventListener implements PosSecurityManager.EventListener {

        @Override
        public void onPedVerifyPin(PosSecurityManager arg0, int arg1,
                                   byte[] arg2) {
            LogUtil.si(this.getClass(), "onPedVerifyPin:" + arg1);
            if (arg2 != null)
                LogUtil.si(this.getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(arg2, arg2.length));
            if ((arg2[1] == (byte) 0x90) && (arg2[2] == (byte) 0x00)) {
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

        @Override
        public void onPedPinBlockRet(PosSecurityManager arg0, int arg1, byte[] arg2) {
            LogUtil.si(this.getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(arg2, arg2.length));
            if (!isDukptKey) {
                // first byte holds the pin block length
                int iTmp = arg2[0];
                byte[] pinBlock = new byte[iTmp];
                System.arraycopy(arg2, 1, pinBlock, 0, iTmp);
                PbocAppActivity.mPosEmv.EmvSetOnlinePinResult(0);
                mPosApp.mSendField[52].isSet = true;
                mPosApp.mSendField[52].content = new byte[iTmp];
                System.arraycopy(pinBlock, 0, mPosApp.mSendField[52].content, 0, iTmp);
                mPosApp.mSendField[52].contentLen = iTmp;
                String s = BCDHelper.bcdToString(mPosApp.mSendField[52].content, 0, iTmp);
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    pinpad_listener.onConfirm(s.getBytes(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            } else {
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    pinpad_listener.onConfirm(arg2, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            }
        }

        @Override
        public void onKeyboardShow(PosSecurityManager arg0, byte[] arg1, int arg2) {
            LogUtil.si(this.getClass(), "onKeyboardShow: length = " + arg1.length + " data = " + BCDHelper.hex2DebugHexString(arg1, arg1.length));
            LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + arg2);
            if (!ListenerLock) {
                ListenerLock = true;
                try {
                    SpButtonNum = arg1.length;
                    if (keyBoardMode == 0) {
                        randomKeys = new byte[arg1.length];
                        byte[] bytes = new byte[arg1.length];
                        System.arraycopy(arg1, 0, randomKeys, 0, arg1.length);
                        System.arraycopy(arg1, 0, bytes, 0, arg1.length);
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
                        pinpad_listener.onPinpadShow(arg1);

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onKeyboardInput(PosSecurityManager arg0, int arg1) {

            LogUtil.si(this.getClass(), "onKeyboardInput:" + arg1);
            if (!(arg1 < 0 || arg1 > 36)) {
                try {
                    PinBeepStart();
                    pinpad_listener.onInput(arg1, 0);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onInfo(PosSecurityManager arg0, int arg1, int arg2) {
            LogUtil.si(this.getClass(), "onKeyboardonInfo:" + arg1 + " " + arg2);
        }

        @Override
        public void onError(PosSecurityManager arg0, int arg1, int arg2) {
            LogUtil.si(this.getClass(), "onError:" + arg1 + " " + arg2);

            if (arg1 == 0x83) {
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    if (arg2 == 0xFECF) {
                        PinBeepStart();
                        pinpad_listener.onConfirm(null, true);
                    } else if (arg2 == 0xFC0C) {
                        PinBeepStart();
                        pinpad_listener.onCancel();
                    } else {
                        pinpad_listener.onError(arg2);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            }
        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager arg0, int arg1, int arg2) {
            LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + arg1);
        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager arg0, int arg1,
                                        byte[] arg2, byte[] arg3) {
            LogUtil.si(this.getClass(), "onHwSensorTriggered:" + arg1);
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager arg0, int arg1) {
            LogUtil.si(this.getClass(), "onPedKeyManageRet:" + arg1);
        }

    }

    public class sensorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(this.getClass(), "Enter the sensorBroadcastReceiver");
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 1:
                    try {
                        if (KeyTools.GetKeyString(1, 16) != null) {
                            validateSdkVersion("2.1.26_20170608");
                            mPosSecManager.PedSetWriteKeyResult(1, 0);
                        }
                        KeyTools.deleteAllPersistFiles();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
            }
        }
    }
}
