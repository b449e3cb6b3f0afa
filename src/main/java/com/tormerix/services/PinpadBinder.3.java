package com.tormerix.services;

import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean ListenerLock = false;
    private int ONEROW = 6;
    private int MAXROWS = MAXINDEX / ONEROW;
    private boolean isDukptKey = false;
    private boolean ifDebufSN = true;

    @JavascriptInterface
    public String encryptMagTrack(String TrackValue, int keyIndex) throws Exception {
        validateW9110();
        if (TrackValue == null) {
            throw new Exception("Data should not be null");
        } else {
            LogUtil.si(getClass(), "TrackValue = " + new String(TrackValue));
            SpFunctions posLib = new SpFunctions();
            String srcData = TrackValue.replace('=', 'D');
            LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D" + srcData);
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
            LogUtil.si(getClass(), "Add length to the data srcData" + srcData);

            len = srcData.length();

            // Pad with zeros to a multiple of 16 hex digits
            if (len % 16 != 0) {
                String fillStr = "0000000000000000";
                int fillLen = 16 - len % 16;
                srcData += fillStr.substring(0, fillLen);
            }
            LogUtil.si(getClass(), "Data srcData after 0" + srcData);

            byte[] pbdatain = srcData.getBytes();

            byte[] aucDataIn = new byte[srcData.length() / 2 + srcData.length() % 2];
            byte[] aucDataTmp = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(getClass(), "bcdData[" + aucDataTmp.length + "] :" +
                    BCDHelper.hex2DebugHexString(aucDataTmp, aucDataTmp.length));

            int imode = 1;
            int iResLen = aucDataTmp.length;

            byte[] aucDataOut = new byte[iResLen];
            posLib.PedDes(keyIndex, iResLen, aucDataTmp, aucDataOut, imode);

            LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(aucDataOut));
            LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(aucDataOut, aucDataOut.length));
            return BCDHelper.bcdToString(aucDataOut, 0, aucDataOut.length);
        }
    }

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
        if(aucCheckBufIn!=null){
        	LogUtil.si(getClass(), "aucCheckBufIn:"+BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
        	aucCheckBufOut[0] = 4;
        	System.arraycopy(aucCheckBufIn, 0,aucCheckBufOut, 1, 4);
        }
        iRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, 0,
                iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);

        if (iRet == 0) {
            LogUtil.si(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:false " + iRet);
            return false;
        }
    }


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
        	aucCheckBufOut[0] = 4;
        	System.arraycopy(aucCheckBufIn, 0,aucCheckBufOut, 1, 4);
        }
        

        return spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, 0,
                iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);

    }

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
        	aucCheckBufOut[0] = 4;
        	System.arraycopy(aucCheckBufIn, 0,aucCheckBufOut, 1, 4);
        }
        if (ifDebufSN) {
            iRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, 0,
                    iDstKeyLen, pbDstKeyIn, iFlag, aucCheckBufOut);
        } else {
            iRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIndex, iDstKeyType, iDstKeyIndex, 32,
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


    @JavascriptInterface
    public void inputOnlinePin(String data, byte[] len, int minLen) throws Exception {
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock is " + data);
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
        LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());

        // Validate the data content
        if (data == null) {
            data = "0000000000000000";
        } else {
            while (data.length() < 13) {
                String point = String.format("%%0%dd", 16 - data.length());
                String result = String.format(point, 0);
                data = result + data;
            }
        }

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
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] aucDataIn = new byte[data.length() / 2 + data.length() % 2];
        byte[] aucDataTmp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + aucDataTmp.length + "] :" +
                BCDHelper.hex2DebugHexString(aucDataTmp, aucDataTmp.length));

        int imode = 1;
        int iResLen = aucDataTmp.length;
        byte[] aucDataOut = new byte[iResLen];

        spdev.PedDes(keyIndex, aucDataTmp.length, aucDataTmp, aucDataOut, imode);
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(aucDataOut, aucDataOut.length));
        return BCDHelper.bcdToString(aucDataOut, 0, aucDataOut.length);
    }


    // data is a hex string, packed to BCD before the DES operation
    @JavascriptInterface
    public String decryptDataByindex(int keyIndex, String data) throws Exception {
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] aucDataIn = new byte[data.length() / 2 + data.length() % 2];
        byte[] aucDataTmp = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + aucDataTmp.length + "] :" +
                BCDHelper.hex2DebugHexString(aucDataTmp, aucDataTmp.length));

        int imode = 0;

        int iResLen = aucDataTmp.length;
        byte[] aucDataOut = new byte[iResLen];
        spdev.PedDes(keyIndex, aucDataTmp.length, aucDataTmp, aucDataOut, imode);
        LogUtil.si(getClass(), "Decryption data:" + new String(aucDataOut));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(aucDataOut, aucDataOut.length));
        return BCDHelper.bcdToString(aucDataOut, 0, aucDataOut.length);
    }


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
        validateW9110();
        if (keyData == null) {
            throw new Exception("KeyValue should not be null");
        }
        int iRet = -1;

        // An existing SN key rules out this interface
        String snKey = null;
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

            KeyTools.SaveUploadKeyFile(2, 1, 0, 0, keyData, 1);
            sTlk();

            return true;
        }else if(iRet == 65223){// the device already has a TLK: format, then retry
            LogUtil.se(getClass(), "The original device has TLK\uff0cprepare to perform the format operation");
            format();
            return loadProtectKeyNew(keyData);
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

        if (mid < 0 || mid > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + mid);
        }

        byte[] aucTmp = new byte[keyData.length() / 2 + keyData.length() % 2];


        //key KCV
        byte[] pbCheckBufIn = null;
        byte[] aucTmpChk = null;

        if(keyCheck != null){
            aucTmpChk = BCDHelper.stringToBcd(keyCheck, keyCheck.length());
            pbCheckBufIn = new byte[5];
            pbCheckBufIn[0] = 4;
            System.arraycopy(aucTmpChk, 0, pbCheckBufIn, 1, 4);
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
        LogUtil.si(getClass(), "loadMainKeyNew");
        if (keyData == null) {
            throw new Exception("Key should not be null");
        }
        int iRet = -1;

        if (mid < 0 || mid > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + mid);
        }

        byte[] aucTmp = new byte[keyData.length() / 2 + keyData.length() % 2];


        //key KCV
        byte[] pbCheckBufIn = null;
        byte[] aucTmpChk = null;

        if(keyCheck != null){
            aucTmpChk = BCDHelper.stringToBcd(keyCheck, keyCheck.length());
            pbCheckBufIn = new byte[5];
            pbCheckBufIn[0] = 4;
            System.arraycopy(aucTmpChk, 0, pbCheckBufIn, 1, 4);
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

}
