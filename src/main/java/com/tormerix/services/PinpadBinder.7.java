package com.tormerix.services;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
	private SpFunctions spdev = new SpFunctions();

	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

	private boolean loadTlk(int tlkType, String tlk) throws Exception {
		LogUtil.si(getClass(), "loadTlk");
		boolean result = false;
		if (tlk != null) {
			validateNull(tlk, "key");
			byte[] keyBuf = BCDHelper.stringToBcd(tlk, tlk.length());
			LogUtil.si(getClass(), "AIDLtlk index is:" + String.valueOf(tlkType));
			int status = spdev.PedWriteTMK(keyBuf, 0x3d, keyBuf.length);
			if (status != 0) {
				LogUtil.si(getClass(), "Failed to load the main key " + status);
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception ex) {
				}
			} else {
				// Keep the key locally
				KeyTools.SaveKey(tlkType, 1, tlk);
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception ex) {

				}
				KeyTools.SaveUploadKeyFile(3, 1, tlkType, 0, tlk, 1);
				sTlk();
				result = true;
			}
		}
		return result;
	}

	private boolean loadTlkSM4(int tlkType, String tlk) throws Exception {
		LogUtil.si(getClass(), "loadTlkSM4");
		boolean result = false;
		if (tlk != null) {
			validateNull(tlk, "key");
			byte[] keyBuf = BCDHelper.stringToBcd(tlk, tlk.length());
			LogUtil.si(getClass(), "AIDLtlk index is:" + String.valueOf(tlkType));
			int status = spdev.PedWriteTMKSM4(keyBuf, 0x3d, keyBuf.length);
			if (status != 0) {
				LogUtil.si(getClass(), "Failed to load the main key " + status);
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception ex) {
				}
			} else {
				KeyTools.SaveKey(tlkType, 1, tlk);
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception ex) {

				}

				KeyTools.SaveUploadKeyFile(3, 1, tlkType, 0, tlk, 2);
				sTlk();
				result = true;
			}
		}
		return result;
	}
	
	private void sTlk() {
		LogUtil.si(getClass(), "sTlk");
		Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        this.androidContext.sendBroadcast(intent);
	}

	private boolean loadSnk() throws Exception {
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
	 * @return encrypted data hex string, null if the key of the area could not be loaded
	 * @throws Exception
	 *             invalid arguments, missing owner permission or unknown key type
	 */
	@JavascriptInterface
	public String encryptDataByArea(int area, int mkid, int keytype, String data)
			throws Exception {
		String reString = null;
		if (area == 0) {
			reString = encryptDataNew(mkid, keytype, data);
		} else {
			validateNull(data, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (!OwnerPermission(area, mkid, keytype)) {
				LogUtil.se(getClass(), "Users of illegal，please add the owner list");
				throw new Exception("Users of illegal，please add the owner list");
			}
			byte[] output = new byte[data.length() / 2 + data.length() % 2];
			byte[] input = BCDHelper.stringToBcd(data, data.length());
			LogUtil.si(getClass(), "bcdData[" + input.length + "] :"
					+ BCDHelper.hex2DebugHexString(input, input.length));
			byte[] newOui = new byte[input.length];
			switch (keytype) {

			case 1: {
				if (LoadTpkOfArea(area, mkid)) {
					spdev.PedDes(0x3F, input.length, input, newOui, 1);
				} else {
					return reString;
				}
			}
				break;
			case 3: {
				if (LoadTakOfArea(area, mkid)) {
					spdev.PedDes(0x3F, input.length, input, newOui, 1);
				} else {
					return reString;
				}
			}
				break;
			case 2: {
				if (LoadTekOfArea(area, mkid)) {
					spdev.PedDes(0x3F, input.length, input, newOui, 1);
				} else {
					return reString;
				}
			}
				break;
			default: {
				throw new Exception("KeyType does not exist");
			}
			}
			LogUtil.si(getClass(), "Encrypted data:"
					+ BCDHelper.hex2DebugHexString(newOui, newOui.length));
			reString = BCDHelper.bcdToString(newOui, 0, newOui.length);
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
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, keyType)) {
			LogUtil.se(getClass(), "Users of illegal，please add the owner list");
			throw new Exception(
					"Users of illegal，please add the owner list");
		}

		byte[] output = new byte[data.length() / 2 + data.length() % 2];
		byte[] input = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + input.length + "] :"
				+ BCDHelper.hex2DebugHexString(input, input.length));
		byte[] newOui = new byte[input.length];
		switch (keyType) {
		case 1: {
			if (!LoadTpkSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tpk");
			}

			spdev.PedDes(0x3F, input.length, input, newOui, 1);
		}
			break;
		case 3: {
			if (!LoadTakSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tak");
			}

			spdev.PedDes(0x3F, input.length, input, newOui, 1);
		}
			break;
		case 2: {
			if (!LoadTekSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tek");
			}

			spdev.PedDes(0x3F, input.length, input, newOui, 1);
		}
			break;
		default: {
			throw new Exception("KeyType does not exist");
		}
		}
		LogUtil.si(getClass(), "Encrypted data:"
				+ BCDHelper.hex2DebugHexString(newOui, newOui.length));
		return BCDHelper.bcdToString(newOui, 0, newOui.length);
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
	 * @return decrypted data hex string, null if the key of the area could not be loaded
	 * @throws Exception
	 *             invalid arguments, missing owner permission, PIN key or unknown key type
	 */
	@JavascriptInterface
	public String decryptDataByArea(int area, int mkid, int keytype, String data)
			throws Exception {
		String reString = null;
		if (area == 0) {
			reString = decryptDataNew(mkid, keytype, data);
		} else {
			validateNull(data, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (!OwnerPermission(area, mkid, keytype)) {
				LogUtil.se(getClass(), "Users of illegal，please add the owner list");
				throw new Exception(
						"Users of illegal，please add the owner list");
			}

			byte[] output = new byte[data.length() / 2 + data.length() % 2];
			byte[] input = BCDHelper.stringToBcd(data, data.length());
			LogUtil.si(getClass(), "bcdData[" + input.length + "] :"
					+ BCDHelper.hex2DebugHexString(input, input.length));
			byte[] newOui = new byte[input.length];
			switch (keytype) {
			case 1: {
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
			}
			case 3: {
				if (LoadTakOfArea(area, mkid)) {
					spdev.PedDes(0x3F, input.length, input, newOui, 0);
				} else {
					return reString;
				}
			}
				break;
			case 2: {
				if (LoadTekOfArea(area, mkid)) {
					spdev.PedDes(0x3F, input.length, input, newOui, 0);
				} else {
					return reString;
				}
			}
				break;
			default: {
				throw new Exception("KeyType does not exist");
			}
			}
			LogUtil.si(getClass(), "Decryption data:" + new String(newOui));
			LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(newOui, newOui.length));
			reString = BCDHelper.bcdToString(newOui, 0, newOui.length);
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
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, keyType)) {
			LogUtil.se(getClass(), "Users of illegal，please add the owner list");
			throw new Exception(
					"Users of illegal，please add the owner list");
		}

		byte[] output = new byte[data.length() / 2 + data.length() % 2];
		byte[] input = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + input.length + "] :"
				+ BCDHelper.hex2DebugHexString(input, input.length));
		byte[] newOui = new byte[input.length];
		switch (keyType) {
		case 1: {
			throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
		}
		case 3: {
			if (!LoadTakSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tak");
			}

			spdev.PedDes(0x3F, input.length, input, newOui, 0);
		}
			break;
		case 2: {
			if (!LoadTekSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tek");
			}

			spdev.PedDes(0x3F, input.length, input, newOui, 0);
		}
			break;
		default: {
			throw new Exception("KeyType does not exist");
		}
		}
		LogUtil.si(getClass(), "Decryption data:" + new String(newOui));
		LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(newOui, newOui.length));
		return BCDHelper.bcdToString(newOui, 0, newOui.length);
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
	 * @return MAC hex string, null if the calculation in mode 3 fails
	 */
	@JavascriptInterface
	public String calcMACByArea(int area, int mkid, String data, int macType)
			throws Exception {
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
					byte[] output = mac(data, 0x3F);
					reString = BCDHelper.bcdToString(output, 0, output.length);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				byte[] input = new byte[data.length() / 2
						+ data.length() % 2];
				byte[] data7 = data.toString().getBytes();
		        byte[] data6 = BCDASCII.fromASCIIToBCD(data7, 0, data7.length, false);
				spdev.PedGetMac(0x3E, data6.length, data6,
						mac, macType);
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
	 * @return MAC hex string, null if the calculation in mode 3 fails
	 */
	@JavascriptInterface
	public String calcMACSM4ByArea(int area, int mkid, String data, int macType)
			throws Exception {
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
			}
		} else {
			byte[] input = new byte[data.length() / 2
					+ data.length() % 2];
			byte[] data7 = data.toString().getBytes();
	        byte[] data6 = BCDASCII.fromASCIIToBCD(data7, 0, data7.length, false);
			spdev.PedGetMac(0x3E, data6.length, data6, mac,
					macType);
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
	 *             invalid arguments, missing owner permission or failed key load
	 */
	@JavascriptInterface
	public String encryptMagTrackByArea(int area, int mkid, String trackValue)
			throws Exception {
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
			LogUtil.si(getClass(), "TrackValue = " + new String(trackValue));
			SpFunctions ss = new SpFunctions();
			String srcData;
			srcData = trackValue.replace('=', 'D');
			LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D " + srcData);
			int len = srcData.length();
			String len_t;
			if (len > 50) {
				len_t = AppUtil.fillZeroLeft(len + "", 4);
				srcData = len_t + srcData;
			} else {
				srcData = len + srcData;
			}
			LogUtil.si(getClass(), "len:" + len);
			LogUtil.si(getClass(), "Add length to the data srcData " + srcData);
			int len_srcData = srcData.length();
			if (len_srcData % 16 != 0) {
				int a = 16 - len_srcData % 16;
				srcData = srcData + "0000000000000000".substring(0, a);
			}
			LogUtil.si(getClass(), "Data srcData after 0 " + srcData);
			byte[] data1 = srcData.getBytes();
			byte[] data2 = new byte[srcData.length() / 2
					+ srcData.length() % 2];
			byte[] data3 = BCDHelper.stringToBcd(srcData,
					srcData.length());
			LogUtil.si(getClass(), "bcdData[" + data3.length + "] :"
					+ BCDHelper.hex2DebugHexString(data3, data3.length));

			int len2 = data3.length;

			byte[] resData = new byte[data3.length];
			ss.PedDes(0x3F, len2, data3, resData, 1);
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
	 *             invalid arguments, missing owner permission or failed key load
	 */

	@JavascriptInterface
	public String encryptMagTrackSM4ByArea(int area, int mkid,
			String trackValue) throws Exception {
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

		LogUtil.si(getClass(), "TrackValue = " + new String(trackValue));

		SpFunctions ss = new SpFunctions();
		String srcData;
		srcData = trackValue.replace('=', 'D');
		LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D"
				+ srcData);
		int len = srcData.length();
		if (len % 2 != 0) {
			srcData = srcData + "0";
			len++;
		}
		LogUtil.si(getClass(), "len:" + len);
		LogUtil.si(getClass(), "Data srcData after 0" + srcData);
		byte[] data3 = BCDHelper.stringToBcd(srcData,
				srcData.length());

		LogUtil.si(getClass(), "bcdData[" + data3.length + "] :"
				+ BCDHelper.hex2DebugHexString(data3, data3.length));
		byte[] data4 = new byte[16];
		BCDHelper.memset(data4, (byte) 0xFF, 16);
		byte[] resData = new byte[16];
		if (data3.length >= 17) {
			System.arraycopy(data3, data3.length - 17, data4, 0, 16);
		} else {
			System.arraycopy(data3, 0, data4, 0, data3.length - 1);
		}
		LogUtil.si(getClass(), "enctrack " + BCDHelper.bcdToString(data4, 0, data4.length));
		ss.PedDes(0x3F, len, data4, resData, 1);
		LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(resData, 0, resData.length));
		return BCDHelper.bcdToString(resData, 0, resData.length);
	}



}
