package com.tormerix.utils;

import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * Calls of the secure processor (PED), over PosSecurityManager. Every call returns 0 when it
 * succeeds. Key types: 1 TLK, 2 TMK, 3 TPK, 4 TAK, 5 TDK, 6 TEK. A work key loaded by slot stands at
 * its slot and, as a data key (TDK) for PedDes, at the slot after it. Check buffers hold a length
 * byte and the check value.
 */
public class SpFunctions {
	private static final int ALG_DES = PosSecurityManager.ALG_DES;
	private static final int ALG_SM4 = PosSecurityManager.ALG_SM4;

	// Fixed slots of the first interfaces: key slot and data key slot
	private static final int TAK_SLOT = 2, TAK_DES_SLOT = 11;
	private static final int TPK_SLOT = 1, TPK_DES_SLOT = 10;
	private static final int TRK_SLOT = 5, TRK_DES_SLOT = 6;
	private static final int PROTECT_KEY_SLOT = 9;
	private static final int TMP_KEY_SLOT = 12;

	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

	public int PedSetIntervaltime(int time) {
		return mPosSecManager.PedSetIntervaltime(time);
	}

	public int PedErase() {
		return mPosSecManager.PedErase();
	}

	/** ECB with the data key at keyIdx (a TDK, else the TEK there): mode 1 encrypts, 0 decrypts. */
	public int PedDes(int keyIdx, int len, byte[] in, byte[] out, int mode) {
		int ret = mPosSecManager.PedCalcDes(5, keyIdx, in, len, out, mode);
		if (ret == PosSecurityManager.ERR_NO_KEY) {
			ret = mPosSecManager.PedCalcDes(6, keyIdx, in, len, out, mode);
		}
		return ret;
	}

	/** MAC with the TAK at keyIdx, mode 0-2. */
	public int PedGetMac(int keyIdx, int len, byte[] in, byte[] out, int mode) {
		return mPosSecManager.PedGetMac(keyIdx, in, len, mode, out);
	}

	public int PedWriteTMK(byte[] key, int idx, int len) {
		return PedWriteTMK(key, idx, len, null);
	}

	public int PedWriteTMK(byte[] key, int idx, int len, byte[] chk) {
		return write(0, 0, 2, idx, ALG_DES, key, len, chk);
	}

	/** A TMK encrypted under the TLK. */
	public int PedWriteTMKByTlk(byte[] key, int idx, int len, byte[] chk) {
		return write(1, 1, 2, idx, ALG_DES, key, len, chk);
	}

	public int PedWriteTMKSM4(byte[] key, int idx, int len) {
		return PedWriteTMKSM4(key, idx, len, null);
	}

	public int PedWriteTMKSM4(byte[] key, int idx, int len, byte[] chk) {
		return write(0, 0, 2, idx, ALG_SM4, key, len, chk);
	}

	/** A key of dstType encrypted under the TMK tmkIdx; chkMode 1 checks chk. */
	public int PedWriteKey(int dstType, int dstIdx, int tmkIdx, byte[] key, int chkMode, byte[] chk) {
		return write(2, tmkIdx, dstType, dstIdx, ALG_DES, key, key.length, chkMode == 1 ? chk : null);
	}

	/** A key encrypted under srcType/srcIdx (plain when srcType is 0); alg 0 DES, 32 SM4. */
	public int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int alg, int len, byte[] key,
			int chkMode, byte[] chk) {
		return write(srcType, srcIdx, dstType, dstIdx, alg, key, len, chkMode == 1 ? chk : null);
	}

	public int PedWriteTAK(int tmkIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 4, TAK_SLOT, TAK_DES_SLOT, ALG_DES, key, len, chk);
	}

	public int PedWriteTPK(int tmkIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 3, TPK_SLOT, TPK_DES_SLOT, ALG_DES, key, len, chk);
	}

	public int PedWriteTRK(int tmkIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 6, TRK_SLOT, TRK_DES_SLOT, ALG_DES, key, len, chk);
	}

	public int PedWriteTAK(int tmkIdx, int keyIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 4, keyIdx, keyIdx + 1, ALG_DES, key, len, chk);
	}

	public int PedWriteTPK(int tmkIdx, int keyIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 3, keyIdx, keyIdx + 1, ALG_DES, key, len, chk);
	}

	public int PedWriteTRK(int tmkIdx, int keyIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 6, keyIdx, keyIdx + 1, ALG_DES, key, len, chk);
	}

	public int PedWriteTAKSM4(int tmkIdx, int keyIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 4, keyIdx, keyIdx + 1, ALG_SM4, key, len, chk);
	}

	public int PedWriteTPKSM4(int tmkIdx, int keyIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 3, keyIdx, keyIdx + 1, ALG_SM4, key, len, chk);
	}

	public int PedWriteTRKSM4(int tmkIdx, int keyIdx, byte[] key, int len, byte[] chk) {
		return workKey(tmkIdx, 6, keyIdx, keyIdx + 1, ALG_SM4, key, len, chk);
	}

	/** A plain TAK. */
	public int PedWriteTAKNotDecrpt(byte[] key, int len) {
		int ret = write(0, 0, 4, TAK_SLOT, ALG_DES, key, len, null);
		return ret != 0 ? ret : write(0, 0, 5, TAK_DES_SLOT, ALG_DES, key, len, null);
	}

	/** A plain data key. */
	public int PedWriteTDK(int idx, byte[] key, int len) {
		return write(0, 0, 5, idx, ALG_DES, key, len, null);
	}

	/** A plain SM4 data key. */
	public int PedWriteSM4(int idx, byte[] key, int len) {
		return write(0, 0, 5, idx, ALG_SM4, key, len, null);
	}

	public int PedWriteTmpKeyWithoutKcv(byte[] key, int len) {
		return write(0, 0, 5, TMP_KEY_SLOT, ALG_DES, key, len, null);
	}

	public int PedWriteProtectKeyWithoutKcv(byte[] key, int len) {
		return write(0, 0, 5, PROTECT_KEY_SLOT, ALG_DES, key, len, null);
	}

	public PosByteArray getRandom(int n) {
		PosByteArray random = new PosByteArray();
		return mPosSecManager.PedGetRandom(n, random) == 0 ? random : null;
	}

	/** A work key under the TMK tmkIdx at keyIdx, and as a data key at desIdx. */
	private int workKey(int tmkIdx, int type, int keyIdx, int desIdx, int alg, byte[] key, int len, byte[] chk) {
		int ret = write(2, tmkIdx, type, keyIdx, alg, key, len, chk);
		return ret != 0 ? ret : write(2, tmkIdx, 5, desIdx, alg, key, len, null);
	}

	private int write(int srcType, int srcIdx, int dstType, int dstIdx, int alg, byte[] key, int len, byte[] chk) {
		PedKcvInfo kcvInfo = new PedKcvInfo();
		if (chk != null) {
			kcvInfo.checkMode = 1;
			kcvInfo.checkBuf = chk;
		}
		return mPosSecManager.PedWriteKey(srcType, srcIdx, dstType, dstIdx, alg, Arrays.copyOf(key, len), kcvInfo);
	}
}
