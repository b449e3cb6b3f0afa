/*
 * Sets ISO 8583 fields on Iso8583Manager by number or by name (tpdu, msgid), packs them, compares
 * the bytes with hand-built hex and unpacks them with a second manager to read the values back.
 * Field formats come from the loaded XML configuration. The default one writes decimal BCD length
 * prefixes. Load8583XMLconfigByTag switches to one with binary prefixes, and restore8583XMLconfig
 * goes back and drops the values set. Field 60 packs a sub-bitmap of its children, and its child 3
 * packs one of grandchildren. Deleted or unset fields are left out of the bitmap.
 */
package com.tormerix.packet8583.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tormerix.packet8583.exception.Packet8583Exception;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Iso8583ManagerTest {

    /**
     * Turns a hex string into bytes two digits at a time; an odd trailing digit is ignored.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    private static Iso8583Manager manager() {
        return new Iso8583Manager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void packsAndUnpacksMessage() throws Exception {
        Iso8583Manager m = manager();
        m.setBit("tpdu", "6000030000");
        m.setBit("msgid", "0200");
        m.setBit(2, "6225881234567890123");
        m.setBit(3, "000000");
        m.setBit(4, "100");
        m.setBit(35, "6225881234567890123D2512101");
        m.setBit(41, "12345678");
        m.setBinaryBit(55, bytes("9F26"));
        m.setChildBit(60, 1, "22");
        m.setGrandChildBit(60, 3, 2, "ab");
        m.setBinaryBit(64, bytes("1122334455667788"));

        byte[] packed = m.pack();
        // Field 4's value 100 is zero-filled to 12 BCD digits in 6 bytes, and field 41 goes out as
        // ASCII. Field 35's 27 characters gain a 0 on the right to fill 14 bytes, and unpacking
        // returns that padded form.
        byte[] expected = bytes("6000030000" + "0200"
                + "7000000020800211"                      // bitmap: 2,3,4 / 35 / 41 / 55 / 60,64
                + "19" + "06225881234567890123"            // 2: 19 digits, padded on the left
                + "000000" + "000000000100"                // 3, 4
                + "14" + "6225881234567890123D25121010"    // 35: 14 bytes, padded on the right
                + "3132333435363738"                       // 41
                + "0002" + "9F26"                          // 55
                + "A0" + "22" + "40" + "02" + "6162"       // 60: sub-bitmap 1,3; 60.3: sub-bitmap 2
                + "1122334455667788");                     // 64
        assertEquals(Arrays.toString(expected), Arrays.toString(packed));

        Iso8583Manager r = manager();
        r.unpack(packed);
        assertEquals("0200", r.getBit("msgid"));
        assertEquals("6225881234567890123", r.getBit(2));
        assertEquals("000000000100", r.getBit(4));
        assertEquals("6225881234567890123D25121010", r.getBit(35));
        assertEquals("12345678", r.getBit(41));
        assertNull(r.getBit(42));
        assertArrayEquals(bytes("9F26"), r.getBitBytes(55));
        assertEquals("22", r.getChildBit(60, 1));
        // A child that was not set reads null rather than throwing.
        assertNull(r.getChildBit(60, 2));
        assertEquals("ab", r.getGrandChildBit(60, 3, 2));
        assertArrayEquals(bytes("1122334455667788"), r.getBitBytes(64));

        // MAC data: the header parts named, then the bitmap's fields without 64
        assertArrayEquals(Arrays.copyOfRange(packed, 5, packed.length - 8), m.getMacData("msgid,bitmap", "64"));
    }

    @Test
    public void lengthPrefixesBcdAndHex() throws Exception {
        Iso8583Manager m = manager();
        m.setBit("tpdu", "6000030000");
        m.setBit("msgid", "0200");
        m.setBit(48, "12345");
        m.setBit(62, "1011001110");
        m.setBit(63, "abc");
        byte[] packed = m.pack();
        assertEquals(Arrays.toString(bytes("6000030000" + "0200" + "0000000000010006"
                + "0005" + "012345"                        // 48: digits counted, padded on the left
                + "02" + "02CE"                            // 62: 10 bits padded to 2 bytes
                + "0003" + "616263")), Arrays.toString(packed));
        Iso8583Manager r = manager();
        r.unpack(packed);
        assertEquals("12345", r.getBit(48));
        // Field 62's 10 bits are zero-padded on the left to 16 bits, 02CE, and unpack returns all
        // 16.
        assertEquals("0000001011001110", r.getBit(62));
        assertEquals("abc", r.getBit(63));

        // binary prefixes: 19 digits, 200, 130 and 300 bytes
        m.Load8583XMLconfigByTag("ISO8583ConfigHex");
        m.setBit("tpdu", "6000030000");
        m.setBit("msgid", "0200");
        m.setBit(2, "6225881234567890123");
        m.setBinaryBit(55, bytes("55".repeat(200)));
        m.setBinaryBit(62, bytes("62".repeat(130)));
        m.setBit(63, "a".repeat(300));
        packed = m.pack();
        assertEquals(Arrays.toString(bytes("6000030000" + "0200" + "4000000000000206"
                + "13" + "06225881234567890123" + "00C8" + "55".repeat(200)
                + "82" + "62".repeat(130) + "012C" + "61".repeat(300))),
                Arrays.toString(packed));
        // The reading manager loads the same configuration before unpacking.
        r.Load8583XMLconfigByTag("ISO8583ConfigHex");
        r.unpack(packed);
        assertEquals("6225881234567890123", r.getBit(2));
        assertArrayEquals(bytes("55".repeat(200)), r.getBitBytes(55));
        assertArrayEquals(bytes("62".repeat(130)), r.getBitBytes(62));
        assertEquals("a".repeat(300), r.getBit(63));

        // Restoring the default configuration also clears the values set, as the null field 2
        // shows, and new fields can be set afterwards.
        m.restore8583XMLconfig();
        assertNull(m.getBit(2));
        m.setBit(41, "12345678");
    }

    @Test
    public void bitmapsFollowTheFieldsSet() throws Exception {
        Iso8583Manager m = manager();
        m.setBit("tpdu", "6000030000");
        m.setBit("msgid", "0800");
        m.setBit(3, "990000");
        m.setBit(41, "12345678");
        m.setChildBit(60, 2, "000001");
        // The child set and then deleted leaves 60 with no children, so its bit stays clear and
        // only fields 3 and 41 appear.
        m.deleteChildBit(60, 2);        // no child left set: 60 leaves the bitmap
        byte[] both = m.pack();
        assertEquals(Arrays.toString(bytes("6000030000" + "0800" + "2000000000800000" + "990000" + "3132333435363738")),
                Arrays.toString(both));
        m.deleteBit(41);
        byte[] one = m.pack();
        // Deleting 41 clears its bitmap bit and drops its eight bytes.
        assertEquals(Arrays.toString(bytes("6000030000" + "0800" + "2000000000000000" + "990000")), Arrays.toString(one));

        Iso8583Manager r = manager();
        r.unpack(both);
        // Unpacking into a manager that already holds a message replaces it, so 41 and 60.2 read
        // null after the shorter message.
        r.unpack(one);                  // nothing of the earlier message stays
        assertEquals("990000", r.getBit(3));
        assertNull(r.getBit(41));
        assertNull(r.getChildBit(60, 2));
    }

    @Test
    public void missingFieldsAndBadValuesThrow() throws Exception {
        Iso8583Manager m = manager();
        try {
            // Field 41 has no children and field 60's child 1 has no grandchildren, so these
            // lookups throw Packet8583Exception with these messages instead of returning null.
            m.getChildBit(41, 1);
            fail();
        } catch (Packet8583Exception e) {
            assertEquals("do not have child!", e.getMessage());
        }
        try {
            m.getGrandChildBit(60, 1, 1);
            fail();
        } catch (Packet8583Exception e) {
            assertEquals("do not have grandchild!", e.getMessage());
        }
        try {
            // A value that does not fit the field's format or type throws IllegalArgumentException
            // on setBit, before any packing.
            m.setBit(3, "1234567");     // 3 bytes hold 6 digits
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            m.setBit(60, "1");          // a BITMAPCHILD holds only its children
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The bitmap sets only field 64, but just four of its eight bytes follow, so unpack
            // reads past the end of the array.
            m.unpack(bytes("6000030000" + "0800" + "0000000000000001" + "11223344"));   // 64 cut short
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    /** A fixed CHAR field holds its length in GBK bytes; an unpacked track field packs back as it came. */
    @Test
    public void gbkCharAndTrackLengthsHold() throws Exception {
        Iso8583Manager m = manager();
        m.setBit("tpdu", "6000030000");
        m.setBit("msgid", "0200");
        m.setBit(35, "6225881234567890123D25121010123456789");   // 37 digits
        // Field 42 is fixed at 15 bytes. Two characters of two GBK bytes each plus 13 letters make
        // 17 bytes, and the stored value keeps the first 15.
        m.setBit(42, "\u5546\u6237ABCDEFGHIJKLM");                 // 17 GBK bytes, cut to 15
        assertArrayEquals("\u5546\u6237ABCDEFGHIJK".getBytes("GBK"), m.getBitBytes(42));
        byte[] packed = m.pack();
        Iso8583Manager r = manager();
        r.unpack(packed);
        // The 37-digit track field survives pack, unpack and pack again byte for byte, along with
        // the cut field 42.
        assertArrayEquals(packed, r.pack());
    }
}
