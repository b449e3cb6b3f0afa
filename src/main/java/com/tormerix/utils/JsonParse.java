/*
 * Builds the print-job string from a list of PrintParams. Each item must have a content type of
 * txt, jpg, one-dimension or two-dimension, and becomes a JSON object holding its content type,
 * size, content, position word, bold flag and height. The objects are joined with commas and
 * wrapped by hand in an object whose spos key holds the array. A null or empty list yields null,
 * and an empty or unknown type throws and drops the whole list.
 */
package com.tormerix.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParse {
	/** 字体加粗 */
	public static final String BOLD = "bold";
	/** {"spos":[{"content":"测试内容","size":"8","content-type":"txt","position":"","bold":""}] } */
	public static final String TAG_STRING = "spos";
	/** 内容 */
	public static final String CONTENT = "content";
	/** 大小 */
	public static final String SIZE = "size";
	/** 内容类型 */
	public static final String CONTENTTYPE = "content-type";
	/** 位置 */
	public static final String POSITON = "position";
	/** 高度 */
	public static final String HEIGHT = "height";
	/** 居左 */
	public static final String POSITION_LEFT = "left";
	/** 居中 */
	public static final String POSITION_CENTER = "center";
	/** 居右 */
	public static final String POSITION_RIGHT = "right";
	/** 参数分隔符 */
	public static final String SPIT_STRING = ",";
	/** 一维码 */
	public static final String CONTENTTYPE_ONE_DIMENSION = "one-dimension";
	/** 二维码 */
	public static final String CONTENTTYPE_TWO_DIMENSION = "two-dimension";
	/** 文本 */
	public static final String CONTENTTYPE_TXT = "txt";
	/** 图片 */
	public static final String CONTENTTYPE_IMAGE = "jpg";
	/** 类型空异常 */
	public static final String CONTENTTYPE_EMPTY = "type cannot be empty";
	/** 类型未知 */
	public static final String CONTENTTYPE_UNKNOW = "type cannot exceed the prescribed scope";

	/**
	 * 解析打印数据的对象并转为Json串
	 */
	public static String jsonParse(List<PrintParams> printParamList)
			throws Exception {
		String printStr = null;
		if (printParamList != null && printParamList.size() > 0) {
			String printParams = "";
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < printParamList.size(); i++) {
				PrintParams printParambean = printParamList.get(i);
				// Map集合存放字段并转换为JSON串
				if (TextUtils.isEmpty(printParambean.getContentType())) {
					throw new Exception(CONTENTTYPE_EMPTY);
				} else if (printParambean.getContentType().equals(
						CONTENTTYPE_TXT)
						|| printParambean.getContentType().equals(
								CONTENTTYPE_IMAGE)
						|| printParambean.getContentType().equals(
								CONTENTTYPE_ONE_DIMENSION)
						|| printParambean.getContentType().equals(
								CONTENTTYPE_TWO_DIMENSION)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(CONTENTTYPE, printParambean.getContentType());
					// Size and height are turned into text with + "", so every value in the map is
					// a string. Bold likewise becomes "1" or "0".
					map.put(SIZE, printParambean.getSize() + "");
					map.put(CONTENT, printParambean.getContent());
					map.put(POSITON,
							getPositionByInteger(printParambean.getPosition()));
					map.put(BOLD, (printParambean.getBold() ? 1 : 0) + "");
					map.put(HEIGHT, printParambean.getHeight() + "");
					JSONObject json = new JSONObject(map);
					if (i != printParamList.size() - 1) {
						printParams = printParams + json.toString()
								+ SPIT_STRING;
					} else {
						printParams = printParams + json.toString();
					}
				} else {
					throw new Exception(CONTENTTYPE_UNKNOW);
				}
			}
			printStr = "{" + "\"" + TAG_STRING + "\"" + ":[" + printParams + "]"
					+ "}";
		}
		return printStr;
	}

	/**
	 * 获取位置
	 */
	private static String getPositionByInteger(int pos) {
		// Maps 1 to center and 2 to right. 0 and any other value, such as -1 or 5, fall back to
		// left.
		switch (pos) {
		case 0:
			return POSITION_LEFT;
		case 1:
			return POSITION_CENTER;
		case 2:
			return POSITION_RIGHT;
		default:
			return POSITION_LEFT;
		}
	}
}
