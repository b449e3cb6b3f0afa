package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (SMS4) in ECB mode, done by BouncyCastle.
 */
public class SMS4 {

	/** Decrypts cipher (a multiple of 16 bytes) with the 16-byte key. */
	public static byte[] decodeSMS4(byte[] cipher, byte[] key) {
		SM4Engine engine = new SM4Engine();
		engine.init(false, new KeyParameter(key));
		byte[] out = new byte[cipher.length];
		for (int i = 0; i < cipher.length; i += 16) {
			engine.processBlock(cipher, i, out, i);
		}
		return out;
	}
}
