/*
 * Holds one ISO 8583 message as an IsoPackage read from the XML config, and gives keyed access to
 * its fields, their child fields and their grandchild fields. Each level can be set, cleared and
 * read by string key, and the int overloads convert the number with String.valueOf. Every accessor
 * works in place on the same iosPackage, so values stay until clean, a delete call, unpack or a
 * reload changes them. pack and getMacData turn the current package into bytes through the
 * IsoMsgFactory singleton. unpack writes parsed values back into the package, so its layout must
 * already match the incoming message.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * DESCRIPTION:8583报文操作接口
 */
public class Iso8583Manager {
	
	private final String MSGID = "msgid";   //xml标记msgid
	/**
	 * The single package that every method reads and changes. Only the constructor and the two
	 * reload methods reassign it, and each reassignment discards any values already set.
	 */
	private IsoPackage iosPackage = null;   // 全局包
	/**
	 * Kept so the reload methods can build a new Xml8583Config later, since the config asset is
	 * opened through it.
	 */
	private Context context;                //全局context
	
	
	public Iso8583Manager(Context cx) {
		this.context = cx;
		// Reads the config under the default tag right away, so the manager is usable as soon as
		// it is built. readXml8583Bean catches its own failures and still returns a package, so a
		// broken config does not throw from this constructor.
		iosPackage = (new Xml8583Config(context)).readXml8583Bean();
	}
	
	/**
	 * 包重置
	 */
	public void clean() {
		// Resets each top-level field in place so the same manager can build the next message.
		// Only the top-level fields of the package are iterated here.
		for (IsoField field: iosPackage) {
			field.clear();
			// The variable-length types (the LL and LLL forms of string, numeric, binary and
			// track) also get their length set to 0, because that length belongs to the current
			// value. Fixed-length types have no case here and keep the length set by the config.
			switch (field.getIsoType()) {
			case LLVAR:
			case LLLVAR:
			case LLVAR_NUMERIC:
			case LLLVAR_NUMERIC:
			case LLBINARY:
			case LLLBINARY:
			case LLTRACK:
			case LLLTRACK:
				field.setLength(0);
			}
		}
	}

	/**
	 * <p>
	 * <strong>说明：</strong>设置标准域的值（字符型）
	 * @param bit
	 *            域位的值
	 * @param value
	 *            域位的值
	 * @throws UnsupportedEncodingException 
	 */
	public void setBit(int bit, String value) throws UnsupportedEncodingException {
		// Converts the number to its decimal string, so bit 2 looks up the field keyed "2". The
		// value is handed to setValue unchanged, and the declared UnsupportedEncodingException
		// comes from that call rather than from this method.
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		iosPackage.getIsoField(String.valueOf(bit)).setValue(value);
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>设置标准域的值（字符型）
	 * @param bit
	 *            域位的值
	 * @param value
	 *            域位的值
	 * @throws UnsupportedEncodingException 
	 */
	public void setBit(String bit, String value) throws UnsupportedEncodingException {
		// Same as the int form, but the key is passed through untouched, with no parsing or
		// trimming.
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		iosPackage.getIsoField(bit).setValue(value);
	}
	
	/**
	 * 
	 * <p>
	 * <strong>说明：</strong>删除指定域的值
	 * @param bit
	 *            域位的值
	 *            
	 */
	
	public void deleteBit(int bit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// Clears the field's value through IsoField.clear, but does not set the length to 0 the
		// way clean does for variable-length types.
		iosPackage.getIsoField(String.valueOf(bit)).clear();
	}
	
	/**
	 * 
	 * <p>
	 * <strong>说明：</strong>删除指定域的值
	 * @param bit
	 *            域位的值
	 *            
	 */
	public void deleteBit(String bit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// String-key form of deleteBit(int); the key is used exactly as given.
		iosPackage.getIsoField(bit).clear();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>设置标准域的值（字节型）
	 * @param bit
	 *            域位的值
	 * @param bs
	 *            域位的值
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryBit(int bit, byte[] bs) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// EncodeUtil.binary first turns the bytes into the String form that setValue takes, so
		// binary and character fields are stored through the same setValue(String) call.
		iosPackage.getIsoField(String.valueOf(bit)).setValue(EncodeUtil.binary(bs));
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>设置标准域的值（字节型）
	 * @param bit
	 *            域位的值
	 * @param bs
	 *            域位的值
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryBit(String bit, byte[] bs) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// String-key form, with the same conversion of the bytes before they are stored.
		iosPackage.getIsoField(bit).setValue(EncodeUtil.binary(bs));
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的位域位,获取对应的位域值
	 * @param bit
	 *            域位相对应的值
	 * @return string
	 *            返回对应的值
	 */
	public String getBit(int bit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// Returns the stored string form. For a field filled by setBinaryBit, this is the output
		// of EncodeUtil.binary, whereas getBitBytes reads the same field through getByteValue.
		return iosPackage.getIsoField(String.valueOf(bit)).getValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的位域位,获取对应的位域值
	 * @param bit
	 *            域位相对应的值
	 * @return string
	 *            返回对应的值
	 */
	public String getBit(String bit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// String-key form of getBit(int).
		return iosPackage.getIsoField(bit).getValue();
	}
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的位域位,获取对应的位域值
	 * @param bit
	 *            域位相对应的值
	 * @return byte[]
	 *            返回对应的值
	 */
	public byte[] getBitBytes(int bit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// Reads the same field as getBit, but through getByteValue, which leaves any conversion
		// back to bytes to IsoField.
		return iosPackage.getIsoField(String.valueOf(bit)).getByteValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的位域位,获取对应的位域值
	 * @param bit
	 *            域位相对应的值
	 * @return byte[]
	 *            返回对应的值
	 */
	public byte[] getBitBytes(String bit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		// String-key form of getBitBytes(int).
		return iosPackage.getIsoField(bit).getByteValue();
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据位图及子域设值
	 * </p>
	 * @param bit
	 *            父域位的值
	 * @param childbit
	 *            子域位的值
	 * @param value
	 *            子域的值
	 * @throws UnsupportedEncodingException 
	 */
	public void setChildBit(int bit, int childbit, String value) throws UnsupportedEncodingException {
		
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// The parent field must be configured with child fields. ifHasChild is checked first, so a
		// plain field raises a Packet8583Exception before getChild is ever called.
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// Looks the parent up again and sets the child keyed by String.valueOf(childbit). For
		// example, (60, 2) writes child "2" of field "60".
		iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).setValue(value);
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据位图及子域设值
	 * </p>
	 * @param bit
	 *            父域位的值
	 * @param childbit
	 *            子域位的值
	 * @param value
	 *            子域的值
	 * @throws UnsupportedEncodingException 
	 */
	public void setChildBit(String bit, String childbit, String value) throws UnsupportedEncodingException {
		
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// String-key form: both keys are used as given, with the same has-child check first.
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		iosPackage.getIsoField(bit).getChild().getIsoField(childbit).setValue(value);
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据位图及子域删除域值
	 * </p>
	 * @param bit
	 *            父域位的值
	 * @param childbit
	 *            子域位的值
	 */
	public void deleteChildBit(int bit, int childbit) {
		
		if (iosPackage == null) {
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// Clearing a child needs the same has-child guard, and only the named child is cleared
		// here.
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).clear();
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据位图及子域删除域值
	 * </p>
	 * @param bit
	 *            父域位的值
	 * @param childbit
	 *            子域位的值
	 */
	public void deleteChildBit(String bit, String childbit) {
		
		if (iosPackage == null) {
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// String-key form of deleteChildBit(int, int).
		iosPackage.getIsoField(bit).getChild().getIsoField(childbit).clear();
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据位图及子域设值
	 * </p>
	 * @param bit
	 *            父域位的值
	 * @param childbit
	 *            子域位的值
	 * @param bs         子域的值 
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryChildBit(int bit,int childbit, byte[] bs) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// After the same parent check, a binary child value goes through EncodeUtil.binary, just
		// as in setBinaryBit.
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).setValue(EncodeUtil.binary(bs));
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据位图及子域设值
	 * </p>
	 * @param bit
	 *            父域位的值
	 * @param childbit
	 *            子域位的值
	 * @param bs         子域的值 
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryChildBit(String bit,String childbit, byte[] bs) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// String-key form of setBinaryChildBit(int, int, byte[]).
		iosPackage.getIsoField(bit).getChild().getIsoField(childbit).setValue(EncodeUtil.binary(bs));
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的子域位,获取对应的位域值 
	 * @param bit
	 *            域位相对应的值
	 * @param childbit
	 *            子域位的值
	 * @return string
	 *            返回对应的值
	 */
	public String getChildBit(int bit, int childbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// Reads a child's string value. When the parent has no children, it throws instead of
		// returning anything.
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		return iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的子域位,获取对应的位域值 
	 * @param bit
	 *            域位相对应的值
	 * @param childbit
	 *            子域位的值
	 * @return string
	 *            返回对应的值
	 */
	public String getChildBit(String bit, String childbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// String-key form of getChildBit(int, int).
		return iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的子域位,获取对应的位域值 
	 * @param bit
	 *            域位相对应的值
	 * @param childbit
	 *            子域位的值
	 * @return byte[]
	 *            返回对应的值
	 */
	public byte[] getChildBitBytes(int bit, int childbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// Byte form of getChildBit, reading the child through getByteValue.
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		return iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getByteValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据对应的子域位,获取对应的位域值 
	 * @param bit
	 *            域位相对应的值
	 * @param childbit
	 *            子域位的值
	 * @return byte[]
	 *            返回对应的值
	 */
	public byte[] getChildBitBytes(String bit, String childbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// String-key form of getChildBitBytes(int, int).
		return iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getByteValue();
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域值设置域值
	 * </p>
	 * @param bit			父域bit
	 * @param childbit		子域bit
	 * @param grandchildbit 孙子域bit
	 * @param value         孙子域域值
	 * @throws UnsupportedEncodingException 
	 */
	public void setGrandChildBit(int bit, int childbit, int grandchildbit, String value) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		// Reaching a grandchild means walking two levels, so two guards run in order. First the
		// parent must have children, then the named child must have children of its own. The
		// second check calls getChild on the parent, so it may only run after the first check has
		// passed.
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		if (!iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		// For example, (60, 1, 3) sets grandchild "3" under child "1" of field "60". Each level is
		// fetched again starting from the root package.
		iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getChild().getIsoField(String.valueOf(grandchildbit)).setValue(value);
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域值设置域值
	 * </p>
	 * @param bit			父域bit
	 * @param childbit		子域bit
	 * @param grandchildbit 孙子域bit
	 * @param value         孙子域域值
	 * @throws UnsupportedEncodingException 
	 */
	public void setGrandChildBit(String bit, String childbit, String grandchildbit, String value) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// String-key form, with the same two guards in the same order.
		if (!iosPackage.getIsoField(bit).getChild().getIsoField(childbit).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getChild().getIsoField(grandchildbit).setValue(value);
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域值删除域值
	 * </p>
	 * @param bit			父域bit
	 * @param childbit		子域bit
	 * @param grandchildbit 孙子域bit
	 */
	public void deleteGrandChildBit(int bit, int childbit, int grandchildbit) {
		
		if (iosPackage == null) {
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// Deleting a grandchild uses the same two-level guard, and each failure message names the
		// level that lacks children.
		if (!iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getChild().getIsoField(String.valueOf(grandchildbit)).clear();
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域值删除域值
	 * </p>
	 * @param bit			父域bit
	 * @param childbit		子域bit
	 * @param grandchildbit 孙子域bit
	 */
	public void deleteGrandChildBit(String bit, String childbit, String grandchildbit) {
		
		if (iosPackage == null) {
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		if (!iosPackage.getIsoField(bit).getChild().getIsoField(childbit).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getChild().getIsoField(grandchildbit).clear();
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域值设置域值
	 * </p>
	 * @param bit			父域bit
	 * @param childbit		子域bit
	 * @param grandchildbit 孙子域bit
	 * @param bs         孙子域域值
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryGrandChildBit(int bit, int childbit, int grandchildbit, byte[] bs) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// Binary grandchild setter: the same two guards run, then EncodeUtil.binary converts the
		// bytes before setValue.
		if (!iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getChild().getIsoField(String.valueOf(grandchildbit)).setValue(EncodeUtil.binary(bs));
	}
	
	/**
	 *  <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域值设置域值
	 * </p>
	 * @param bit			父域bit
	 * @param childbit		子域bit
	 * @param grandchildbit 孙子域bit
	 * @param bs         孙子域域值
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryGrandChildBit(String bit, String childbit, String grandchildbit, byte[] bs) throws UnsupportedEncodingException {
		if (iosPackage == null) {
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		if (!iosPackage.getIsoField(bit).getChild().getIsoField(childbit).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getChild().getIsoField(grandchildbit).setValue(EncodeUtil.binary(bs));
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域获取域值(字符型) 
	 * @param bit			父域bit   
	 * @param childbit     子域bit
	 * @param grandchildbit 孙子域bit
	 * @return string
	 *            返回对应的值
	 */
	public String getGrandChildBit(int bit, int childbit, int grandchildbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// String getter for a grandchild, run after both guards.
		if (!iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		return iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getChild().getIsoField(String.valueOf(grandchildbit)).getValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域获取域值(字符型)
	 * @param bit			父域bit
	 * @param childbit     子域bit
	 * @param grandchildbit 孙子域bit
	 * @return string
	 *            返回对应的值
	 */
	public String getGrandChildBit(String bit, String childbit, String grandchildbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		if (!iosPackage.getIsoField(bit).getChild().getIsoField(childbit).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		return iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getChild().getIsoField(grandchildbit).getValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域获取域值(字节型)
	 * @param bit			父域bit
	 * @param childbit     子域bit
	 * @param grandchildbit 孙子域bit
	 * @return byte[]
	 *            返回对应的值
	 */
	public byte[] getGrandChildBitBytes(int bit, int childbit, int grandchildbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(String.valueOf(bit)).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		// Byte getter for a grandchild, run after both guards.
		if (!iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		return iosPackage.getIsoField(String.valueOf(bit)).getChild().getIsoField(String.valueOf(childbit)).getChild().getIsoField(String.valueOf(grandchildbit)).getByteValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据父域,子域,孙子域获取域值(字节型)
	 * @param bit			父域bit
	 * @param childbit     子域bit
	 * @param grandchildbit 孙子域bit
	 * @return byte[]
	 *            返回对应的值
	 */
	public byte[] getGrandChildBitBytes(String bit, String childbit, String grandchildbit) {
		if (iosPackage == null) {
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the " +
					"Iso8583Manager administration class.");
		}
		
		if (!iosPackage.getIsoField(bit).ifHasChild()) {
			throw new Packet8583Exception("do not have child!");
		}
		
		if (!iosPackage.getIsoField(bit).getChild().getIsoField(childbit).ifHasChild()) {
			throw new Packet8583Exception("do not have grandchild!");
		}
		
		return iosPackage.getIsoField(bit).getChild().getIsoField(childbit).getChild().getIsoField(grandchildbit).getByteValue();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>生成报文字节流
	 * @return byte[]
	 *            生成的报文
	 */
	public byte[] pack() throws IOException, ClassNotFoundException {
		// 获取IsoMsgFactory的单例
		IsoMsgFactory factory = IsoMsgFactory.getInstance();
		// Logs the whole package through toString before packing. Unlike getMacData, no addBitmap
		// step is called here.
		LogUtil.si(getClass(), "The hashmap of the package time = " + iosPackage.toString());

		// This method does not clear the package, so its values remain after packing; call clean
		// before building the next message.
		return factory.pack(iosPackage);
	}
	
	
	/**
	 * <p>
	 * <strong>说明：</strong>根据需要解析的byte数组与该域包的结构类进行解析，因为解析之前必须已知报文的结构，否者解析不了。
	 * <li>解析结果写入当前的域包。
	 * @param bs
	 *            需解析的报文
	 */
	public void unpack(byte[] bs) throws UnsupportedEncodingException {
		// 获取IsoMsgFactory的单例
		IsoMsgFactory factory = IsoMsgFactory.getInstance();
		// A null array fails here with a NullPointerException before any parsing, because
		// bs.length is read for the hex dump.
		LogUtil.si(getClass(), "Unpack data is:" + BCDHelper.hex2DebugHexString(bs, bs.length));
		// 直接解包
		factory.unpack(bs, iosPackage);
		// Parsed values are written into iosPackage itself, so the get methods read the received
		// message afterwards.
		LogUtil.si(getClass(), "Unpack the iosPackage data is:" + iosPackage.toString());
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>生成签名所需的数据流
	 * <li>生成MAC计算所需的数据流
	 * @return byte[]
	 *            生成的报文
	 */
	public byte[] getMacData(String macAdd, String macDelete) throws IOException, ClassNotFoundException {
		// 获取IsoMsgFactory的单例
		IsoMsgFactory factory = IsoMsgFactory.getInstance();

		// 为包添加位图
		factory.addBitmap(iosPackage);

		// addBitmap runs first and changes iosPackage itself. The three-argument pack then builds
		// the MAC input, with macAdd and macDelete passed through unchanged.
		return factory.pack(iosPackage, macAdd, macDelete);
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>生成8583包的字符串形式
	 * @return String
	 */
	public String getBitString() {
		// The same string form that pack and unpack write to the log.
		return iosPackage.toString();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>加载除默认标签以外的标签
	 * @param tag 标签名字
	 */
	public void Load8583XMLconfigByTag(String tag) {
		// Builds a fresh config reader and sets its public tag before reading, because
		// readXml8583Bean chooses the XML section by ISO8583CONFIG.
		Xml8583Config xml8583 = new Xml8583Config(context);
		xml8583.ISO8583CONFIG = tag;
		// The new package replaces the old one outright, so every value set before this call is
		// lost. A tag that fails to parse still yields a package rather than an exception.
		iosPackage = xml8583.readXml8583Bean();
	}
	
	/**
	 * <p>
	 * <strong>说明：</strong>从除默认标签以外的标签中切换回到默认标签
	 */
	public void restore8583XMLconfig() {
		Xml8583Config xml8583 = new Xml8583Config(context);
		// Uses the same tag string that Xml8583Config holds by default, so the reload matches the
		// constructor's load.
		xml8583.ISO8583CONFIG = "ISO8583Config";
		// Like Load8583XMLconfigByTag, this discards every value currently set.
		iosPackage = xml8583.readXml8583Bean();
	}
	
}
