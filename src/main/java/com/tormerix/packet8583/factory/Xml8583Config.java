/*
 * Reads the packet8583.xml asset with a SAX reader whose Xml8583Handler selects the section named
 * by ISO8583CONFIG, then copies the handler's field list and compress flag into a new IsoPackage.
 * Set ISO8583CONFIG before calling readXml8583Bean to load a different section.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.IsoPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * DESCRIPTION:加载8583XML配置信息
 */
public class Xml8583Config {
	
	public static String TAG = "Xml8583Config";
	public static String FIELD = "field";
	public static String CHILD = "child";
	public static String GRANDCHILD = "grandchild";
    /**
     * Public and mutable so callers can choose another section; it reaches the handler only when
     * readXml8583Bean runs.
     */
    public String ISO8583CONFIG = "ISO8583Config";
	private Context context;                             //全局context
	
	public Xml8583Config(Context cx) {
		this.context  = cx;
	}
	/**
	 * <p>
	 * <strong>说明：</strong>解析8583XML配置文件
	 */
	public IsoPackage readXml8583Bean(){
		LogUtil.si(getClass(), "readXml8583Bean");
		
		InputStream s = null;
		IsoPackage iosPackage = new IsoPackage();

		try {
			s = context.getResources().getAssets().open("packet8583.xml");

			Xml8583Handler handler = new Xml8583Handler(ISO8583CONFIG);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			xr.setContentHandler(handler);
			
			xr.parse(new InputSource(new InputStreamReader(s, "UTF-8")));
			// Cleared before the handler's fields are added, so the package ends up holding only
			// the parsed fields.
			iosPackage.clear();
			iosPackage.addAll(handler.getFields());
			iosPackage.setCompress(handler.getIfcompress());
			LogUtil.si(getClass(), "Reading 8583XML configuration data is：" + iosPackage.toString());
			
		} catch (Exception e) {
			// Any failure is only printed, and the package is still returned, without the parsed
			// fields if the error came before addAll.
			e.printStackTrace();
			
		}finally{
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return iosPackage;
	}
}
