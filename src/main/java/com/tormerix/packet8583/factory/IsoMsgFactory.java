/*
 * Packs an IsoPackage into 8583 bytes and unpacks bytes back into it. Fields whose isAppData is
 * false are header fields, written or read at their fixed length in package order. Data fields are
 * gathered as children of a temporary IsoField and coded through its packChild and unpackChild.
 * Both pack methods work on a deep clone, so the caller's package keeps its values. The MAC
 * variant expects addBitmap to have run on the original first.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.packet8583.model.BitMap;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.utils.EncodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DESCRIPTION:8583报文打包、解包
 * <li>id非数字的域为报文头（如tpdu、msgid、bitmap），按顺序定长写入；
 * <li>id为数字的域为位图域，由id为bitmap的域标明，编解码规则与BITMAPCHILD的子域相同。
 */
public class IsoMsgFactory {

	public static final String BITMAP = "bitmap";             //xml标记bitmap

	private static IsoMsgFactory instance;

	private IsoMsgFactory() {
	}

	public static synchronized IsoMsgFactory getInstance() {
		if (instance == null) {
			instance = new IsoMsgFactory();
		}
		return instance;
	}

	/**
	 * 按已设置的位图域生成位图，写入bitmap域
	 */
	public void addBitmap(IsoPackage isoPackage) throws UnsupportedEncodingException {
		IsoField bitmap = isoPackage.getIsoField(BITMAP);
		List<Integer> bits = new ArrayList<Integer>();
		for (IsoField field : isoPackage) {
			if (field.isAppData() && field.isChecked()) {
				// Integer.valueOf throws NumberFormatException for a checked data field whose id
				// is not numeric.
				bits.add(Integer.valueOf(field.getId()));
			}
		}
		// The bitmap's bit count is the bitmap field's byte length times 8, so an 8-byte field
		// gives 64 bits. A set field numbered above that lengthens the bitmap, as BitMap.addBits
		// allows.
		bitmap.setValue(EncodeUtil.binary(new BitMap(bitmap.getLength() * 8).addBits(bits)));
	}

	/**
	 * 生成报文：在包的副本上生成位图后打包
	 */
	public byte[] pack(IsoPackage isoPackage) throws IOException, ClassNotFoundException {
		// The bitmap is generated on the clone, so the caller's bitmap field is left as it was.
		IsoPackage p = isoPackage.deepClone();
		addBitmap(p);
		return write(p);
	}

	/**
	 * 生成MAC计算数据：位图不重新生成（调用者先addBitmap）
	 * @param macAdd    计入的报文头域id，逗号分隔
	 * @param macDelete 不计入的位图域id，逗号分隔
	 */
	public byte[] pack(IsoPackage isoPackage, String macAdd, String macDelete) throws IOException, ClassNotFoundException {
		IsoPackage p = isoPackage.deepClone();
		List<String> add = Arrays.asList(macAdd.split(","));
		List<String> delete = Arrays.asList(macDelete.split(","));
		for (IsoField field : p) {
			// A header field is cleared unless its id is listed in macAdd, and a data field is
			// cleared when its id is in macDelete. For example, macAdd "msgid,bitmap" with
			// macDelete "64" keeps only those two headers and drops field 64 from the MAC data.
			if (field.isAppData() ? delete.contains(field.getId()) : !add.contains(field.getId())) {
				field.clear();
			}
		}
		return write(p);
	}

	private byte[] write(IsoPackage p) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream(1024);
		IsoField body = new IsoField();
		// Headers are written straight out, and only when set. Every data field goes into body
		// whether set or not, and body's output follows the headers.
		for (IsoField field : p) {
			if (field.isAppData()) {
				body.addChild(field);
			} else if (field.isChecked()) {
				result.write(field.getByteValue());
			}
		}
		// packChild写入自己的子位图(每8个域1字节)，跳过它，报文位图已由bitmap域写入
		byte[] data = body.packChild();
		// For example, 64 data fields give (64+7)/8 = 8 leading bytes to skip.
		int skip = (body.getChild().size() + 7) / 8;
		result.write(data, skip, data.length - skip);
		return result.toByteArray();
	}

	/**
	 * 解包，结果写入isoPackage（先清除原有值）
	 */
	public void unpack(byte[] bs, IsoPackage isoPackage) throws UnsupportedEncodingException {
		IsoField body = new IsoField();
		int position = 0;
		int bitmapStart = 0;
		for (IsoField field : isoPackage) {
			// Clearing first keeps values from an earlier message from surviving into fields this
			// message lacks.
			field.clear();
			if (field.isAppData()) {
				body.addChild(field);
				continue;
			}
			if (field.getId().equalsIgnoreCase(BITMAP)) {
				// The bitmap field's offset and length tell unpackChild where the bitmap starts
				// and how long it is. The bitmap bytes are also copied into their own field below.
				bitmapStart = position;
				body.setLength(field.getLength());
			}
			byte[] subByte = new byte[field.getLength()];
			// arraycopy throws IndexOutOfBoundsException when bs is shorter than the header
			// lengths require.
			System.arraycopy(bs, position, subByte, 0, subByte.length);
			field.setByteValue(subByte);
			position += subByte.length;
		}
		// unpackChild从位图开始读：位图后按位取各域
		body.unpackChild(bs, bitmapStart);
	}
}
