/*
 * SAX handler that collects the field definitions under one named element of the 8583 XML. Each
 * field element starts a new top-level IsoField. A child element is added to the latest field, and
 * a grandchild to the latest child, so the XML must nest them in that order. The compress
 * attribute of the named element is kept for getIfcompress. Elements outside the named element are
 * ignored.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackageChild;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * DESCRIPTION:解析packet8583.xml中名为tag的节点下的field/child/grandchild
 */
public class Xml8583Handler extends DefaultHandler {

	private String tag;                                       //要读取的节点名
	private List<IsoField> fields = new ArrayList<IsoField>();
	private String ifcompress;
	private boolean inTag = false;
	private IsoField field;                                   //当前field
	private IsoField child;                                   //当前child

	public Xml8583Handler(String tag) {
		this.tag = tag;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals(tag)) {
			inTag = true;
			// A second element with the same name overwrites ifcompress and appends its fields to
			// the same list.
			ifcompress = attributes.getValue(IsoPackageChild.COMPRESS);
		} else if (inTag && qName.equals(Xml8583Config.FIELD)) {
			field = newField(attributes);
			fields.add(field);
		} else if (inTag && qName.equals(Xml8583Config.CHILD)) {
			child = newField(attributes);
			// field and child are the most recently opened ones. A child before any field, or a
			// grandchild before any child, finds them null and throws NullPointerException.
			field.addChild(child);
		} else if (inTag && qName.equals(Xml8583Config.GRANDCHILD)) {
			child.addChild(newField(attributes));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals(tag)) {
			// Closing any element named tag ends collection.
			inTag = false;
		}
	}

	/**
	 * Id and type are always set, to null when the attribute is absent. Length, align, length type
	 * and fill are set only when present; otherwise IsoField keeps whatever it starts with. A
	 * non-numeric length throws NumberFormatException.
	 */
	private IsoField newField(Attributes attributes) {
		IsoField f = new IsoField();
		f.setId(attributes.getValue(IsoField.ID));
		f.setType(attributes.getValue(IsoField.TYPE));
		if (attributes.getValue(IsoField.LENGTH) != null) {
			f.setLength(Integer.parseInt(attributes.getValue(IsoField.LENGTH)));
		}
		if (attributes.getValue(IsoField.ALIGN) != null) {
			f.setAlign(attributes.getValue(IsoField.ALIGN));
		}
		if (attributes.getValue(IsoField.LENGTHTYPE) != null) {
			f.setLengthType(attributes.getValue(IsoField.LENGTHTYPE));
		}
		if (attributes.getValue(IsoField.FILL) != null) {
			f.setFill(attributes.getValue(IsoField.FILL));
		}
		return f;
	}

	public List<IsoField> getFields() {
		return fields;
	}

	public String getIfcompress() {
		return ifcompress;
	}
}
