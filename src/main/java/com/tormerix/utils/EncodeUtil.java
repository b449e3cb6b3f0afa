package com.tormerix.utils;

public class EncodeUtil {

    /** 十进制数转为nBytes字节的压缩BCD码，如bcd(123, 2) = {0x01, 0x23} */
    public static byte[] bcd(int value, int nBytes) {
        return BCDHelper.stringToBcd(String.format("%0" + nBytes * 2 + "d", value), nBytes * 2);
    }

    /** 字节转为十六进制文本，每字节两个字符；null返回空串 */
    public static String hex(byte[] bytes) {
        return BCDHelper.bcdToString(bytes, 0, bytes == null ? 0 : bytes.length);
    }

    /** 字节转为'0'/'1'位串，每字节8个字符 */
    public static String binary(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toBinaryString((b & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /** '0'/'1'位串转为字节，每8个字符一字节 */
    public static byte[] binary(String bits) {
        byte[] result = new byte[bits.length() / 8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return result;
    }

    /** 左边补count个fill */
    public static String addBlankLeft(String src, int count, String fill) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(fill);
        }
        return sb.append(src).toString();
    }

    /** 右边补count个fill */
    public static String addBlankRight(String src, int count, String fill) {
        StringBuilder sb = new StringBuilder(src);
        for (int i = 0; i < count; i++) {
            sb.append(fill);
        }
        return sb.toString();
    }
}
