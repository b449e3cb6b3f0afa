package com.pos.sdk.security;

import android.os.Handler;
import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's secure processor (PED) manager, com.pos.sdk.security.PosSecurityManager.
 * It keeps, in memory, the keys written to it by key type (1 TLK, 2 TMK, 3 TPK, 4 TAK, 5 TDK, 6 TEK)
 * and slot, the DUKPT groups and the named key entries, and computes with them: DES / triple DES or
 * SM4 ECB, MACs, ISO 9564 format 0 PIN blocks, check values, SM2/SM3 through BouncyCastle.
 * PIN entry takes its digits from the system property "pos.ped.pin" as the keyboard would give them
 * ("" = Enter without a PIN, "cancel" = the cancel key, unset = no key pressed until the time-out);
 * offline PIN entry is checked against the card PIN in "pos.icc.pin". The events reach the registered
 * listeners on the main looper, as the device's do.
 */
public class PosSecurityManager {

    public interface EventListener {
        void onPedVerifyPin(PosSecurityManager mgr, int ret, byte[] data);

        void onPedPinBlockRet(PosSecurityManager mgr, int ret, byte[] data);

        void onKeyboardShow(PosSecurityManager mgr, byte[] keys, int timeout);

        void onKeyboardInput(PosSecurityManager mgr, int count);

        void onInfo(PosSecurityManager mgr, int what, int extra);

        void onError(PosSecurityManager mgr, int what, int extra);

        void onHwSelfCheckRet(PosSecurityManager mgr, int ret, int extra);

        void onHwSensorTriggered(PosSecurityManager mgr, int sensor, byte[] data1, byte[] data2);

        void onPedKeyManageRet(PosSecurityManager mgr, int ret);
    }

    public static final String PIN_PROPERTY = "pos.ped.pin";
    public static final String ICC_PIN_PROPERTY = "pos.icc.pin";

    /** Algorithm of a key: DES / triple DES, or SM4. */
    public static final int ALG_DES = 0;
    public static final int ALG_SM4 = 32;

    public static final int ERR_NO_KEY = 0xFEC5;
    public static final int ERR_KCV = 0xFEC4;
    public static final int ERR_KEY_EXISTS = 0xFEC7;
    public static final int ERR_KEY_LEN = 0xFECB;
    public static final int ERR_PARAM = 0xFECA;
    public static final int ERR_NO_PIN = 0xFECF;
    public static final int ERR_PIN_LEN = 0xFEC9;
    public static final int ERR_TIMEOUT = 0xFEC3;
    public static final int ERR_CANCEL = 0xFC0C;
    public static final int ERR_NO_ENTRY = 0xFEB0;
    public static final int ERR_NOT_SUPPORTED = 0xFEB1;
    /** The event "what" of PIN entry errors. */
    public static final int EVENT_PIN = 0x83;

    private static PosSecurityManager instance;

    private static class Key {
        final byte[] value;
        final int alg;

        Key(byte[] value, int alg) {
            this.value = value;
            this.alg = alg;
        }
    }

    private final Map<String, Key> keys = new HashMap<>();
    private final Map<Integer, byte[][]> dukpt = new HashMap<>();
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Object pinToken = new Object();
    private Handler handler;
    private byte[] keyLayout;
    private int intervalTime;
    private int writeKeyResult;

    public static synchronized PosSecurityManager getDefault() {
        if (instance == null) {
            instance = new PosSecurityManager();
        }
        return instance;
    }

    public void registerListener(EventListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unregisterListener(EventListener l) {
        listeners.remove(l);
    }

    /** Reports the result of the last key load to the system. */
    public synchronized int SysSetWriteKeyResult(int result) {
        writeKeyResult = result;
        return 0;
    }

    public synchronized int PedSetWriteKeyResult(int type, int result) {
        writeKeyResult = result;
        return 0;
    }

    public synchronized int PedSetIntervaltime(int time) {
        intervalTime = time;
        return 0;
    }

    /** Erases every key of the PED; the key entries stay. */
    public synchronized int PedErase() {
        keys.clear();
        dukpt.clear();
        return 0;
    }

    /**
     * Writes key (plain when srcType is 0, else encrypted under the key srcType/srcIdx) to
     * dstType/dstIdx. A TLK slot that holds a key is not overwritten.
     */
    public synchronized int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int alg,
                                        byte[] key, PedKcvInfo kcvInfo) {
        if (key == null || (alg == ALG_SM4 ? key.length != 16
                : key.length != 8 && key.length != 16 && key.length != 24)) {
            return ERR_KEY_LEN;
        }
        if (dstType == 1 && keys.containsKey(name(1, dstIdx))) {
            return ERR_KEY_EXISTS;
        }
        byte[] plain = key;
        if (srcType != 0) {
            Key src = keys.get(name(srcType, srcIdx));
            if (src == null) {
                return ERR_NO_KEY;
            }
            if (key.length % blockSize(src) != 0) {
                return ERR_KEY_LEN;
            }
            plain = crypt(src, false, key, key.length);
        }
        Key k = new Key(plain, alg);
        if (!checkKcv(k, kcvInfo)) {
            return ERR_KCV;
        }
        keys.put(name(dstType, dstIdx), k);
        return 0;
    }

    /** Encrypts (mode 1) or decrypts (mode 0) len bytes of in, in ECB mode, with the key keyType/keyIdx. */
    public synchronized int PedCalcDes(int keyType, int keyIdx, byte[] in, int len, byte[] out, int mode) {
        Key k = keys.get(name(keyType, keyIdx));
        if (k == null) {
            return ERR_NO_KEY;
        }
        if (len <= 0 || len > in.length || len > out.length || len % blockSize(k) != 0) {
            return ERR_PARAM;
        }
        System.arraycopy(crypt(k, mode == 1, in, len), 0, out, 0, len);
        return 0;
    }

    /**
     * MAC of len bytes of in (zero-padded to whole blocks) with the TAK at keyIdx, into out:
     * mode 0 XORs all blocks and encrypts the result; mode 1 is the CBC MAC with the whole key
     * (ANSI X9.9); mode 2 the retail MAC of ANSI X9.19 (DES CBC with the left half, then decrypt with
     * the right half and encrypt with the left).
     */
    public synchronized int PedGetMac(int keyIdx, byte[] in, int len, int mode, byte[] out) {
        Key k = keys.get(name(4, keyIdx));
        if (k == null) {
            return ERR_NO_KEY;
        }
        int bs = blockSize(k);
        if (len < 0 || len > in.length || mode < 0 || mode > 2 || (mode == 2 && (k.alg == ALG_SM4 || k.value.length == 8))) {
            return ERR_PARAM;
        }
        byte[] data = Arrays.copyOf(in, (len + bs - 1) / bs * bs);
        Arrays.fill(data, len, data.length, (byte) 0);
        Key single = mode == 2 ? new Key(Arrays.copyOf(k.value, 8), ALG_DES) : k;
        byte[] block = new byte[bs];
        for (int i = 0; i < data.length; i += bs) {
            for (int j = 0; j < bs; j++) {
                block[j] ^= data[i + j];
            }
            if (mode != 0) {
                block = crypt(single, true, block, bs);
            }
        }
        if (mode == 0) {
            block = crypt(k, true, block, bs);
        } else if (mode == 2) {
            block = crypt(new Key(Arrays.copyOfRange(k.value, 8, 16), ALG_DES), false, block, bs);
            block = crypt(single, true, block, bs);
        }
        System.arraycopy(block, 0, out, 0, Math.min(bs, out.length));
        return 0;
    }

    public int PedGetRandom(int len, PosByteArray out) {
        out.buffer = new byte[len];
        new SecureRandom().nextBytes(out.buffer);
        out.len = len;
        return 0;
    }

    /** Keeps the position of the keys of the virtual keyboard: 12 or 13 keys of 8 bytes. */
    public synchronized int PedSetKeyLayout(byte[] layout, int mode) {
        if (layout == null || (layout.length != 96 && layout.length != 104)) {
            return ERR_PARAM;
        }
        keyLayout = layout.clone();
        return 0;
    }

    /**
     * Starts PIN entry. mode 1: PIN block under the TPK at keyIdx; mode 2: DUKPT group keyIdx (the
     * block is followed by the KSN used). pan holds the 16 ASCII digits of the PAN field.
     */
    public synchronized int PedGetPinBlock(final int mode, int keyIdx, int fmt, int timeoutMs, byte[] pan,
                                           String lenList) {
        if (fmt != 0 || pan == null || pan.length < 16 || (mode != 1 && mode != 2)) {
            return ERR_PARAM;
        }
        final Key k = mode == 1 ? keys.get(name(3, keyIdx)) : null;
        final byte[][] group = mode == 2 ? dukpt.get(keyIdx) : null;
        if (k == null && group == null) {
            return ERR_NO_KEY;
        }
        final byte[] panField = hex(new String(pan, 0, 16));
        startEntry(timeoutMs, lenList, System.getProperty(PIN_PROPERTY), new PinResult() {
            public void done(String pin) {
                byte[] block = pinField(pin);
                for (int i = 0; i < 8; i++) {
                    block[i] ^= panField[i];
                }
                byte[] out;
                if (mode == 1) {
                    byte[] enc = crypt(k, true, Arrays.copyOf(block, blockSize(k)), blockSize(k));
                    out = new byte[enc.length + 1];
                    System.arraycopy(enc, 0, out, 1, enc.length);
                } else {
                    byte[] ksn = nextKsn(group);
                    byte[] pinKey = dukptKey(group[0], ksn);
                    for (int i : new int[]{7, 15}) {
                        pinKey[i] ^= (byte) 0xFF;
                    }
                    byte[] enc = crypt(new Key(pinKey, ALG_DES), true, block, 8);
                    out = new byte[1 + 8 + ksn.length];
                    System.arraycopy(enc, 0, out, 1, 8);
                    System.arraycopy(ksn, 0, out, 9, ksn.length);
                }
                out[0] = (byte) (mode == 1 ? out.length - 1 : 8);
                for (EventListener l : listeners) {
                    l.onPedPinBlockRet(PosSecurityManager.this, 0, out);
                }
            }
        });
        return 0;
    }

    /** Offline PIN: the plain PIN is verified by the card; data holds the card's status word at 1-2. */
    public synchronized int PedVerifyPlainPin(int slot, int mode, int timeoutMs, String lenList) {
        startEntry(timeoutMs, lenList, System.getProperty(PIN_PROPERTY), new PinResult() {
            public void done(String pin) {
                String cardPin = System.getProperty(ICC_PIN_PROPERTY);
                int sw = cardPin == null ? 0x6985 : cardPin.equals(pin) ? 0x9000 : 0x63C2;
                byte[] data = {0, (byte) (sw >> 8), (byte) sw};
                for (EventListener l : listeners) {
                    l.onPedVerifyPin(PosSecurityManager.this, 0, data);
                }
            }
        });
        return 0;
    }

    /** Cancels a PIN entry that is still going on. */
    public synchronized int PedCancelPinBlock() {
        if (handler != null && handler.hasMessages(0, pinToken)) {
            handler.removeCallbacksAndMessages(pinToken);
            post(new Runnable() {
                public void run() {
                    for (EventListener l : listeners) {
                        l.onError(PosSecurityManager.this, EVENT_PIN, ERR_CANCEL);
                    }
                }
            });
        }
        return 0;
    }

    /** Loads a DUKPT initial key (plain when srcIdx is 0, else under the TLK srcIdx) and its KSN. */
    public synchronized int PedWriteTIK(int group, int srcIdx, int len, byte[] tik, byte[] ksn, PedKcvInfo kcvInfo) {
        if (len != 16 || tik == null || tik.length < 16 || ksn == null || ksn.length != 10) {
            return ERR_KEY_LEN;
        }
        byte[] ipek = Arrays.copyOf(tik, 16);
        if (srcIdx != 0) {
            Key tlk = keys.get(name(1, srcIdx));
            if (tlk == null) {
                return ERR_NO_KEY;
            }
            ipek = crypt(tlk, false, ipek, 16);
        }
        if (!checkKcv(new Key(ipek, ALG_DES), kcvInfo)) {
            return ERR_KCV;
        }
        dukpt.put(group, new byte[][]{ipek, ksn.clone()});
        return 0;
    }

    // GM chip: SM2 keys are 64-byte public points (x||y, an 04 prefix allowed) and 32-byte private keys.

    public int GmTransmitData(byte[] in, PosByteArray out) {
        return ERR_NOT_SUPPORTED;
    }

    public int GmSM2Encrypt(byte[] pubKey, byte[] in, PosByteArray out) {
        return sm2Crypt(true, publicKey(pubKey), in, out);
    }

    public int GmSM2Decrypt(byte[] priKey, byte[] in, PosByteArray out) {
        return sm2Crypt(false, new ECPrivateKeyParameters(new BigInteger(1, priKey), SM2), in, out);
    }

    /** Signs in with the default user id; out = r || s. */
    public int GmSM2Sign(byte[] priKey, byte[] in, PosByteArray out) {
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithRandom(
                    new ECPrivateKeyParameters(new BigInteger(1, priKey), SM2), new SecureRandom()));
            signer.update(in, 0, in.length);
            set(out, signer.generateSignature());
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Verify(byte[] pubKey, byte[] msg, byte[] signature) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, publicKey(pubKey));
        signer.update(msg, 0, msg.length);
        return signer.verifySignature(signature) ? 0 : ERR_PARAM;
    }

    /** SM3(Z || in), Z being the hash of the user id and public key of GB/T 32918. */
    public int GmSM2Digest(byte[] pubKey, byte[] id, byte[] in, PosByteArray out) {
        ECPublicKeyParameters pub = publicKey(pubKey);
        SM3Digest z = new SM3Digest();
        int bits = id.length * 8;
        z.update((byte) (bits >> 8));
        z.update((byte) bits);
        z.update(id, 0, id.length);
        for (BigInteger v : new BigInteger[]{SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
                pub.getQ().getAffineXCoord().toBigInteger(), pub.getQ().getAffineYCoord().toBigInteger()}) {
            byte[] b = unsigned32(v);
            z.update(b, 0, 32);
        }
        byte[] zv = new byte[32];
        z.doFinal(zv, 0);
        SM3Digest e = new SM3Digest();
        e.update(zv, 0, 32);
        e.update(in, 0, in.length);
        byte[] ev = new byte[32];
        e.doFinal(ev, 0);
        set(out, ev);
        return 0;
    }

    public int GmSM3Digest(byte[] in, PosByteArray out) {
        SM3Digest d = new SM3Digest();
        d.update(in, 0, in.length);
        byte[] h = new byte[32];
        d.doFinal(h, 0);
        set(out, h);
        return 0;
    }

    // Key entries: named records kept by the PED.

    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        entries.put(name, data.clone());
        return 0;
    }

    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] data = entries.get(name);
        if (data == null) {
            return ERR_NO_ENTRY;
        }
        set(out, data.clone());
        return 0;
    }

    /** Names of the entries that start with prefix. */
    public synchronized String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        for (String n : entries.keySet()) {
            if (n.startsWith(prefix)) {
                names.add(n);
            }
        }
        return names.toArray(new String[0]);
    }

    public synchronized int PedDeleteKeyEntry(String name) {
        return entries.remove(name) != null ? 0 : ERR_NO_ENTRY;
    }

    // ---------------------------------------------------------------------------------------

    private interface PinResult {
        void done(String pin);
    }

    /** Shows the keyboard, types the digits of pin one by one, then ends the entry. */
    private void startEntry(int timeoutMs, String lenList, final String pin, final PinResult result) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(pinToken);
        }
        final byte[] shown = "123456789\u001b0\r".getBytes();
        final int timeout = timeoutMs / 1000;
        post(new Runnable() {
            public void run() {
                for (EventListener l : listeners) {
                    l.onKeyboardShow(PosSecurityManager.this, shown.clone(), timeout);
                }
            }
        });
        if (pin == null) {
            postError(ERR_TIMEOUT);
            return;
        }
        if (pin.equals("cancel")) {
            postError(ERR_CANCEL);
            return;
        }
        for (int i = 1; i <= pin.length(); i++) {
            final int count = i;
            post(new Runnable() {
                public void run() {
                    for (EventListener l : listeners) {
                        l.onKeyboardInput(PosSecurityManager.this, count);
                    }
                }
            });
        }
        if (!Arrays.asList(lenList.split(",")).contains(String.valueOf(pin.length()))) {
            postError(ERR_PIN_LEN);
        } else if (pin.isEmpty()) {
            postError(ERR_NO_PIN);
        } else {
            post(new Runnable() {
                public void run() {
                    result.done(pin);
                }
            });
        }
    }

    private void postError(final int code) {
        post(new Runnable() {
            public void run() {
                for (EventListener l : listeners) {
                    l.onError(PosSecurityManager.this, EVENT_PIN, code);
                }
            }
        });
    }

    private void post(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postAtTime(r, pinToken, android.os.SystemClock.uptimeMillis());
    }

    private static String name(int type, int idx) {
        return type + ":" + idx;
    }

    private static int blockSize(Key k) {
        return k.alg == ALG_SM4 ? 16 : 8;
    }

    private static boolean checkKcv(Key k, PedKcvInfo kcvInfo) {
        if (kcvInfo == null || kcvInfo.checkMode == 0) {
            return true;
        }
        byte[] kcv = crypt(k, true, new byte[blockSize(k)], blockSize(k));
        int n = kcvInfo.checkBuf[0];
        return n > 0 && n <= kcv.length && Arrays.equals(Arrays.copyOfRange(kcvInfo.checkBuf, 1, 1 + n),
                Arrays.copyOf(kcv, n));
    }

    /** ECB over len bytes of in (a whole number of blocks). */
    private static byte[] crypt(Key k, boolean encrypt, byte[] in, int len) {
        try {
            if (k.alg == ALG_SM4) {
                SM4Engine engine = new SM4Engine();
                engine.init(encrypt, new KeyParameter(k.value));
                byte[] out = new byte[len];
                for (int i = 0; i < len; i += 16) {
                    engine.processBlock(in, i, out, i);
                }
                return out;
            }
            Cipher c;
            if (k.value.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k.value, "DES"));
            } else {
                byte[] k24 = Arrays.copyOf(k.value, 24);
                System.arraycopy(k.value, k.value.length == 24 ? 16 : 0, k24, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            }
            return c.doFinal(in, 0, len);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ISO 9564 format 0 PIN field. */
    private static byte[] pinField(String pin) {
        StringBuilder sb = new StringBuilder(String.format("0%X", pin.length())).append(pin);
        while (sb.length() < 16) {
            sb.append('F');
        }
        return hex(sb.toString());
    }

    /** Steps the transaction counter (the low 21 bits) of the group's KSN. */
    private static byte[] nextKsn(byte[][] group) {
        byte[] ksn = group[1];
        for (int i = ksn.length - 1; i >= 0 && ++ksn[i] == 0; i--) {
        }
        return ksn.clone();
    }

    /** The DUKPT (ANSI X9.24) transaction key for ksn from the initial key. */
    private static byte[] dukptKey(byte[] ipek, byte[] ksn) {
        long reg = new BigInteger(1, Arrays.copyOfRange(ksn, 2, 10)).longValue();
        long counter = reg & 0x1FFFFF;
        reg &= ~0x1FFFFFL;
        byte[] key = ipek.clone();
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg |= bit;
                byte[] r = new byte[8];
                for (int i = 0; i < 8; i++) {
                    r[i] = (byte) (reg >>> (56 - 8 * i));
                }
                byte[] right = halfKey(key, r);
                byte[] variant = key.clone();
                for (int i : new int[]{0, 1, 2, 3, 8, 9, 10, 11}) {
                    variant[i] ^= (byte) 0xC0;
                }
                byte[] left = halfKey(variant, r);
                System.arraycopy(left, 0, key, 0, 8);
                System.arraycopy(right, 0, key, 8, 8);
            }
        }
        return key;
    }

    private static byte[] halfKey(byte[] key, byte[] reg) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (reg[i] ^ key[8 + i]);
        }
        b = crypt(new Key(Arrays.copyOf(key, 8), ALG_DES), true, b, 8);
        for (int i = 0; i < 8; i++) {
            b[i] ^= key[8 + i];
        }
        return b;
    }

    private static final ECDomainParameters SM2;

    static {
        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        SM2 = new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
    }

    private static ECPublicKeyParameters publicKey(byte[] key) {
        byte[] point = key;
        if (key.length == 64) {
            point = new byte[65];
            point[0] = 4;
            System.arraycopy(key, 0, point, 1, 64);
        }
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2);
    }

    private static int sm2Crypt(boolean encrypt, org.bouncycastle.crypto.params.AsymmetricKeyParameter key,
                                byte[] in, PosByteArray out) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(encrypt, encrypt ? new ParametersWithRandom(key, new SecureRandom()) : key);
            set(out, engine.processBlock(in, 0, in.length));
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    private static byte[] unsigned32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    private static void set(PosByteArray out, byte[] data) {
        out.buffer = data;
        out.len = data.length;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
