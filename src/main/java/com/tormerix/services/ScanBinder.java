/*
 * Starts a barcode scan for a JavaScript caller and routes the result back through a
 * BarcodeBroadcastReceiver bound to the caller's callback. Both start methods store the callback
 * and timeout and register the receiver for "BarcodeResultAction". When the
 * ro.scan.ifscanservicesupport property is "true" they broadcast to a system scan service;
 * otherwise they open a scan screen in this app. startScan uses the ZXing capture screen and may
 * ask for a special scan type, while startScanZbar uses the ZBar screen.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanBinder extends BaseService{
	/* 扫码回调函数*/
	private OnBarcodeCallBack barcode_callback = null;
	/**
	 * Replaced on every start call. registerResultReceiver registers whichever receiver this field
	 * holds at that moment.
	 */
	private BarcodeBroadcastReceiver receiver = null;
	
	public ScanBinder(Context context) {
		LogUtil.si(this.getClass(), "Create the scan handle");
		androidContext = context;
	}
	
	@JavascriptInterface
	public void startScan(long timeOut, OnBarcodeCallBack barcodeCallBack) throws Exception{
		LogUtil.si(this.getClass(), "Jump to the scan interface");
		validateMinNumber(timeOut, "timeout", 0);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		// The timeout is stored in the shared GlobalTransData rather than passed in the Intent.
		GlobalTransData.getInstance().ScanTimeout = timeOut;
		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		if (receiver == null) {
			LogUtil.si(this.getClass(), "receiver is empty");
		}
		if (filter == null) {
			LogUtil.si(this.getClass(), "filter is empty");
		}
		if (androidContext == null) {
			LogUtil.si(this.getClass(), "mContext is empty");
		}
		// The receiver is registered before the scan starts, so a quick result from the scanner is
		// not missed.
		registerResultReceiver(filter);
		String ifscanservicesupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if (ifscanservicesupport != null && ifscanservicesupport.equals("true")) {
			LogUtil.si(this.getClass(), "There is a scan service，do not use local resources");
			String SpecialScan = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			// With a scan service present, ro.scan.ifusespecialscan set to "true" selects the
			// SPECIAL_SCAN broadcast, which carries ro.scan.specialscantype (default "1").
			// Otherwise the ZXING_SCAN broadcast is sent.
			if (SpecialScan != null && SpecialScan.equals("true")) {
				LogUtil.si(this.getClass(), "Special scan code for system configuration!");
				String SpecialScanType = AppUtil.getProp("ro.scan.specialscantype", "1");
				LogUtil.si(this.getClass(), "Sweep code coding " + SpecialScanType);
				Intent it = new Intent("android.intent.action.SPECIAL_SCAN");
				it.putExtra("ro.scan.specialscantype", SpecialScanType);
				androidContext.sendBroadcast(it);
			} else {
				Intent it = new Intent("android.intent.action.ZXING_SCAN");
				androidContext.sendBroadcast(it);
			}
		}else {
			// Without a scan service, the local capture screen is opened in a new task, which
			// Android requires when androidContext is not an Activity.
			DataVerify.getInstance().verifyScan();
			Intent intent = new Intent();  
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setClass(androidContext, MipcaActivityCapture.class);  
	        androidContext.startActivity(intent);
		}
	}

	@JavascriptInterface
    public void startScanZbar(long timeout, OnBarcodeCallBack barcodeCallBack) throws Exception{
        LogUtil.si(this.getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		registerResultReceiver(filter);
		// Unlike startScan, the service path here always sends ZXING_SCAN, and the local path
		// opens ZbarScanActivity without calling verifyScan.
		String ifscanservicesupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if (ifscanservicesupport != null && ifscanservicesupport.equals("true")) {
			LogUtil.si(this.getClass(), "There is a scan service，do not use local resources");
			Intent it = new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(it);
		}else {
			Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, ZbarScanActivity.class);
            androidContext.startActivity(intent);
        }
    }

	/**
	 * The result comes from this app's scan screen, so other apps may not send it (API 33+); where the
	 * device has a scan service, that service sends it from its own app.
	 */
	private void registerResultReceiver(IntentFilter filter) {
		// The third argument is true only when the property reads exactly "true"; a missing (null)
		// property gives false.
		registerReceiver(receiver, filter, "true".equals(AppUtil.getProp("ro.scan.ifscanservicesupport", null)));
	}
}
