package com.priberix.printassistant.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 界面基类: 按 getLayoutId 设置布局, 再初始化打印回调, 视图与监听
 */
public abstract class BaseActivity2 extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initPrintCallback();
        initViews();
        bindListeners();
    }

    protected abstract int getLayoutId();

    protected abstract void initPrintCallback();

    protected abstract void initViews();

    protected abstract void bindListeners();
}
