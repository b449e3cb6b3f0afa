package com.tormerix.services;

import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private int MAXROWS = MAXINDEX/ONEROW;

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
        LogUtil.si(this.getClass(), "loadMacKeyBytes");
        validateW9110();
        if (byteKeyValue == null)
            throw new Exception("KeyValue should not be null");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = 0x04;
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, 4);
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
        LogUtil.si(this.getClass(), "loadPinKeyBytes");
        validateW9110();
        if (byteKeyValue == null)
            throw new Exception("KeyValue should not be null");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = 0x04;
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, 4);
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
        LogUtil.si(this.getClass(), "loadTDKeyBytes");
        validateW9110();
        if (byteKeyValue == null)
            throw new Exception("KeyValue should not be null");
        int iRet = -3;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = 0x04;
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, 4);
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
        LogUtil.si(this.getClass(), "loadMainKeyNew");
        validateW9110();
        if (mainKeyValue == null)
            throw new Exception("Key should not be null");
        if (mainKeyIndex < 0 || mainKeyIndex > MAXROWS) {
            throw new Exception("Main key index overlimit[" + 1 + "-" + MAXROWS + "]:"
                    + mainKeyIndex);
        }
        byte[] tempdata = new byte[mainKeyValue.length() / 2
                + mainKeyValue.length() % 2];
        byte[] keyCheck = null;
        byte[] chk_data = null;
        if (kcvData != null) {
            keyCheck = BCDHelper.stringToBcd(kcvData, kcvData.length());
            chk_data = new byte[5];
            chk_data[0] = 0x04;
            System.arraycopy(keyCheck, 0, chk_data, 1, 4);
        }
        tempdata = BCDHelper.stringToBcd(mainKeyValue, mainKeyValue.length());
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
        LogUtil.si(this.getClass(), "loadMainKeyNew");
        boolean ret = false;
        validateW9110();
        if (mainKeyValue == null)
            throw new Exception("Key should not be null");
        byte[] tempdata = new byte[mainKeyValue.length() / 2+ mainKeyValue.length() % 2];
        tempdata = BCDHelper.stringToBcd(mainKeyValue, mainKeyValue.length());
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
        LogUtil.si(this.getClass(), "loadMacKeyBytes");
        validateW9110();
        validateNull(byteKeyValue, "keyValue");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = 0x04;
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, 4);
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
        LogUtil.si(this.getClass(), "loadPinKeyBytes");
        validateW9110();
        validateNull(byteKeyValue, "keyValue");
        int iRet = -1;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = 0x04;
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, 4);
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
        LogUtil.si(this.getClass(), "loadTDKeyBytes");
        validateW9110();
        validateNull(byteKeyValue, "keyValue");
        int iRet = -3;
        byte[] bufchk = new byte[5];
        if (byteKeyCheckValue != null) {
            bufchk[0] = 0x04;
            System.arraycopy(byteKeyCheckValue, 0, bufchk, 1, 4);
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
        validateW9110();
        validateNull(data, "data");
        byte[] temp = new byte[data.length() / 2 + data.length() % 2];
        temp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + temp.length + "]");
        byte[] out = new byte[temp.length];
        // keyType 1 = PIN key, 2 = track data key, 3 = MAC key; last argument 1 = encrypt
        switch (keyType) {
            case 2:
                spdev.PedDes(
                        this.getKeyIndex(6, mainKeyIndex) + 1, temp.length, temp, out,
                        1);
                break;
            case 1:
                spdev.PedDes(
                        this.getKeyIndex(3, mainKeyIndex) + 1, temp.length, temp, out,
                        1);
                break;
            case 3:
                spdev.PedDes(
                        this.getKeyIndex(4, mainKeyIndex) + 1, temp.length, temp, out,
                        1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(this.getClass(), "Encrypted data:"
                + BCDHelper.hex2DebugHexString(out, out.length));
        return BCDHelper.bcdToString(out, 0, out.length);

    }

    @JavascriptInterface
    public String decryptDataNew(int mainKeyIndex, int keyType,
                                      String data) throws Exception {
        validateW9110();
        validateNull(data, "data");
        byte[] temp = new byte[data.length() / 2 + data.length() % 2];
        temp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + temp.length + "]");
        byte[] out = new byte[temp.length];
        // keyType 1 = PIN key, 2 = track data key, 3 = MAC key; last argument 0 = decrypt
        switch (keyType) {
            case 2:
                spdev.PedDes(
                        this.getKeyIndex(6, mainKeyIndex) + 1, temp.length, temp, out,
                        0);
                break;
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used for decryption");
            case 3:
                spdev.PedDes(
                        this.getKeyIndex(4, mainKeyIndex) + 1, temp.length, temp, out,
                        0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }

        LogUtil.si(this.getClass(), "Decryption data length:" + out.length);
        return BCDHelper.bcdToString(out, 0, out.length);
    }

    @JavascriptInterface
    public String calcMACNew( int mainKeyIndex, String data,
                                int type) throws Exception {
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
                String mac_ret = BCDHelper.bcdToString(macByte, 0, macByte.length);
                return mac_ret;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {

            byte[] mac = new byte[16];
            macOut = new byte[8];
            byte[] temp = new byte[data.length()/2+data.length()%2];
            byte[]subdata =data.toString().getBytes();
            temp = BCDASCII.fromASCIIToBCD(subdata, 0, subdata.length ,false );
            spdev.PedGetMac(
                    this.getKeyIndex(4, mainKeyIndex), temp.length, temp, mac, type);
            System.arraycopy(mac, 0, macOut, 0, 8);
            LogUtil.si(this.getClass(),"Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macOut, macOut.length));
        }
        return  BCDHelper.bcdToString(macOut, 0, macOut.length);
    }

        @JavascriptInterface
    public String encryptMagTrackNew( int mainKeyIndex,
                                        String trackData) throws Exception {
        validateW9110();
        validateNull(trackData, "data");
        LogUtil.si(this.getClass(), "TrackValue length = " + trackData.length());
        SpFunctions pos = new SpFunctions();
        String data="";
        String srcData = trackData.replace('=', 'D');
        LogUtil.si(this.getClass(), "The equal sign is replaced by D in srcData");

        int len = srcData.length();
        if (len > 50) {
            data = AppUtil.fillZeroLeft(new StringBuilder(String.valueOf(len)).toString(), 4);
            data = new StringBuilder(String.valueOf(data)).append(srcData).toString();
        }
        else {
            data = new StringBuilder(String.valueOf(len)).append(srcData).toString();
        }
        LogUtil.si(this.getClass(), "len:" + len);
        LogUtil.si(this.getClass(), "Add length to the data srcData, length:" + data.length());
        len = data.length();
        if (len % 16 != 0) {
            int n = 16 - len % 16;
            data = new StringBuilder(String.valueOf(data)).append("0000000000000000".substring(0, n)).toString();
        }
        LogUtil.si(this.getClass(), "Data srcData after 0, length:" + data.length());

        byte[] subData = data.getBytes();
        byte[] out = new byte[subData.length / 2 + subData.length % 2];
        subData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + subData.length + "]");
        len = subData.length;
        out = new byte[subData.length];
        pos.PedDes(this.getKeyIndex(6, mainKeyIndex), len, subData, out, 1);

        LogUtil.si(this.getClass(), "Data after the magnetic track is encrypted:" + new String(out));
        LogUtil.si(this.getClass(), BCDHelper.hex2DebugHexString(out, out.length));

        return BCDHelper.bcdToString(out,0,out.length);
    }
}
