/*
 * Stores and reads terminal keys and their owner lists as named entries in the PosSecurityManager
 * key store. Entry names come from a group index and a key type: for example, group 3 with type
 * 0x2 gives 3TMK.key, and its owner entry is owner3TMK.key. The String overloads convert to GBK
 * bytes and hand off to the byte[] versions, which check the SDK version and persistence API
 * before touching the store. deleteAllPersistFiles and createEncFile share ifNeedDelete to find
 * key and upload entries.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyTools {

	/** 文件扩展名 */
	private static final String SNKFILESUFFIX = "SNK.key";
	private static final String TLKFILESUFFIX = "TLK.key";
	private static final String TMKFILESUFFIX = "TMK.key";
	private static final String TPKFILESUFFIX = "TPK.key";
	private static final String TAKFILESUFFIX = "TAK.key";
	private static final String TDKFILESUFFIX = "TDK.key";
	private static final String TEKFILESUFFIX = "TEK.key";
	private static final String ENCKEY = "ENCKEY.key";
	private static final String UPLOADFILESUFFIX = ".UPLOAD";
	/**
	 * Supplies the random bytes that createEncKey stores as ENCKEY.
	 */
	private static SpFunctions spdev = new SpFunctions();
	/**
	 * Shared manager through which every set, get, list and delete of a key entry in this class
	 * goes.
	 */
	private static PosSecurityManager mPosSecManager = PosSecurityManager
			.getDefault();

	/**
	 * 明文存储保存密钥
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @param key
	 *            :密钥串
	 */
	public static boolean SaveKey(int groupIndex, int keyType, String key)
			throws Exception {
		boolean saveKeyResult = false;
		// A null key, or one shorter than 16 characters, returns false without throwing. The
		// length is checked on characters, before encoding.
		if (key == null || key.length() < 16) {
			LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
		} else {
			byte[] keyByte;
			try {
				// For ASCII text GBK gives one byte per character, so a 16-character key also
				// passes the 16-byte check in the byte[] overload.
				keyByte = key.getBytes("GBK");
				saveKeyResult = SaveKey(groupIndex, keyType, keyByte);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return saveKeyResult;
	}

	/**
	 * 保存上传密钥文件
	 * 
	 * @param version
	 *            :协议版本
	 * @param keyType
	 *            :密钥类型
	 * @param subGroupIndex
	 *            :组号
	 * @param subID
	 *            :子号
	 * @param psSessionKey
	 *            :密钥串
	 * @param keyAlg
	 *            :算法
	 */
	public static boolean SaveUploadKeyFile(int version, int keyType,
			int subGroupIndex, int subID, String psSessionKey, int keyAlg) throws Exception {
		boolean saveKeyResult = false;
		if (psSessionKey == null || psSessionKey.length() < 16) {
			LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
		} else {
			// The entry is named by Timestamp.GetTimesTamp plus .UPLOAD, a suffix that
			// ifNeedDelete matches, so deleteAllPersistFiles removes these entries.
			String filename = Timestamp.GetTimesTamp() + UPLOADFILESUFFIX;
			String info = "";
			// Builds a comma-separated record of version, key type, group, sub id, session key and
			// algorithm. For example, version 2, type 1, group 0, sub 5 and alg 2 give
			// V2,TLK,,5,<key>,SM4. An unsupported version, type or algorithm throws before
			// anything is stored.
			switch (version) {
			case 1:
				info += "V1" + ",";
				break;
			case 2:
				info += "V2" + ",";
				break;
			case 3:
				info += "V3" + ",";
				break;
			default:
				throw new Exception("version not support!");
			}
			
			switch (keyType) {
			case 1:
				info += "TLK" + ",";
				break;
			case 2:
				info += "TMK" + ",";
				break;
			default:
				throw new Exception("keytype not support!");
			}

			// A zero or negative value leaves the field empty but keeps its comma, so the record
			// always has six fields.
			if (subGroupIndex > 0) {
				info += subGroupIndex + ",";
			}
			else{
				info += ",";
			}
			
			if (subID > 0) {
				info += subID + ",";
			}
			else{
				info += ",";
			}
			

			info += psSessionKey + ",";

			switch (keyAlg) {
			case 1:
				info += "3DES";
				break;
			case 2:
				info += "SM4";
				break;
			default:
				throw new Exception("alg not support!");
			}
			// The record is stored as UTF-8, and true is returned only when the store reports 0.
			saveKeyResult =  mPosSecManager.PedSetKeyEntry(filename, info.getBytes("UTF-8")) == 0;
		}
		return saveKeyResult;
	}

	/**
	 * 明文存储保存密钥
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @param key
	 *            :密钥串
	 */
	public static boolean SaveKey(int groupIndex, int keyType, byte[] key)
			throws Exception {
		boolean saveKeyResult = false;
		// These version and persistence-API checks run before the key store is touched.
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
		// An unknown key type still yields a name, <group>.key, so different unknown types in one
		// group share one entry.
		String filename = getFileName(groupIndex, keyType);
		if (key == null) {
			LogUtil.si(KeyTools.class, "SaveKey[key == null]");
		} else {
			LogUtil.si(KeyTools.class, "SaveKey[key.length] " + key.length);
		}
		LogUtil.si(KeyTools.class, "key ");
		// Keys shorter than 16 bytes are not stored, and the method returns false.
		if (key == null || key.length < 16) {
			LogUtil.si(KeyTools.class,
					"SaveKey[key data exception，null or less than 16]");
		} else {
			byte[] encyptedData;
			LogUtil.si(KeyTools.class, "SaveKey[prepare encrypted data]");
			encyptedData = encyptKey(key);
			if (0 == mPosSecManager.PedSetKeyEntry(
					filename, encyptedData)) {
				saveKeyResult = true;
			}
		}
		return saveKeyResult;
	}

	/**
	 * 读取密钥为字符串
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 */
	public static String GetKeyString(int groupIndex, int keyType)
			throws Exception {
		String strKey = null;
		// A null from GetKeyBytes, meaning the read did not return 0, gives a null string rather
		// than an exception.
		byte[] byKey = GetKeyBytes(groupIndex, keyType);
		if (byKey != null) {
			try {
				strKey = new String(byKey, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return strKey;
	}

	/**
	 * 读取密钥为字节数组
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 */
	public static byte[] GetKeyBytes(int groupIndex, int keyType)
			throws Exception {
		byte[] keyBytes = null;
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		String filename = getFileName(groupIndex, keyType);
		PosByteArray keyholder = new PosByteArray();
		// The store fills the PosByteArray. Its buffer is used only when the result is 0; any
		// other code leaves the return value null.
		int iResult = mPosSecManager.PedGetKeyEntry(filename, keyholder);
		LogUtil.si(KeyTools.class, "The SNK key is successful");
		if (iResult == 0) {
			keyBytes = decyptKey(keyholder.buffer);
		}
		return keyBytes;
	}

	/**
	 * 保存密钥对应key Owner
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @param keyOwner
	 *            :List<Object>
	 */
	public static boolean SaveKeyOwner(int groupIndex, int keyType,
			List<Object> keyOwner) throws Exception {
		boolean saveKeyOwnerResult = false;
		if (keyOwner == null) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner[Key owner data exception，is null]");
		} else {
			LogUtil.si(KeyTools.class, "The owner list is " + keyOwner.toString());
			// The list is flattened by StringListConvert.ListToString and then saved as GBK bytes
			// through the String overload. GetKeyOwnerStringList reads it back through
			// StringListConvert.StringToList.
			saveKeyOwnerResult = SaveKeyOwner(groupIndex, keyType,
					StringListConvert.ListToString(keyOwner));
		}
		return saveKeyOwnerResult;
	}

	/**
	 * 保存密钥对应keyOwner
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @param keyOwner
	 *            :String
	 */
	public static boolean SaveKeyOwner(int groupIndex, int keyType,
			String keyOwner) throws Exception {
		boolean saveOwnerResult = false;
		if (keyOwner == null) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
		} else {
			byte[] keyOwnerByte;
			try {
				keyOwnerByte = keyOwner.getBytes("GBK");
				saveOwnerResult = SaveKeyOwner(groupIndex, keyType, keyOwnerByte);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return saveOwnerResult;
	}

	/**
	 * 保存密钥对应key Owner
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @param keyOwner
	 *            :byte[]
	 */
	public static boolean SaveKeyOwner(int groupIndex, int keyType,
			byte[] keyOwner) throws Exception {
		boolean saveOwnerResult = false;
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		// Owner entries use the owner-prefixed name, so they never overwrite the key entry for the
		// same group and type.
		String filename = getOwnerFileName(groupIndex, keyType);
		if (keyOwner == null) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
		} else {
			// Unlike key data, owner bytes have no length check here; even an empty array is
			// passed to the store.
			if (0 == mPosSecManager.PedSetKeyEntry(
					filename, keyOwner)) {
				saveOwnerResult = true;
			}
		}
		return saveOwnerResult;
	}

	/**
	 * 读取密钥ownner为List
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 */
	public static List<Object> GetKeyOwnerStringList(int groupIndex, int keyType)
			throws Exception {
		String strKeyOwner = GetKeyOwnerString(groupIndex, keyType);
		LogUtil.si(KeyTools.class, "data list is " + strKeyOwner);
		if (strKeyOwner == null) {
			return null;
		}
		return StringListConvert.StringToList(strKeyOwner);
	}

	/**
	 * 读取密钥OWNER串
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 */
	public static String GetKeyOwnerString(int groupIndex, int keyType)
			throws Exception {
		String strKeyOwner = null;
		byte[] byKeyOwner = GetKeyOwnerBytes(groupIndex, keyType);
		if (byKeyOwner != null) {
			try {
				strKeyOwner = new String(byKeyOwner, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return strKeyOwner;
	}

	/**
	 * 读取密钥OWNER为字节数组
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 */
	public static byte[] GetKeyOwnerBytes(int groupIndex, int keyType)
			throws Exception {
		byte[] keyOwnerBytes = null;
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		String filename = getOwnerFileName(groupIndex, keyType);
		PosByteArray keyholder = new PosByteArray();
		int iResult = mPosSecManager.PedGetKeyEntry(filename, keyholder);
		if (iResult == 0) {
			// The buffer is returned as read, with no decoding step.
			keyOwnerBytes = keyholder.buffer;
		}
		return keyOwnerBytes;
	}

	/**
	 * 根据keyType，获取密钥文件名
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @return 文件名
	 */
	public static String getFileName(int groupIndex, int keyType) {
		// For example, group 1 with type 0x10 gives 1SNK.key, group 0 with type 0x6 gives
		// 0TEK.key, and type 0x7 gives 0.key.
		String fileName = "";
		fileName += groupIndex;
		switch (keyType) {
		case 0x10:
			fileName += SNKFILESUFFIX;
			break;
		case 0x1:
			fileName += TLKFILESUFFIX;
			break;
		case 0x2:
			fileName += TMKFILESUFFIX;
			break;
		case 0x3:
			fileName += TPKFILESUFFIX;
			break;
		case 0x4:
			fileName += TAKFILESUFFIX;
			break;
		case 0x5:
			fileName += TDKFILESUFFIX;
			break;
		case 0x6:
			fileName += TEKFILESUFFIX;
			break;
		default:
			LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
			fileName += ".key";
			break;
		}
		LogUtil.si(KeyTools.class, "getFileName >>>>>" + fileName);
		return fileName;
	}

	/**
	 * 根据keyType，获取密钥keyOwner文件名
	 * 
	 * @param groupIndex
	 *            :组号
	 * @param keyType
	 *            :密钥类型
	 * @return 文件名
	 */
	public static String getOwnerFileName(int groupIndex, int keyType) {
		// Uses the same suffix table as getFileName with an owner prefix, for example
		// owner1TAK.key for group 1 and type 0x4.
		String fileName = "owner";
		fileName += groupIndex;
		switch (keyType) {
		case 0x10:
			fileName += SNKFILESUFFIX;
			break;
		case 0x1:
			fileName += TLKFILESUFFIX;
			break;
		case 0x2:
			fileName += TMKFILESUFFIX;
			break;
		case 0x3:
			fileName += TPKFILESUFFIX;
			break;
		case 0x4:
			fileName += TAKFILESUFFIX;
			break;
		case 0x5:
			fileName += TDKFILESUFFIX;
			break;
		case 0x6:
			fileName += TEKFILESUFFIX;
			break;
		default:
			LogUtil.si(KeyTools.class, "getOwnerFileName[Pass in the exception KeyType]");
			fileName += ".key";
			break;
		}
		LogUtil.si(KeyTools.class, "getOwnerFileName >>>>>" + fileName);
		return fileName;
	}

	/**
	 * 删除所有密钥文件和上传文件
	 */
	public static void deleteAllPersistFiles() throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		LogUtil.si(KeyTools.class, "----deleteAllPersistFiles----");
		// Entries are listed with an empty filter argument. A null result is only logged, and
		// nothing is deleted.
		String[] needDeleteFiles = mPosSecManager.PedListKeyEntry("");
		if (needDeleteFiles != null) {
			LogUtil.si(KeyTools.class, "needDeleteFiles.length"
					+ needDeleteFiles.length);
			for (String strFileName : needDeleteFiles) {
				LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + strFileName
						+ "]");
				// SNK entries and ENCKEY.key do not match, so they are kept. Owner entries whose
				// names contain a matching suffix, such as owner2TMK.key, are deleted too.
				if (ifNeedDelete(strFileName)) {
					LogUtil.si(KeyTools.class, "Execute delete");
					mPosSecManager.PedDeleteKeyEntry(strFileName);
				}
			}
		} else {
			LogUtil.si(KeyTools.class, "needDeleteFiles为null");
		}
	}

	private static boolean ifNeedDelete(String fileName) {
		// Matching is by substring anywhere in the name, not by exact suffix.
		return (fileName.contains(TLKFILESUFFIX)
				|| fileName.contains(TMKFILESUFFIX)
				|| fileName.contains(TAKFILESUFFIX)
				|| fileName.contains(TDKFILESUFFIX)
				|| fileName.contains(TEKFILESUFFIX)
				|| fileName.contains(TPKFILESUFFIX) || fileName
					.contains(UPLOADFILESUFFIX));
	}

	private static byte[] encyptKey(byte[] key) {
		return key;
	}

	private static byte[] decyptKey(byte[] key) {
		return key;
	}

	/**
	 * 创建密钥加密文件；已有密钥文件时不创建
	 */
	public static void createEncFile() throws Exception {
		LogUtil.si(KeyTools.class, "createEncFile");
		boolean canCreate = true;
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		// 检查是否已有加密文件
		PosByteArray keyholder = new PosByteArray();
		int iresult = mPosSecManager.PedGetKeyEntry(ENCKEY, keyholder);
		// An existing ENCKEY entry counts only if it reads back with a length of 16. A failed
		// read, or any other length, falls through to the create path.
		if ((iresult == 0)
				&& (keyholder.len == 16)) {
			LogUtil.si(KeyTools.class, "ENCKEY files already exist");
		} else {
			String[] allFiles = mPosSecManager.PedListKeyEntry("");
			if (allFiles != null) {
				LogUtil.si(KeyTools.class, "allFiles.length" + allFiles.length);
				for (String strFileName : allFiles) {
					LogUtil.si(KeyTools.class, "deleteAllPersistFiles["
							+ strFileName + "]");
					// Any key or upload entry blocks creation. The loop still runs to the end and
					// only logs further matches.
					if (ifNeedDelete(strFileName)) {
						LogUtil.si(KeyTools.class,
								"There are key files in use,the terminal does not create a security key before the format");
						canCreate = false;
					}
				}
			}
			if (canCreate) {
				// Reached only when no valid ENCKEY was found and no matching entry exists,
				// including when the list came back null.
				createEncKey();
			}
		}
	}

	/**
	 * 创建密钥文件加密密钥
	 */
	private static void createEncKey() throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence()
				.isPersistApiExist());
		LogUtil.si(KeyTools.class, "createEncKey");
		// Requests 16 random bytes. A null result, or any other length, throws before anything is
		// stored.
		PosByteArray random = spdev.getRandom(16);
		LogUtil.si(
				KeyTools.class,
				"The protection key is successfully generated");
		if ((random == null) || (random.len != 16)) {
			LogUtil.si(KeyTools.class, "Failed to protect key generation");
			throw new Exception("Failed to protect key generation");
		}

		// A non-zero store result throws, so callers of createEncFile see failure as an exception
		// rather than as a return value.
		if (0 != mPosSecManager.PedSetKeyEntry(
				ENCKEY, random.buffer)) {
			LogUtil.si(KeyTools.class, "Failed to protect key load");
			throw new Exception("Failed to protect key load");
		} else {
			LogUtil.si(KeyTools.class, "Protect the key load successfully!!!");
		}
	}

}
