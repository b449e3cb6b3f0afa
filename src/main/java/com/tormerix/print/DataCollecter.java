/*
 * Turns print content into printer dot data. Text is encoded as GB18030 bytes and handed to native
 * routines from the bw_printer_collecter library, and the params' no-feed flag picks which routine
 * runs. Bitmaps are rasterised in Java into 48-byte rows of 1-bit dots. The static block runs the
 * first time the class is used and records in ServiceManager whether the native library loaded, so
 * calling the empty init() is enough to trigger that step.
 */
package com.tormerix.print;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.printService.PrintParams;
import com.tormerix.services.ServiceManager;
import com.tormerix.verify.DataVerify;

import java.io.UnsupportedEncodingException;

public class DataCollecter {

	public final static int FONT_16x16 = 0;
	public final static int FONT_24x24 = 1;
	public final static int FONT_32x32 = 2;
	public final static int FONT_16x16_B = 10;
	public final static int FONT_24x24_B = 11;
	public final static int FONT_32x32_B = 12;

	public final static int ST = 0;
	public final static int FS = 1;
	public final static int KT = 2;

	public final static int LEFT = 0;
	public final static int CENTER = 1;
	public final static int RIGHT = 2;

	public final static int ZOOM_1X1 = 0;
	public final static int ZOOM_1X2 = 1;
	public final static int ZOOM_2X1 = 2;
	public final static int ZOOM_2X2 = 3;
	public final static int ZOOM_3X2 = 4;
	public final static int ZOOM_4X3 = 5;

	/**
	 * A printed row is 48 bytes and each bit is one dot, which gives the 384 dots of ONEPIXS; the
	 * bitmap buffer below is indexed in these 48-byte rows.
	 */
	public final static int ONELINE = 48;
	public final static int ONEPIXS = 384;
	public final static int ONETIME = 20;

	static {
		// 加载打印数据库，并记录是否存在
		try {
			System.loadLibrary("bw_printer_collecter");
			LogUtil.si(DataVerify.class, "Existing bw_printer_collecter library");
			ServiceManager.getInstence().setPrintLibExist(true);
		} catch (Throwable e) {
			LogUtil.si(DataVerify.class, "No bw_printer_collecter library");
			ServiceManager.getInstence().setPrintLibExist(false);
		}
	}

	public static void init() {

	}

	/**
	 * 获取打印文字数据
	 */
	public static byte[] getTextPrintData(String sData, PrintParams param) {
		// Null text or null params yield null rather than dot data.
		if (sData == null || param == null) {
			return null;
		}
		byte[] pData = null;

		try {
			pData = sData.getBytes("GB18030");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.se(DataCollecter.class, "Get ready to get the TEXT data！！！！");
		// Both native routines take the same arguments; only the params' no-feed flag decides
		// which one is called.
		if (param.isNoFeed()) {
			LogUtil.se(DataCollecter.class, "NoFeed！！！！");
			return GetPrintDataByFontTypeNoFeed(param.getFormat(), pData, pData.length, param.getLinespace()
					, param.getAlign(), param.getZoom(), param.getFontType());
		}

		return GetPrintDataByFontType(param.getFormat(), pData, pData.length, param.getLinespace()
				, param.getAlign(), param.getZoom(), param.getFontType());
	}

	/**
	 * 获取打印图片数据
	 */
	public static byte[] getBmpPrintData(Bitmap bmp, PrintParams param) {
		// 初始化单位数据，每行48个字节
			byte[] buffer = new byte[(bmp.getHeight() + param.getLinespace()) * ONELINE];

			int w = bmp.getWidth();// 获取bmp的宽度
			int h = bmp.getHeight(); // 获取bmp的高度

			LogUtil.si(DataCollecter.class, "pixwidth " + w);
			LogUtil.si(DataCollecter.class, "pixheight " + h);
			// Bytes needed per bitmap row, rounded up: a 200-pixel-wide image needs (200+7)/8 = 25
			// bytes.
			int linewidth = (w + 7) / 8;
			LogUtil.si(DataCollecter.class, "linewidth " + linewidth);

			int start = 0;
			switch (param.getAlign()) {
			case LEFT:
				start = 0;
				break;
			case CENTER:
				// Centring shifts the image by whole bytes: with 25 bytes used, start = (48-25)/2
				// = 11, which leaves 11 bytes on the left and 12 on the right.
				start = (ONELINE - linewidth) / 2;
				break;
			case RIGHT:
				start = ONELINE - linewidth;
				break;
			}
			// Only the first h rows are filled; the linespace rows allocated after them stay zero
			// and print as blank space below the image.
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {

					int color = bmp.getPixel(j, i);
					int red = (color & 0x00ff0000) >> 16;
					int green = (color & 0x0000ff00) >> 8;
					int blue = (color & 0x000000ff);

					// A pixel prints black only when this value is 95 or less. White (255,255,255)
					// gives 255.
					int gray = (red * 30 + green * 59 + blue * 11) / 100;

					// 灰度不大于95的像素打印为黑点
					int temp = 0;
					if (gray <= 95) {
						temp = 1;
					}
					// Pixels are packed most significant bit first. For example, pixel j=10 lands
					// in byte start+1 at bit 7-2=5, which is mask 0x20. The OR keeps the bits
					// already set in that byte.
					buffer[i * ONELINE + start + j / 8] |= temp << (7 - j % 8);

				}
			}

			return buffer;
	}

	/**
	 * 调用C语言接口 获取打印数据
	 */
	public static native byte[] GetPrintData(int format, byte[] data, int length, int line, int level, int con);

	/**
	 * 调用C语言接口 按字体类型获取打印数据
	 */
	public static native byte[] GetPrintDataByFontType(int format, byte[] data, int length, int line, int align, int con,
			int fontType);

	public static native byte[] GetPrintDataByFontTypeNoFeed(int format, byte[] data, int length, int line, int align, int con,
			int fontType);

	/**
	 * 调用本地代码生成图片打印数据
	 */
	public static native byte[] GetBitmapPrintData(Bitmap bmp, int level, int line);
}
