package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/**
 * 扫码界面（zbar入口），解码同样使用zxing。
 */
public class ZbarScanActivity extends MipcaActivityCapture {
}
