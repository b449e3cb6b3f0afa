package com.tormerix.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES / triple DES in ECB mode, done by the JDK.
 */
public class DES {

	/**
	 * @param data hex data, a multiple of 8 bytes
	 * @param key  hex key of 8, 16 or 24 bytes
	 * @param mode 0 encrypt, 1 decrypt
	 * @return hex result
	 */
	public static String DES_3_ECB(String data, String key, int mode) throws Exception {
		byte[] k = PSAM.hexString2Bytes(key);
		Cipher cipher;
		if (k.length == 8) {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
		} else {
			byte[] k24 = new byte[24];
			System.arraycopy(k, 0, k24, 0, 16);
			System.arraycopy(k, k.length == 24 ? 16 : 0, k24, 16, 8);
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		}
		return PSAM.bytes2HexString(cipher.doFinal(PSAM.hexString2Bytes(data)));
	}
}
