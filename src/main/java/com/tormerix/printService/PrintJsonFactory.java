/*
 * Builds a print job from a JSON document whose spos array lists the items in print order.
 * AddToPrintService clears PrintService's cache and turns every array element into a
 * PrintJsonBean. It then walks the beans in order, sets the font format and alignment on one
 * shared PrintParams, and reports each item's expected height to DataVerify. Finally it appends
 * each item's text or bitmap data to the current cache. Image entries consume the caller's bitmap
 * array in sequence, so the bitmaps must be supplied in the same order as the jpg entries appear.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.verify.DataVerify;
import com.tormerix.zxing.utils.QRUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonFactory {
	
	private JSONObject Jpaser = null;
	private Bitmap[] bitmaps = null;
	/**
	 * Index of the next caller-supplied bitmap to use. It is reset to 0 on every AddToPrintService
	 * call, so repeated calls reuse the array from the start.
	 */
	private int bitmapIndex = 0;
	private List<PrintJsonBean> printJsonBeans = null;
	
	public PrintJsonFactory(String str,Bitmap[] b) throws JSONException {
		try {
			Jpaser = new JSONObject(str);
			bitmaps = b;
		} catch (JSONException e) {
			e.printStackTrace();
			// The exception is rethrown after logging, so a malformed string never yields a
			// factory.
			throw e;
		}
	}
	
	public void AddToPrintService(PrintParams param) throws JSONException {
		// The cache is cleared before parsing, so a missing spos array still leaves it empty.
		PrintService.getInstance().cleanCache();
		
		try {
			printJsonBeans = new ArrayList<PrintJsonBean>();
			
			JSONArray spos = Jpaser.getJSONArray("spos");
			// Every bean is built before any data is added, so a JSONException from the array
			// lookup stops the call before anything reaches the cache.
			for (int i = 0; i < spos.length(); i++) {
				LogUtil.si(getClass(), "Get the " + (i+1) + " JSON data");
				PrintJsonBean bean = new PrintJsonBean((JSONObject)spos.opt(i));
				printJsonBeans.add(bean);
			}
			bitmapIndex = 0;
			for (int i = 0; i < printJsonBeans.size(); i++) {
				AddData(printJsonBeans.get(i), param);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private void AddData(PrintJsonBean bean,PrintParams param){
		switch (bean.getContentType()) {
		case PrintJsonBean.CONTENTTYPE_UNKOWN:
			LogUtil.si(getClass(), "-------Adding unknown print data------");
			break;
		case PrintJsonBean.CONTENTTYPE_TXT:
			LogUtil.si(getClass(), "-------Add text print data------");
			// The bean has already mapped the size to 16, 24 or 36. Here 36 selects the 32x32 font
			// and any unlisted size falls back to 24x24. The value given to verifyPrint is the
			// font height plus the param's line spacing, for example 24 + 4 = 28.
			switch (bean.getSize()) {
			case PrintJsonBean.FONT_SIZE1:
				if (bean.getBold()) {
					param.setFormat(DataCollecter.FONT_16x16_B);
				}else {
					param.setFormat(DataCollecter.FONT_16x16);
				}
				DataVerify.getInstance().verifyPrint(16 + param.getLinespace());
				break;
			case PrintJsonBean.FONT_SIZE2:
				if (bean.getBold()) {
					param.setFormat(DataCollecter.FONT_24x24_B);
				}else {
					param.setFormat(DataCollecter.FONT_24x24);
				}
				DataVerify.getInstance().verifyPrint(24 + param.getLinespace());
				break;
			case PrintJsonBean.FONT_SIZE3:
				if (bean.getBold()) {
					param.setFormat(DataCollecter.FONT_32x32_B);
				}else {
					param.setFormat(DataCollecter.FONT_32x32);
				}
				DataVerify.getInstance().verifyPrint(32 + param.getLinespace());
				break;

			default:
				if (bean.getBold()) {
					param.setFormat(DataCollecter.FONT_24x24_B);
				}else {
					param.setFormat(DataCollecter.FONT_24x24);
				}
				DataVerify.getInstance().verifyPrint(24 + param.getLinespace());
				break;
			}
			// Translates the bean's position codes 5/6/7 into DataCollecter's 0/1/2. Because param
			// is shared, the chosen format and alignment stay set on it for the items that follow.
			switch (bean.getPosition()) {
			case PrintJsonBean.LEFT:
				param.setAlign(DataCollecter.LEFT);
				break;
			case PrintJsonBean.CENTER:
				param.setAlign(DataCollecter.CENTER);
				break;
			case PrintJsonBean.RIGHT:
				param.setAlign(DataCollecter.RIGHT);
				break;
			}
			PrintService.getInstance().addTextToCurCache(bean.getContent(), param);
			break;
		case PrintJsonBean.CONTENTTYPE_JPG:
			LogUtil.si(getClass(), "-------Adding JPG to print data------");
			switch (bean.getPosition()) {
			case PrintJsonBean.LEFT:
				param.setAlign(DataCollecter.LEFT);
				break;
			case PrintJsonBean.CENTER:
				param.setAlign(DataCollecter.CENTER);
				break;
			case PrintJsonBean.RIGHT:
				param.setAlign(DataCollecter.RIGHT);
				break;
			}
			
			// Each jpg entry takes the next bitmap, so the array needs at least as many bitmaps as
			// there are jpg entries.
			DataVerify.getInstance().verifyPrint(bitmaps[bitmapIndex].getHeight());
			PrintService.getInstance().addBmpToCurCache(bitmaps[bitmapIndex++], param);
			break;
		case PrintJsonBean.CONTENTTYPE_YWM:
			LogUtil.si(getClass(), "-------Adding one-dimensional print data------");
			switch (bean.getPosition()) {
			case PrintJsonBean.LEFT:
				param.setAlign(DataCollecter.LEFT);
				break;
			case PrintJsonBean.CENTER:
				param.setAlign(DataCollecter.CENTER);
				break;
			case PrintJsonBean.RIGHT:
				param.setAlign(DataCollecter.RIGHT);
				break;
			}
			
			DataVerify.getInstance().verifyPrint(bean.getHeight());
			// The barcode width comes from getSize (128, 256 or 384) and its height from
			// getHeight, the same height reported to verifyPrint just above.
			PrintService.getInstance().addBmpToCurCache(QRUtil.getBarcodeBMP(bean.getContent(), bean.getSize(),bean.getHeight()), param);
			break;
		case PrintJsonBean.CONTENTTYPE_EWM:
			LogUtil.si(getClass(), "-------Adding two-dimensional print data------");
			switch (bean.getPosition()) {
			case PrintJsonBean.LEFT:
				param.setAlign(DataCollecter.LEFT);
				break;
			case PrintJsonBean.CENTER:
				param.setAlign(DataCollecter.CENTER);
				break;
			case PrintJsonBean.RIGHT:
				param.setAlign(DataCollecter.RIGHT);
				break;
			}
			
			DataVerify.getInstance().verifyPrint(bean.getSize());
			// The QR code is created from one size value taken from getBMPsize2, and that same
			// value is what was reported to verifyPrint as the height.
			PrintService.getInstance().addBmpToCurCache(QRUtil.createQRCode(bean.getContent(),bean.getSize()), param);
			break;
		}
	}
	
}
