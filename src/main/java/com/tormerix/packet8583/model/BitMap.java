/*
 * Holds a bitmap in one of two ways: sized in bits for building with addBits, or wrapped around
 * received bytes for reading with getBit. Field number n corresponds to getBit(n - 1).
 */
package com.tormerix.packet8583.model;

import java.util.List;

/**
 * DESCRIPTION:8583位图，第1位为首字节最高位
 */
public class BitMap {

    private int size;
    private byte[] bits;

    /** @param size 位图的位数 */
    public BitMap(int size) {
        this.size = size;
    }

    public BitMap(byte[] bits) {
        this.bits = bits;
        this.size = bits.length * 8;
    }

    /**
     * @param fieldNumbers 从1开始的域号
     * @return 位图，至少size位，域号更大时随之加长
     */
    public byte[] addBits(List<Integer> fieldNumbers) {
        int n = size;
        for (int i : fieldNumbers) {
            n = Math.max(n, i);
        }
        // For example, size 64 with fields 2 and 65 gives n 65 and 9 bytes. Field 2 sets 0x40 in
        // byte 0, and field 65 sets 0x80 in byte 8. Field numbers must be at least 1, or the index
        // goes negative.
        bits = new byte[(n + 7) / 8];
        for (int i : fieldNumbers) {
            bits[(i - 1) / 8] |= 0x80 >>> ((i - 1) % 8);
        }
        return bits;
    }

    /**
     * @param index 从0开始的位序
     * @return 该位置位返回1，否则（含越界）返回0
     */
    public int getBit(int index) {
        // size is not updated when addBits grows the array, so reads stop at the size given to the
        // constructor.
        if (index < 0 || index >= size) {
            return 0;
        }
        // For example, index 1 reads bit 6 of byte 0, which is the 0x40 set for field 2.
        return (bits[index / 8] >> (7 - index % 8)) & 1;
    }
}
