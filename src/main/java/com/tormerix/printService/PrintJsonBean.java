/*
 * Holds one entry of a JSON print layout and translates its raw values into the sizes, alignments
 * and heights the print pipeline uses. The constructor reads each key in its own try block, so a
 * missing or mistyped key only logs a stack trace. That field then keeps its default: null for
 * content_type, size, content and position, and 0 for the int fields. The getters map the type and
 * position strings onto the class constants. The size and height tables turn small level numbers
 * into pixel dimensions for barcodes and QR codes.
 */
package com.tormerix.printService;

import android.os.Environment;

import com.tormerix.log.LogUtil;
import com.tormerix.zxing.utils.QRUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonBean {
	
	public static final int POSITION_UNKOWN = 8;
	public static final int CONTENTTYPE_UNKOWN = 0;
	public static final int CONTENTTYPE_TXT = 1;
	public static final int CONTENTTYPE_JPG = 2;
	public static final int CONTENTTYPE_YWM = 3;
	public static final int CONTENTTYPE_EWM = 4;
	
	public static final int FONT_SIZE1 = 16;
	public static final int FONT_SIZE2 = 24;
	public static final int FONT_SIZE3 = 36;
	
	public final static int ONE_SIZE = 128;
	public final static int ONE_SIZE2 = 118;
	public final static int ONE_LELVEL_SIZE = 38;
	
	public final static int ONE_HEIGHT = 70;
	public final static int ONE_LELVEL_HEIGHT = 20;
	
	/**
	 * These alignment codes differ from DataCollecter's LEFT/CENTER/RIGHT values (0/1/2), so the
	 * caller translates between them.
	 */
	public static final int LEFT = 5;
	public static final int CENTER = 6;
	public static final int RIGHT = 7;
	
	private String content_type;		//打印内容类型
	private Integer size;	//字体大小
	private String content;	//内容
	private String position;	//位置
	private int offset;	//偏移量
	private int bold;	//为1时加粗
	private int italic;	//为1时斜体
	private int height;	//一维码高度
	
	
	public PrintJsonBean(JSONObject obj){
		try {
			content_type = obj.getString("content-type");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			size = obj.getInt("size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			content = obj.getString("content");
			LogUtil.si(getClass(), "获取的content为 = " + content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			position = obj.getString("position");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			offset = obj.getInt("offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			bold = obj.getInt("bold");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			italic = obj.getInt("italic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			height = obj.getInt("height");
			
			// Only one-dimensional entries have their height converted from a level to pixels
			// here, and only when the height key was read. getHeight therefore returns pixels for
			// barcodes but the raw value for every other type.
			if (content_type.equals("one-dimension")) {
				height = getBMPheight(height);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.si(getClass(), "content_type:" + content_type);
		LogUtil.si(getClass(), "size:" + size);
		LogUtil.si(getClass(), "content:" + content);
		LogUtil.si(getClass(), "position:" + position);
		LogUtil.si(getClass(), "offset:" + offset);
		LogUtil.si(getClass(), "bold:" + bold);
		LogUtil.si(getClass(), "height:" + height);
		
	}
	
	public int getContentType(){
		if (content_type.equals("txt")) {
			return CONTENTTYPE_TXT;
		}
		if (content_type.equals("jpg")) {
			return CONTENTTYPE_JPG;
		}
		if (content_type.equals("one-dimension")) {
			return CONTENTTYPE_YWM;
		}
		if (content_type.equals("two-dimension")) {
			return CONTENTTYPE_EWM;
		}
		return CONTENTTYPE_UNKOWN;
	}
	
	public int getSize(){
		if (content_type.equals("txt")) {
			// Text sizes 1, 2 and 3 become 16, 24 and 36; any other value, such as 20, is returned
			// unchanged as a font size.
			if (size == 1) {
				return FONT_SIZE1;
			}else if (size == 2) {
				return FONT_SIZE2;
			}else if (size == 3) {
				return FONT_SIZE3;
			}
			return size;
		}
		if (content_type.equals("one-dimension")) {
			return getBMPsize(size);
		}
		if (content_type.equals("two-dimension")) {
			return getBMPsize2(size);
		}
		return size;
	}
	
	public String getContent(){
		return content;
	}
	
	public int getPosition(){
		// Matching is by suffix, so any value ending in left, center or right works; a string
		// matching none of them falls back to LEFT.
		if (position.endsWith("left")) {
			return PrintJsonBean.LEFT;
		}
		if (position.endsWith("center")) {
			return PrintJsonBean.CENTER;
		}
		if (position.endsWith("right")) {
			return PrintJsonBean.RIGHT;
		}
		return PrintJsonBean.LEFT;
	}
	
	public int getOffset(){
		return offset;
	}
	
	public boolean getBold(){
		return bold == 1 ? true : false;
	}
	
	public boolean getItalic(){
		return italic == 1 ? true : false;
	}
	
	public int getHeight(){
		// A height of -1 becomes 50. For one-dimensional entries -1 never reaches this point,
		// because the constructor has already mapped it through getBMPheight to 70.
		return height == -1 ? 50 : height;
	}
	
	public String getYWMUrlPath(String content,int width,int height,int index){
		// The returned path is built here, separately from QRUtil, using the same ywm<index>.bmp
		// name that is passed to it. An IOException is only logged, and the path is still
		// returned.
		String path = Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/ywm"+index+".bmp";
		try {
			QRUtil.getBarcodeWriteFile(content, width, height, "ywm"+index+".bmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	public String getEWMUrlPath(String content,int width,int index){
		String path = Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/ewm"+index+".bmp";
		try {
			QRUtil.getRQWriteFile(content, width, "ewm"+index+".bmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	public String getJPGUrlPath(String content){
		// Returns a fixed path whatever content is passed in.
		String path = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg.bmp";
		
		return path;
	}
	
	public int getBMPsize(int size){
		// Levels 0 and 1 both give 128, 2 gives 256 and 3 gives 384; any other value falls back to
		// 128.
		switch (size) {
		case 0:
			return ONE_SIZE;
		case 1:
			return ONE_SIZE;
		case 2:
			return ONE_SIZE*2;
		case 3:
			return ONE_SIZE*3;

		default:
			return ONE_SIZE;
		}
	}
	
	public int getBMPsize2(int size){
		// Each level above 1 adds 38 to 118, so level 3 gives 118+76 = 194 and level 8 gives 384;
		// levels outside 1 to 8 give 118.
		switch (size) {
		case 1:
			return ONE_SIZE2;
		case 2:
			return ONE_SIZE2+ONE_LELVEL_SIZE;
		case 3:
			return ONE_SIZE2+ONE_LELVEL_SIZE*2;
		case 4:
			return ONE_SIZE2+ONE_LELVEL_SIZE*3;
		case 5:
			return ONE_SIZE2+ONE_LELVEL_SIZE*4;
		case 6:
			return ONE_SIZE2+ONE_LELVEL_SIZE*5;
		case 7:
			return ONE_SIZE2+ONE_LELVEL_SIZE*6;
		case 8:
			return ONE_SIZE2+ONE_LELVEL_SIZE*7;
			
		default:
			return ONE_SIZE2;
		}
	}
	
	public int getBMPheight(int height){
		// Level 1 gives 70, 2 gives 90 and 3 gives 110; anything else, including -1 or 0, gives
		// 70.
		switch (height) {
		case 1:
			return ONE_HEIGHT;
		case 2:
			return ONE_HEIGHT+ONE_LELVEL_HEIGHT;
		case 3:
			return ONE_HEIGHT+ONE_LELVEL_HEIGHT*2;

		default:
			return ONE_HEIGHT;
		}
	}
}
