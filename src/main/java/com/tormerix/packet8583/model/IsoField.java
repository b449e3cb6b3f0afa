/*
 * Models one ISO 8583-style data element and, when it has children, a nested sub-message,
 * converting between a text value and its wire bytes in both directions. setValue runs format to
 * pad, truncate and size the text from type, length and align, then encodes it into byteValue;
 * setByteValue goes the other way and decodes bytes into value. packChild writes a bitmap of the
 * checked numeric-id children, then each one's length prefix and bytes, recursing into BITMAPCHILD
 * children; unpackChild reads that layout back and hands each slice to setByteValue. The checked
 * flag, set by both setters and reset by clear, decides which children get packed.
 */
package com.tormerix.packet8583.model;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** field with id */
public class IsoField implements Serializable {
    /**
     * Key strings that equal the names of the type, id, length, align, lengthType and fill fields
     * declared below.
     */
    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String LENGTH = "length";
    public static final String ALIGN = "align";
    public static final String LENGTHTYPE = "lengthType";
    public static final String FILL = "fill";

    private String id;
    private String type;
    /**
     * Size of the value, whose unit depends on the type: bytes for CHAR, NUMERIC, BINARY, LLVAR,
     * LLLVAR and the binary kinds, digits for the *_NUMERIC and TRACK kinds, and the bitmap byte
     * count when unpackChild reads a child bitmap. format and unpackChild overwrite it for the
     * variable kinds, and clear zeroes it for variable children.
     */
    private int length = 0;
    /**
     * the align way
     * 
     */
    private String align = "";
    /**
     * the lengthType hex or bcd default is bcd
     * 
     */
    private String lengthType = "bcd";
    /**
     * the fill with which char default '0'
     * 
     */
    private String fill = "0";
    /**
     * value of the field
     */
    private String value;
     /**
     * the byte array value of the field
     */
    private byte[] byteValue;
   
    /**
     * Parsed lazily from the type string by getIsoType or format and then cached, so calling
     * setType after the first use does not change it.
     */
    private IsoType isoType;
    /**
     * the before package child
     */
    private IsoPackageChild child;
    /**
     * the logic judge variable
     */
    private boolean hasChild = false;
    /**
     * the logic judge variable
     */
    private boolean checked = false;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IsoType getIsoType() {
        // An unknown or null type makes IsoType.valueOf throw, and that exception surfaces from
        // every setter, pack, unpack and clear call that switches on the type.
        if (isoType == null){
            isoType = IsoType.valueOf(type);
        }
        return isoType;
    }
    public String getValue() {
        return value;
    }
    
    /**
     * With children the result is true as soon as any child reports checked, and only otherwise
     * falls back to this field's own flag. packChild relies on this to leave absent elements out
     * of both the bitmap and the body.
     */
    public boolean isChecked() {
        LogUtil.si(getClass(), "Get " + id + " isChecked = " + checked + "\n");
        if (hasChild){
            for (IsoField field : child){
                // A child that holds its own children counts as present when any of its children
                // does, even though nothing in this code sets that child's own flag.
                if (field.ifHasChild()){
                    for (IsoField child_child : field.getChild()){
                        if (child_child.isChecked()){
                            return true;
                        }
                    }
                }
                if (field.isChecked()){
                    return true;
                }
            }
        }
        return checked;
    }

    public byte[] getByteValue() {
        return byteValue;
    }


    

    /**
     * Builds the sub-message: a bitmap first, then, for each checked child in list order, its
     * length prefix and its bytes. Returns null when the field has no children; IOException from
     * the stream or from a nested pack propagates to the caller.
     */
    public byte[] packChild() throws IOException{
        if (hasChild){
            ByteArrayOutputStream result = new ByteArrayOutputStream(1024);;
            // Only checked children with numeric ids set bits, and each id is used directly as the
            // bit number given to BitMap.
            List<Integer> integers = new ArrayList<Integer>(child.getCheckedSize());
            for (IsoField isoField : child) {
                if (isoField.isChecked()) {
                    if (SimpleUtil.isNumeric(isoField.getId())){
                        integers.add(Integer.valueOf(isoField.getId()));
                    }
                }
            }
            // The BitMap is created with one position per child, so the child count, not the
            // highest id, decides its size.
            byte[] bitmap = new BitMap(child.size()).addBits(integers);
            // Keeps ceil(childCount / 8) bytes of the bitmap, e.g. 10 children give 10 / 8 + 1 = 2
            // bytes and 16 children give exactly 2. unpackChild reads this field's length as the
            // bitmap size, so the two must agree.
            byte[] bitmapTemp = new byte[child.size() / 8 + (child.size() % 8 > 0 ? 1 : 0)];
            System.arraycopy(bitmap, 0, bitmapTemp, 0, bitmapTemp.length);
            result.write(bitmapTemp);
            for (IsoField field : child) {
                if (field.isChecked()) {
                    byte[] lengthByte = null;
                    // With lengthType "hex" (after trim) the count is written as raw binary, one
                    // byte for LL kinds and two big-endian bytes for LLL kinds, e.g. 300 becomes
                    // 0x01 0x2C; any other lengthType goes through EncodeUtil.bcd with one or two
                    // bytes. CHAR, NUMERIC and BINARY are fixed width and get no prefix.
                    switch (field.getIsoType()) {
                    case LLVAR:
                        lengthByte = new byte[1];
                        if (field.getLengthType().trim().equals("hex")){
                            // A single raw byte holds counts up to 255; the cast keeps only the
                            // low eight bits of anything larger.
                            lengthByte[0] = (byte) field.getLength();
                        }else{
                            lengthByte = EncodeUtil.bcd(field.getLength(), 1);
                        }
                        result.write(lengthByte);
                        break;
                    case LLLVAR:
                        lengthByte = new byte[2];
                        if (field.getLengthType().trim().equals("hex")){
                            lengthByte[0] = (byte)(field.getLength() / 256);
                            lengthByte[1] = (byte)(field.getLength() % 256);
                        }else{
                            lengthByte = EncodeUtil.bcd(field.getLength(), 2);
                        }
                        result.write(lengthByte);
                        break;
                    case LLTRACK:
                        lengthByte = new byte[1];
                        if (field.getLengthType().trim().equals("hex")){
                            // Track prefixes count packed bytes rather than digits: a 37-digit
                            // track gives (37 + 1) / 2 = 19, matching the padded BCD bytes
                            // setValue produced.
                            lengthByte[0] = (byte)((field.getLength() + 1) / 2);
                        }else{
                            lengthByte = EncodeUtil.bcd((field.getLength() + 1) / 2, 1);
                        }
                        result.write(lengthByte);
                        LogUtil.si(getClass(), "Length of the track2 setting:" + EncodeUtil.hex(lengthByte) + "\n");
                        break;
                    case LLLTRACK:
                        lengthByte = new byte[2];
                        if (field.getLengthType().trim().equals("hex")){
                            lengthByte[0] = (byte)((field.getLength() + 1) / 2 / 256);
                            lengthByte[1] = (byte)((field.getLength() + 1) / 2 % 256);
                        }else{
                            lengthByte = EncodeUtil.bcd((field.getLength() + 1) / 2, 2);
                        }
                        result.write(lengthByte);
                        LogUtil.si(getClass(), "Package length of track3 package:" + EncodeUtil.hex(lengthByte) + "\n");
                        break;
                    // A nested bitmap child writes its own bitmap and elements here, which is why
                    // its byteValue is not written again below.
                    case BITMAPCHILD:
                        try {
                            result.write(field.packChild());
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                        break;
                    case LLBINARY:
                        lengthByte = new byte[1];
                        if (field.getLengthType().trim().equals("hex")){
                            lengthByte[0] = (byte) field.getLength();
                        }else{
                            lengthByte = EncodeUtil.bcd(field.getLength(), 1);
                        }
                        result.write(lengthByte);
                        break;
                    case LLLBINARY:
                        lengthByte = new byte[2];
                        if (field.getLengthType().trim().equals("hex")){
                            lengthByte[0] = (byte)(field.getLength() / 256);
                            lengthByte[1] = (byte)(field.getLength() % 256);
                        }else{
                            lengthByte = EncodeUtil.bcd(field.getLength(), 2);
                        }
                        result.write(lengthByte);
                        break;
                    // Unlike the track kinds, numeric variable fields prefix the digit count held
                    // in length, e.g. 5 for five digits sent as three BCD bytes.
                    case LLVAR_NUMERIC:
                        lengthByte = new byte[1];
                        if (field.getLengthType().trim().equals("hex")){
                            lengthByte[0] = (byte) field.getLength();
                        }else{
                            lengthByte = EncodeUtil.bcd(field.getLength(), 1);
                        }
                        result.write(lengthByte);
                        break;
                    case LLLVAR_NUMERIC:
                        lengthByte = new byte[2];
                        if (field.getLengthType().trim().equals("hex")){
                            lengthByte[0] = (byte)(field.getLength() / 256);
                            lengthByte[1] = (byte)(field.getLength() % 256);
                        }else{
                            lengthByte = EncodeUtil.bcd(field.getLength(), 2);
                        }
                        result.write(lengthByte);
                        break;
                    default:
                        break;
                    }
                    LogUtil.si(getClass(), (field.getId() + ":" + EncodeUtil.hex(field.getByteValue())));
                    if (field.getIsoType() != IsoType.BITMAPCHILD){ // bitmapchild type package itself internal write
                        result.write(field.getByteValue());
                    }
                } else {
                    LogUtil.si(getClass(), "Not the key that needs to be packaged:" + field.getId() + "\n");
                }
            }
            return result.toByteArray();
        }
        return null;
    }

    /**
     * Parses a sub-message starting at offset start of result and returns how many bytes it
     * consumed, so a caller can advance its own cursor by that amount. With children, the first
     * length bytes are the bitmap, and each child is then read in list order only when its bit is
     * set, so the child list must follow the wire order and every child id must be numeric, since
     * Integer.valueOf throws otherwise.
     */
    public int unpackChild(byte[] result, int start) throws UnsupportedEncodingException {
        int position = 0;
        LogUtil.e(getClass(), "uppackChild >>>>");
        if (hasChild){
            LogUtil.e(getClass(), "uppackChild >>>>haschild");
            byte[] bmpByte = new byte[length];
            System.arraycopy(result, start, bmpByte, 0, length);
            LogUtil.e(getClass(), "uppackChild >>>>bitmap  "+ BCDHelper.bcdToString(bmpByte, 0, bmpByte.length));
            BitMap bmpMap = new BitMap(bmpByte);
            position += length;
            LogUtil.e(getClass(), "uppackChild >>>>position " + position);
            for (IsoField field : child) {
                int index = Integer.valueOf(field.getId());
                byte[] subByte = null;
                int subLen = 0;
                int llvarLen = 0;
                LogUtil.e(getClass(), "uppackChild >>>>index " + index);
                // Ids are 1-based bit numbers, so id 1 tests bit 0.
                if (bmpMap.getBit(index - 1) == 1) {
                    
                    LogUtil.e(getClass(), "uppackChild >>>>hasbit");
                    switch (field.getIsoType()) {
                    case LLVAR:
                        llvarLen = result[start + position]; // length
                        LogUtil.si(getClass(), "llvarLen:" + llvarLen);
                        if (field.getLengthType().trim().equals("hex")){
                            llvarLen = result[start + position] & 0xFF;
                        }else{
                            // BCD lengths are decoded by parsing the byte's hex text as decimal,
                            // so 0x37 reads as 37; a nibble above 9 makes Integer.valueOf throw
                            // NumberFormatException.
                            llvarLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position] }));
                        }
                        LogUtil.si(getClass(), "field.setLength():" + llvarLen);
                        // The parsed length is stored before setByteValue runs because the numeric
                        // kinds compare it with the decoded digit count to strip a pad digit.
                        field.setLength(llvarLen); // unpack length store
                        subByte = new byte[llvarLen];
                        System.arraycopy(result, start + position + 1, subByte, 0, llvarLen);
                        position += llvarLen + 1; // move to next
                        break;
                    case LLBINARY:
                        llvarLen = result[start + position]; // length
                        LogUtil.si(getClass(), "llvarLen:" + llvarLen);
                        if (field.getLengthType().trim().equals("hex")){
                            llvarLen = result[start + position] & 0xFF;
                        }else{
                            llvarLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position] }));
                        }
                        LogUtil.si(getClass(), "field.setLength():" + llvarLen);
                        field.setLength(llvarLen); // unpack length store
                        subByte = new byte[llvarLen];
                        System.arraycopy(result, start + position + 1, subByte, 0, llvarLen);
                        position += llvarLen + 1; // move to next
                        break;
                    case LLVAR_NUMERIC:
                        if (field.getLengthType().trim().equals("hex")){
                            llvarLen = result[start + position] & 0xFF;
                        }else{
                            llvarLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position] }));
                        }
                        // The prefix counts digits, so the body is half of it rounded up: 5 digits
                        // occupy 5 / 2 + 5 % 2 = 3 bytes, and the cursor moves past the one prefix
                        // byte plus those 3.
                        subLen = llvarLen / 2 + llvarLen % 2;
                        field.setLength(llvarLen); // unpack length store
                        subByte = new byte[subLen];
                        System.arraycopy(result, start + position + 1, subByte, 0, subLen);
                        position += subLen + 1;
                        break;
                    case LLLVAR:
                        if (field.getLengthType().trim().equals("hex")){
                            // Two-byte hex lengths are big-endian, e.g. 0x01 0x2C gives 256 * 1 +
                            // 44 = 300.
                            llvarLen = 256 * (result[start + position] & 0xFF) + (result[start + position + 1] & 0xFF);
                        }else{
                            // The two BCD bytes are read as one decimal number, e.g. 0x01 0x23
                            // gives 123.
                            llvarLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position], result[start + position + 1] }));
                        }
                        field.setLength(llvarLen); // unpack length store
                        subByte = new byte[llvarLen];
                        System.arraycopy(result, start + position + 2, subByte, 0, llvarLen);
                        position += llvarLen + 2;
                        break;
                    case LLLBINARY:
                        if (field.getLengthType().trim().equals("hex")){
                            llvarLen = 256 * (result[start + position] & 0xFF) + (result[start + position + 1] & 0xFF);
                        }else{
                            llvarLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position], result[start + position + 1] }));
                        }
                        field.setLength(llvarLen); // unpack length store
                        subByte = new byte[llvarLen];
                        System.arraycopy(result, start + position + 2, subByte, 0, llvarLen);
                        position += llvarLen + 2;
                        break;
                    case LLLVAR_NUMERIC:
                        if (field.getLengthType().trim().equals("hex")){
                            llvarLen = 256 * (result[start + position] & 0xFF) + (result[start + position + 1] & 0xFF);
                        }else{
                            llvarLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position], result[start + position + 1] }));
                        }
                        subLen = llvarLen / 2 + llvarLen % 2;
                        field.setLength(llvarLen); // unpack length store
                        subByte = new byte[subLen];
                        System.arraycopy(result, start + position + 2, subByte, 0, subLen);
                        position += subLen + 2;
                        break;
                    // Track prefixes count bytes and the stored length is twice that, so an
                    // odd-length track comes back as an even digit count that includes its pad
                    // digit.
                    case LLTRACK:
                        if (field.getLengthType().trim().equals("hex")){
                            subLen = result[start + position] & 0xFF;
                        }else{
                            subLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position] }));
                        }
                        field.setLength(subLen * 2); // unpack length store, in digits as format keeps it
                        subByte = new byte[subLen];
                        System.arraycopy(result, start + position + 1, subByte, 0, subLen);
                        position += subLen + 1;
                        break;
                    case LLLTRACK:

                        if (field.getLengthType().trim().equals("hex")){
                            subLen = 256 * (result[start + position] & 0xFF) + (result[start + position + 1] & 0xFF);
                        }else{
                            subLen = Integer.valueOf(EncodeUtil.hex(new byte[] { result[start + position], result[start + position + 1] }));
                        }
                        field.setLength(subLen * 2); // unpack length store, in digits as format keeps it
                        subByte = new byte[subLen];
                        System.arraycopy(result, start + position + 2, subByte, 0, subLen);
                        position += subLen + 2;
                        break;
                    // Fixed kinds read exactly getLength() bytes with no prefix; for NUMERIC that
                    // length is already in bytes, matching format, which pads to length * 2
                    // digits.
                    case CHAR:
                    case NUMERIC:
                    	subLen = field.getLength();
                    	subByte = new byte[field.getLength()];
                    	LogUtil.si(getClass(), field.getId());
			            System.arraycopy(result, start + position, subByte, 0, subLen);
			            position += subLen;
			            break;
                    case BINARY: 
                        subLen = field.getLength();
                        subByte = new byte[field.getLength()];
                        LogUtil.si(getClass(), field.getId());
			            System.arraycopy(result, start + position, subByte, 0, subLen);
			            position += subLen;
			            break;
                    // A nested bitmap child parses from the current cursor and returns its own
                    // consumed count, which is added to position.
                    case BITMAPCHILD:
                        try {
                            position += field.unpackChild(result, start + position);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                        break;
                    default:
                        break;
                    }
                    if (field.getIsoType() != IsoType.BITMAPCHILD){// the bitmapchild type set byte inner itself field
                        field.setByteValue(subByte);
                        LogUtil.si(getClass(), "subByte:" + BCDHelper.hex2DebugHexString(subByte, subByte.length) + "\n" + field.toString());
                    }
                    LogUtil.e(getClass(), "uppackChild >>>>position " + position);
                }
            }
            LogUtil.e(getClass(), "uppackChild >>>>position end " + position);
        }else{
            // A field without children reads nothing and simply reports its configured length as
            // consumed.
            position +=length;
            LogUtil.e(getClass(), "uppackChild >>>>length end " + length);
        }
        return position;
    }


    /**
     * Stores the raw bytes, marks the field checked and derives value: GBK text for CHAR, LLVAR
     * and LLLVAR, hex digits for NUMERIC, the *_NUMERIC kinds and the tracks, and
     * EncodeUtil.binary for the binary kinds. Any other type, such as BITMAPCHILD, leaves checked
     * false.
     */
    public void setByteValue(byte[] byteValue) throws UnsupportedEncodingException {
        this.byteValue = byteValue;
        checked = true;
        switch (getIsoType()){
        case BINARY:
            this.value = EncodeUtil.binary(byteValue);
            break;
        case CHAR:
            this.value = new String(byteValue, "GBK");
            break;
        case NUMERIC:
            this.value = EncodeUtil.hex(byteValue);
            break;
        case LLVAR:
            this.value = new String(byteValue, "GBK");
            break;
        case LLVAR_NUMERIC:
            this.value = EncodeUtil.hex(byteValue);
            // length holds the digit count, so one extra hex digit is a pad nibble: with length 5
            // and bytes 0x01 0x23 0x45, "012345" becomes "12345" by default, or loses its last
            // digit instead when align is "left".
            if (this.value.length() == this.length + 1){
            	if(this.align.equals("left")) {
            		this.value = this.value.substring(0, this.value.length() - 1);
            	} else {
            		this.value = this.value.substring(1, this.value.length());
            	}
            }
            break;
        case LLLVAR:
            this.value = new String(byteValue, "GBK");
            break;
        case LLLVAR_NUMERIC:
            this.value = EncodeUtil.hex(byteValue);
            if (this.value.length() == this.length + 1){
            	if(this.align.equals("left")) {
            		this.value = this.value.substring(0, this.value.length() - 1);
            	} else {
            		this.value = this.value.substring(1, this.value.length());
            	}
            }
            break;
        case LLBINARY:
            this.value = EncodeUtil.binary(byteValue);
            break;
        case LLLBINARY:
            this.value = EncodeUtil.binary(byteValue);
            break;
        // Track text keeps any pad digit, since unpackChild set length to twice the byte count.
        case LLTRACK:
            this.value = EncodeUtil.hex(byteValue);
            break;
        case LLLTRACK:
            this.value = EncodeUtil.hex(byteValue);
            break;
        default:
            checked = false;
            break;
        }
    }

    /**
     * Marks the field checked, lets format normalise the text and update length, then encodes it:
     * GBK bytes for text kinds, BCD via BCDASCII for numeric and track kinds, and
     * EncodeUtil.binary for bit strings. Types that format does not support throw
     * IllegalArgumentException from there.
     */
    public void setValue(String value) throws UnsupportedEncodingException {
        checked = true;
        this.value = value;
        LogUtil.si(getClass(), "before format id = " + id + " value = " + value + " length = " + length);
        // format has to run before encoding because it pads odd digit strings to an even count, so
        // each BCD byte gets two digits, and it sets the length that packChild later writes as the
        // prefix.
        format(this.value ,length);
        LogUtil.si(getClass(), "after format id = " + id + " value = " + value + " length = " + length);
        if (this.value != null){
            switch (getIsoType()){
            case BINARY:
                byteValue = EncodeUtil.binary(this.value);
                break;
            case CHAR:
                byteValue = this.value.getBytes("GBK");
                break;
            case NUMERIC:
                byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
                break;
            case LLVAR:
                byteValue = this.value.getBytes("GBK");
                break;
            case LLVAR_NUMERIC:
                byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
                break;
            case LLLVAR:
                byteValue = this.value.getBytes("GBK");
                break;
            case LLLVAR_NUMERIC:
                byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
                break;
            case LLBINARY:
                byteValue = EncodeUtil.binary(this.value);
                break;
            case LLLBINARY:
                byteValue = EncodeUtil.binary(this.value);
                break;
            case LLTRACK:
                byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
                break;
            case LLLTRACK:
                byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
                break;
            default:
                checked = false;
                break;
            }
        }
        LogUtil.si(getClass(), "id = " + id + " value = " + EncodeUtil.hex(byteValue));
    }
    
    
    


    /**
     * Normalises this.value in place for the field's type and recomputes length for the variable
     * kinds. align "left" puts padding on the right and, for CHAR, "right" puts spaces on the
     * left; any other align pads CHAR on the right and the numeric and binary kinds on the left.
     * source is read only by the CHAR branch, and the length parameter, the field's own length
     * when called from setValue, is the target size for fixed kinds.
     */
    public void format(String source, int length) throws UnsupportedEncodingException {
    	if(isoType == null) {
    		isoType = IsoType.valueOf(type);
    	}
        switch (isoType) {
        case BINARY: 
        {
        	LogUtil.si(getClass(), "format ------- binary");
    		LogUtil.si(getClass(), "this.value.length() = " + this.value.length());
        	// BINARY values are bit strings sized length * 8: with length 2, "101" gains thirteen
        	// leading zeros by default, and a longer string keeps only its first 16 bits.
        	if (this.value.length() < this.length * 8){
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, length * 8 - this.value.length(), "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, length * 8 - this.value.length(), "0");
            	}
        	} else if (this.value.length() > this.length * 8) {
        		this.value = this.value.substring(0, this.length * 8);
        	}
        	
        	break;
        }
        case CHAR:
            // CHAR measures GBK bytes: longer text is cut to length bytes and shorter text is
            // padded with spaces, e.g. length 8 and "AB" becomes "AB" plus six spaces unless align
            // is "right". length is then reset to the resulting byte count.
            if (source.getBytes("GBK").length > length) {
                this.value = new String(Arrays.copyOf(source.getBytes("GBK"), length), "GBK");
            } else if (source.getBytes("GBK").length < length) {
            	if (this.align.equals("right")){ 
            		this.value = EncodeUtil.addBlankLeft(this.value, this.length - source.getBytes("GBK").length, " ");
            	}
            	else{
            		this.value = EncodeUtil.addBlankRight(this.value, this.length - source.getBytes("GBK").length, " ");
            	}
            }
            this.length = this.value.getBytes("GBK").length;
            break;
        case NUMERIC:
            // NUMERIC length is in bytes holding two digits each, so length 6 allows 12 digits;
            // "1234" becomes "000000001234" by default, and more than 12 digits throws
            // IllegalArgumentException.
            if (this.value.length() > length*2) {
                throw new IllegalArgumentException("Data fields " + id + "outlength\uff0cA value of:" + this.value + "\uff0cthe convention length is" + length);
            } else {
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, length * 2 - this.value.length(), "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, length * 2 - this.value.length(), "0");
            	}
            }
            break;
        case LLVAR:
            // LLVAR's length becomes the GBK byte count, which packChild writes as the prefix.
            this.length = this.value.getBytes("GBK").length;
            break;
        case LLVAR_NUMERIC:
            // length records the digit count before padding, e.g. "12345" gives 5 and is sent as
            // "012345", which lets setByteValue strip the pad digit again on the receiving side.
            this.length = this.value.length();
            if (this.value.length() % 2 == 1) {
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
            	}
            }
            break;
        case LLLVAR:
            this.length = this.value.getBytes("GBK").length;
            break;
        case LLLVAR_NUMERIC:
            this.length = this.value.length();
            if (this.value.length() % 2 == 1) {
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
            	}
            }
            break;
        case LLBINARY:
        	// length is the byte count rounded up, e.g. 13 bits give (13 + 7) / 8 = 2, and the
        	// string gains 8 - 13 % 8 = 3 zeros to fill those bytes.
        	this.length = (this.value.length() + 7) / 8;
        	LogUtil.si(getClass(), "format ------- lllbinary");
    		LogUtil.si(getClass(), "this.value.length() = " + this.value.length());
    		LogUtil.si(getClass(), "this.length = " + this.length);
        	if (this.value.length() % 8 != 0){
        		if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, 8 - this.value.length() % 8, "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, 8 - this.value.length() % 8, "0");
            	}
        	}
            break;
        case LLLBINARY:
        	this.length = (this.value.length() + 7) / 8;
        	LogUtil.si(getClass(), "format ------- lllbinary");
    		LogUtil.si(getClass(), "this.value.length() = " + this.value.length());
    		LogUtil.si(getClass(), "this.length = " + this.length);
        	if (this.value.length() % 8 != 0){
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, 8 - this.value.length() % 8, "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, 8 - this.value.length() % 8, "0");
            	}
        	}
            break;
        case LLTRACK:
            // Track length counts digits before padding; packChild halves it, rounded up, for the
            // prefix.
            this.length = this.value.length();
            if (this.value.length() % 2 == 1) {
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
            	}
            }
            break;
        case LLLTRACK:
            this.length = this.value.length();
            if (this.value.length() % 2 == 1) {
            	if(this.align.equals("left")) {
            		this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
            	} else {
            		this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
            	}
            }
            break;
        // BITMAPCHILD and any other unlisted kind cannot hold a text value, so they are rejected
        // here.
        default:
            throw new IllegalArgumentException("Parameter types that are not supported\uff1a" + isoType);
        }
    }


    @Override
    public String toString() {
        // byteValue appears as signed decimal bytes and the whole child list is included, so
        // printing a field with children prints its nested fields too.
        return "IsoField [id=" + id + ", type=" + type + ", length=" + length + ", align=" + align + ", lengthType=" + lengthType + ", fill=" + fill + ", value=" + value + ", byteValue=" + Arrays.toString(byteValue) + ", isoType=" + isoType + ", child=" + child + ", hasChild=" + hasChild + ", checked=" + checked + "]";
    }

    /**
     * Numeric ids are the only ones packChild can set in the bitmap; a field with any other id
     * never gets a bit.
     */
    public boolean isAppData() {
        return SimpleUtil.isNumeric(this.id);
    }

    /**
     * 
     * @return align
     */
    public String getAlign() {
        return align;
    }

    /**
     * @param align the align to set
     */
    public void setAlign(String align) {
        this.align = align;
    }

    public String getLengthType() {
        return lengthType;
    }

    public void setLengthType(String lengthType) {
        this.lengthType = lengthType;
    }

    /**
     * add a child
     * 
     * @param field
     */
    public void addChild(IsoField field) {
        // The child list is created on first add, and adding any child switches the field into
        // sub-message mode for packChild, unpackChild and isChecked.
        if (child == null) {
            child = new IsoPackageChild();
        }
        child.add(field);
        hasChild = true;
    }

    /**
     * get Iso field child list
     * 
     * @return
     */
    public IsoPackageChild getChild() {
        return child;
    }

    /**
     * if this is a field with iso package
     * 
     * @return
     */
    public boolean ifHasChild() {
        return hasChild;
    }

    
    
    /**
     * Resets this field and, recursively, every child to the unset state. Variable-kind children
     * also get length 0, so the next setValue or unpackChild supplies a fresh size; fixed kinds
     * keep their configured length, which format and unpackChild still need. This field's own
     * length is left unchanged.
     */
    public void clear() {
        value = null;
        byteValue = null;
        checked = false;
        if (child != null){
            for (IsoField i : child){
                i.clear();
                switch (i.getIsoType()){
                case LLVAR:
                    i.setLength(0);
                    break;
                case LLLVAR:
                    i.setLength(0);
                    break;
                case LLVAR_NUMERIC:
                    i.setLength(0);
                    break;
                case LLLVAR_NUMERIC:
                    i.setLength(0);
                    break;
                case LLBINARY:
                    i.setLength(0);
                    break;
                case LLLBINARY:
                    i.setLength(0);
                    break;
                case LLTRACK:
                    i.setLength(0);
                    break;
                case LLLTRACK:
                    i.setLength(0);
                    break;
                default:
                    break;
                }
            }
        }
    }



}
