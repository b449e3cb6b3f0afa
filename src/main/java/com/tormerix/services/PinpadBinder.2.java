package com.tormerix.services;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private GlobalTransData mPosApp = GlobalTransData.getInstance();
	private int keyBoardMode = 1;
	private byte[] randomKeys = null;
	private int SpButtonNum = 0;
	
	/**
	 * Set the virtual keyboard layout
	 * @param buf layout value of the keys, 96 or 104 bytes long
	 * @throws Exception
	 */
	@JavascriptInterface
	public void setPinpadLayout(byte[] buf) throws Exception {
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
		
		System.arraycopy(buf, 0, layout, 0, buf.length);
		
		int iret = 0;
		if ((keyBoardMode == 0)) {
			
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

	@JavascriptInterface
	private void switchFixToRandomBytes(byte[] desBytes, byte[] sourceBytes, byte[] random) {
		
		LogUtil.si(getClass(), "switchFixToRandomBytes");
		LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
		
		System.arraycopy(sourceBytes, 0, desBytes, 0, sourceBytes.length);
		LogUtil.si(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(desBytes, desBytes.length));
		int i = 0;
		for ( i = 0; i < random.length; i++) {
			
			if (i == 9) {
				continue;

			}
			
			if (i > 10) {
				break;
			}
			LogUtil.si(PinpadBinder.this.getClass(), "i = " + i+" random[i] = " + random[i]);
			// ASCII digit '0' maps to the block at offset 80, digit n to block n-1
			int pos = 0; 
			if (random[i] - 48 == 0) {
				pos = 80;
			} else {
				pos = (random[i] - 48 - 1) * 8;
			}
			
			LogUtil.si(PinpadBinder.this.getClass(), "pos = " + (random[i] - 48 - 1) * 8);
			
			System.arraycopy(sourceBytes, pos, desBytes, i * 8, 8);

		}
	}
	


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
			check[0] = 4;
			System.arraycopy(checkValue, 0, check, 1, 4);
			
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
			check[0] = 4;
			System.arraycopy(checkValue, 0, check, 1, 4);
			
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
			check[0] = 4;
			System.arraycopy(checkValue, 0, check, 1, 4);
			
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


	@JavascriptInterface
	public String encryptData(int keyType, String data) throws Exception {
		validateW9110();
		
		if(data == null) {
			throw new Exception("Data should not be null");
		}
		
		byte[] plainBuff = new byte[data.length() / 2 + data.length() % 2];
		byte[] plainBuff1 = BCDHelper.stringToBcd(data, data.length());
		
		LogUtil.si(getClass(), "bcdData[" + plainBuff1.length + "]"+ " :" + BCDHelper.hex2DebugHexString(plainBuff1, plainBuff1.length));
		byte[] cipherBuff = new byte[plainBuff1.length];
		switch (keyType) {
		case 1:
			spdev.PedDes(10,  plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 2:
			spdev.PedDes(6, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 3:
			spdev.PedDes(11, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 4:
			spdev.PedDes(9, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		case 5:
			spdev.PedDes(12, plainBuff1.length, plainBuff1, cipherBuff, 1);
			break;
		default:
			throw new Exception("KeyType does not exist");
		}
		
		LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(cipherBuff, cipherBuff.length));
		return BCDHelper.bcdToString(cipherBuff, 0, cipherBuff.length);
	}

	@JavascriptInterface
	public String decryptData(int keyType, String data) throws Exception {
		validateW9110();
		
		if(data == null) {
			throw new Exception("Data should not be null");
		}
		
		byte[] cipherBuff = new byte[data.length() / 2 + data.length() % 2];
		byte[] cipherBuff1 = BCDHelper.stringToBcd(data, data.length());
		
		LogUtil.si(getClass(), "bcdData[" + cipherBuff1.length + "]"+ " :" + BCDHelper.hex2DebugHexString(cipherBuff1, cipherBuff1.length));
		byte[] plainBuff = new byte[cipherBuff1.length];

		switch (keyType) {
		case 1:
			throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
		case 2:
			spdev.PedDes(6, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		case 3:
			spdev.PedDes(11, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		case 4:
			spdev.PedDes(9, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		case 5:
			spdev.PedDes(12, cipherBuff1.length, cipherBuff1, plainBuff, 0);
			break;
		default:
			throw new Exception("KeyType does not exist");
		}
		
		LogUtil.si(getClass(), "Decryption data:" + new String(plainBuff));
		LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(plainBuff, plainBuff.length));
		return BCDHelper.bcdToString(plainBuff, 0, plainBuff.length);
	}

	@JavascriptInterface
	public boolean loadMainKeyWithKcv(final String masterKey,final String kcv) throws Exception {
		LogUtil.si(PinpadBinder.this.getClass(), "loadMainKeyWithKcv: key = " + masterKey + " kcv = " + kcv);

		validateW9110();
		
		if(masterKey == null) {
			throw new Exception("Key should not be null");
		}
		final String masterKeyEncryptValue = (String) decryptData(4, masterKey);
		LogUtil.si(getClass(), "Use the protect key to decrypt the master key");
		
		boolean isSuccess = false;
		
		if(kcv != null) {
			byte[] plainBuff = new byte[masterKeyEncryptValue.length() / 2 + masterKeyEncryptValue.length() % 2];
			byte[] plainBuff1 = BCDHelper.stringToBcd(masterKeyEncryptValue, masterKeyEncryptValue.length());

			spdev.PedWriteTmpKeyWithoutKcv(plainBuff1, plainBuff1.length);

			LogUtil.si(getClass(), "Writes the master key to the TMP key");

			String calculateKcv = (String) encryptData(5, "0000000000000000");
			LogUtil.si(getClass(), "TMP key calculates KCV = " + calculateKcv);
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
		LogUtil.si(getClass(), "loadProtectKey");

		validateW9110();
		
		if(tk == null) {
			throw new Exception("KeyValue should not be null");
		}
		
		byte[] tempTk = new byte[tk.length() / 2 + tk.length() % 2];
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
		
		if(strSrc.length()%2 != 0){
			LogUtil.si(PinpadBinder.this.getClass(), "The data length of the incoming calculation of MAC is "+strSrc.length() + "noninteger，Need to be complemented");
			strSrc = strSrc + '0';
		}
		LogUtil.si(PinpadBinder.this.getClass(), "The data passed into the MAC is calculated "+strSrc);
		
		return mac(BCDHelper.stringToBcd(strSrc, strSrc.length()));
	}
	
	@JavascriptInterface
	private byte[] mac(byte[] src) throws Exception {

		int NUM = 8;// Cryptographic packet bytes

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

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(A1));
		
		byte[] TM2 = PSAM.subByte(A1, A1.length - NUM, A1.length);
		byte[] TM2Das = PSAM.bytes2HexString(TM2).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(TM2Das));

		String TM3 = PSAM.bytes2HexString(PSAM.subByte(TM2Das, 0, 8));
		LogUtil.si(getClass(), "TM3:" + TM3);
		
		String s2 = encryptData(3, TM3);
		
		LogUtil.si(getClass(), "TM4--das:" + s2);
		byte[] dasS2 = PSAM.hexString2Bytes(s2);
		 
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(dasS2));
		
		byte[] TM5Das = PSAM.XOR(dasS2, PSAM.subByte(TM2Das, NUM, NUM * 2));
		
		String TM5 = encryptData(3, PSAM.bytes2HexString(TM5Das));

		LogUtil.si(getClass(), "TM5:" + TM5);

		byte[] mac = PSAM.subByte(TM5.getBytes(), 0, NUM * 1);

		return mac;
	}
	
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
		
		int keyType = macKeyIndex;
		LogUtil.si(getClass(), "encryptDataByindex:[index] = " + macKeyIndex + " [data] = " + TM3);
		String d2g = (String) encryptDataByindex(keyType, TM3);
		LogUtil.si(getClass(), "TM4--das:" + d2g);

		byte[] das = PSAM.hexString2Bytes(d2g);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(das));
		String s2 = (String) encryptDataByindex(keyType, PSAM.bytes2HexString(PSAM.XOR(das, PSAM.subByte(key, NUM,NUM*2))));
		
		LogUtil.si(getClass(), "TM5:" + s2);
		byte[] mac = PSAM.subByte(s2.getBytes(), 0, NUM);
		
		return mac;
	}
	
	private byte[] macSM4(String strSrc, final int macKeyIndex) throws Exception{
		
		if(strSrc.length()%2 != 0){
			LogUtil.si(PinpadBinder.this.getClass(), "The data length of the incoming calculation of macSM4 is "+strSrc.length() + "noninteger，need to be complemented");
			strSrc = strSrc + '0';
		}
		
		return macSM4(BCDHelper.stringToBcd(strSrc, strSrc.length()), macKeyIndex);
	}

	private byte[] macSM4(byte[] src, int macKeyIndex) throws Exception {
		LogUtil.si(getClass(), "The unique identification of the calculated data bytes  "+BCDHelper.bcdToString(src, 0, src.length));
        
        int NUM =16 ; // Cryptographic packet bytes
    	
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
		byte[] TM2 = PSAM.subByte(A1, 0, NUM);
		byte[] key = PSAM.bytes2HexString(TM2).getBytes();
		LogUtil.si(getClass(), "TM2:"+ PSAM.bytes2HexString(key));
		
		String TM3 = PSAM.bytes2HexString(PSAM.subByte(key, 0,16));
		LogUtil.si(getClass(), "TM3:"+ TM3);
		
		int keyType = macKeyIndex;
		String d2g = (String) encryptDataByindex(keyType, TM3);
		LogUtil.si(getClass(), "TM4--das:" + d2g);

		byte[] das = PSAM.hexString2Bytes(d2g);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(das));
		String s2 = (String) encryptDataByindex(keyType, PSAM.bytes2HexString(PSAM.XOR(das, PSAM.subByte(key, NUM,NUM*2))));
		
		LogUtil.si(getClass(), "TM5:" + s2);
		byte[] mac = PSAM.subByte(BCDHelper.stringToBcd(s2, s2.length()), 0, 8);
		
		return mac;
	}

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
			}
			
		} else {
			byte[] inData = new byte[16];
			byte[] outData = new byte[8];
			byte[] plainDat = new byte[strData.length() / 2 + strData.length() % 2];
			
			byte[] _LRC;
			byte[] bcdData = strData.toString().getBytes();
			byte[] plainDat1 = BCDASCII.fromASCIIToBCD(bcdData, 0, bcdData.length, false);
			spdev.PedGetMac(macKeyIndex,plainDat1.length, plainDat1, inData, sECmode);
			System.arraycopy(inData, 0, outData, 0, 8);
			_LRC = outData;

			LogUtil.si(getClass(), "Calculate the data after the MAC："+BCDHelper.hex2DebugHexString(_LRC, _LRC.length));
			mac = BCDHelper.bcdToString(_LRC, 0, _LRC.length);

		}
		
		return mac;
	}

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
}
