package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder  extends BaseService{

	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private GlobalTransData mPosApp = GlobalTransData.getInstance();
	private PinEventListener pinEventListener = new PinEventListener();
	private boolean ListenerLock = false;
	private boolean isDukptKey = false;

	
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
		LogUtil.si(getClass(), "Enter the inputOnlinePin");
		LogUtil.si(getClass(), "panBlock is " + panBlock);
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
		LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());

		if(panBlock == null){
			panBlock = "0000000000000000";
		}else if(panBlock.length() < 13){
			String format = String.format("%%0%dd", 16 - panBlock.length());
			String zeroString = String.format(format, 0);
			panBlock = zeroString + panBlock;
		}

		String pan = panBlock.substring(panBlock.length()-13,panBlock.length()-1);//Remove the parity bits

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
	 * @param datain Key storage index
	 * @param dataOut Plain-text key value
	 * @return boolean  TRUE Success|FALSE Failure
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean loadSM4KeyWithoutEncrypt(int datain, byte[] dataOut) throws Exception{
		LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt");
		validateW9110();
		validateNull(dataOut, "keyValue");
		LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt[bufIn] length:" + dataOut.length);
		int iRet = spdev.PedWriteSM4(datain,dataOut, dataOut.length);
		LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
		return iRet == 0;
	}

	/**
	 * SM4算法加密
	 * @param datain  密钥索引
	 * @param data  明文
	 * @return 加密结果 16进制字符串
	 * @throws Exception
	 */
	@JavascriptInterface
	public String encryptDataSM4(int datain,String data)  throws Exception{
		validateW9110();
		validateNull(data, "data");
		byte[] bcdbuf = new byte[data.length() / 2 + data.length() % 2];
		byte[] len = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + len.length + "] :" + BCDHelper.hex2DebugHexString(len, len.length));
		byte[] out = new byte[len.length];
		spdev.PedDes(datain, len.length, len, out, 1);
		LogUtil.si(getClass(), "Encrypted data:"
				+ BCDHelper.hex2DebugHexString(out, out.length));
		return BCDHelper.bcdToString(out, 0, out.length);
	}

	/**
	 * SM4算法解密
	 * @param datain  密钥索引
	 * @param data  密文
	 * @return 解密结果  16进制字符串
	 * @throws Exception
	 */
	@JavascriptInterface
	public String decryptDataSM4(int datain,String data) throws Exception{
		validateW9110();
		validateNull(data, "data");
		byte[] bcdbuf = new byte[data.length() / 2 + data.length() % 2];
		byte[] len = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + len.length + "] :" + BCDHelper.hex2DebugHexString(len, len.length));
		byte[] out = new byte[len.length];
		spdev.PedDes(datain, len.length, len, out, 0);
		LogUtil.si(getClass(), "Decryption data:" + new String(out));
		LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(out, out.length));
		return BCDHelper.bcdToString(out, 0, out.length);
	}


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
			LoadTlkOfArea(area);
			boolean bresult = false;
			byte[] tmk = new byte[tmkValue.length() / 2
					+ tmkValue.length() % 2];
			byte[] tmkKcv = null;
			if (tmkValueKcv != null) {
				tmkKcv = BCDHelper.stringToBcd(tmkValueKcv,
						tmkValueKcv.length());
				byte[] kvc1 = new byte[5];
				kvc1[0] = 0x04;
				System.arraycopy(tmkKcv, 0, kvc1, 1, 4);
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
		LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
		validateNull(tmkValue, "key");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(index, "tmkid", 1);
		validateMaxNumber(index, "tmkid", 1000);
		validateEqual(tmkValue.length(), "key.length()", 32);
		LoadTlkSM4OfArea(area);
		boolean bresult = false;
		byte[] tmk = new byte[tmkValue.length() / 2
				+ tmkValue.length() % 2];
		byte[] tmkKcv = null;
		if (tmkValueKcv != null)
		{
			tmkKcv = BCDHelper.stringToBcd(tmkValueKcv,
					tmkValueKcv.length());
			byte[] kvc1 = new byte[5];
			kvc1[0] = 0x04;
			System.arraycopy(tmkKcv, 0, kvc1, 1, 4);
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
					boolean bresult = LoadKey(2, 62,
							4, 62, bcdData.length, bcdData, 1, bcdKcv);
					if (bresult) {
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


}
