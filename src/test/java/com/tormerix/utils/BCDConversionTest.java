/*
 * Tests for the hex and BCD helpers in BCDHelper, BCDASCII and AppUtil. They cover hex text to
 * packed bytes and back, ASCII digit packing with the pad nibble on either side, and TLV encoding
 * with one-byte and long-form lengths.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BCDConversionTest {
    /**
     * Builds a byte array from int literals, so values above 0x7F such as 0xAB need no cast each
     * time.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    @Test
    public void hexTextAndBytesRoundTrip() {
        byte[] key = b(0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF);
        assertArrayEquals(key, BCDHelper.stringToBcd("0123456789abcdef", 16));
        assertEquals("0123456789ABCDEF", BCDHelper.bcdToString(key, 0, 8));
        assertEquals("4567", BCDHelper.bcdToString(key, 2, 2));
        assertEquals("0123456789ABCDEF", BCDASCII.bytesToHexString(key, 8));
        assertEquals("01 23 45", BCDHelper.hex2DebugHexString(key, 3));
        // odd digit counts are right-aligned
        assertArrayEquals(b(0x01, 0x23), BCDHelper.stringToBcd("123", 3));
        // From offset 2 the key holds 0x45 0x67, which matches; from offset 0 it holds 0x01 0x23,
        // which does not.
        assertTrue(BCDHelper.memcmp(key, 2, b(0x45, 0x67), 0, 2));
        assertFalse(BCDHelper.memcmp(key, 0, b(0x45, 0x67), 0, 2));
    }

    @Test
    public void asciiDigitsPackWithPadSideAndTrackSeparator() {
        // With true, the odd count of 5 digits gets a leading 0 nibble (01 23 45); with false, the
        // last byte is padded with a trailing 0 (12 34 50).
        assertArrayEquals(b(0x01, 0x23, 0x45), BCDASCII.fromASCIIToBCD("12345", 0, 5, true));
        assertArrayEquals(b(0x12, 0x34, 0x50), BCDASCII.fromASCIIToBCD("12345".getBytes(), 0, 5, false));
        // Starting at index 1 skips the x. The 8 characters 6222=251 pack with = becoming the
        // nibble D, giving 62 22 D2 51.
        assertArrayEquals(b(0x62, 0x22, 0xD2, 0x51), BCDASCII.fromASCIIToBCD("x6222=251", 1, 8, true));
        byte[] out = new byte[4];
        // Packs 4 characters into 2 bytes written from index 1 of out and returns 2, leaving bytes
        // 0 and 3 at zero. The letters A and B keep their hex nibble.
        assertEquals(2, BCDASCII.fromASCIIToBCD("A0B1".getBytes(), 0, 4, out, 1, false));
        assertArrayEquals(b(0x00, 0xA0, 0xB1, 0x00), out);
    }

    @Test
    public void tlvAppendWritesTagLengthValue() {
        byte[] out = new byte[300];
        // Tag 0x0017 is written as two bytes, then the length 02, then the 2 value bytes taken
        // from index 1 (BB CC). That makes 5 bytes, so the next offset is 5.
        int off = AppUtil.TLVAppend((short) 0x0017, b(0xAA, 0xBB, 0xCC), 1, out, 0, 2);
        assertEquals(5, off);
        assertArrayEquals(b(0x00, 0x17, 0x02, 0xBB, 0xCC), java.util.Arrays.copyOf(out, 5));
        // A 200-byte value needs the long length form 81 C8 (0xC8 is 200). So 2 tag bytes, 2
        // length bytes and 200 data bytes move the offset from 5 to 209.
        off = AppUtil.TLVAppend((short) 0x0010, new byte[200], 0, out, off, 200);
        assertEquals(5 + 4 + 200, off);
        assertArrayEquals(b(0x00, 0x10, 0x81, 0xC8), java.util.Arrays.copyOfRange(out, 5, 9));
    }
}
