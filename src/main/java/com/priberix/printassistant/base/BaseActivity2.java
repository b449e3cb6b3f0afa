/*
 * Base for the app's screens. onCreate adds the activity to the application's list when that list
 * exists and makes it the current activity in AppContextHolder. It then calls the four abstract
 * hooks in a fixed order, so the layout is set before views are found and listeners bound.
 * onResume makes it current again, because any other BaseActivity2 created or resumed meanwhile
 * took that slot, and onDestroy dismisses the loading dialog and leaves the list. The rest are
 * toast, loading and dialog helpers, several of them plain aliases of one another.
 */
package com.priberix.printassistant.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.priberix.printassistant.AppContextHolder;
import com.priberix.printassistant.BaseApplication;
import com.priberix.printassistant.R;
import com.priberix.printassistant.view.dialog.CommonDialog;

/**
 * 界面基类: 按 getLayoutId 设置布局, 再初始化打印回调, 视图与监听. It registers itself with the
 * application and AppContextHolder, and holds the screen's loading dialog, message dialog,
 * confirm dialog (commonDialog) and toast.
 */
public abstract class BaseActivity2 extends FragmentActivity {

    /**
     * Set in onCreate and read again in onDestroy to leave the activity list.
     */
    protected BaseApplication application;
    protected CommonDialog commonDialog;
    private CommonDialog messageDialog;
    /**
     * Created on the first showLoading and reused after that, so there is at most one loading
     * dialog per screen.
     */
    private ProgressDialog loadingDialog;
    /**
     * The last toast shown, kept only so the next one can cancel it.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (BaseApplication) getApplication();
        if (application.activities != null) {
            application.activities.add(this);
        }
        AppContextHolder.setCurrentActivity(this);
        // The layout must be set before initViews, or its findViewById lookups return null.
        setContentView(getLayoutId());
        initPrintCallback();
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContextHolder.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving its window.
        dismissLoading();
        if (application.activities != null) {
            application.activities.remove(this);
        }
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected abstract void initPrintCallback();

    protected abstract void initViews();

    protected abstract void bindListeners();

    public void showToast(int resId, int duration) {
        showToastText(getString(resId), duration);
    }

    public void showToast(String text, int duration) {
        showToastText(text, duration);
    }

    public void showMessage(int resId, int millis) {
        showMessage(getString(resId), millis);
    }

    public void showMessage(String text, int millis) {
        // Only two lengths exist: for example, 3000 gives LENGTH_LONG, while 2000 or less gives
        // LENGTH_SHORT, and the exact millis are not kept.
        showToastText(text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /** Any thread; a new text replaces the one still shown. */
    public void showToastText(final String text, final int duration) {
        // runOnUiThread runs at once on the UI thread and posts from any other thread, so toast is
        // only touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                // The application context keeps the toast from holding this activity.
                toast = Toast.makeText(getApplicationContext(), text, duration);
                toast.show();
            }
        });
    }

    public void showLoading(String text) {
        showLoading(text, true);
    }

    /**
     * Repeated calls only change the message and cancelable flag of the one dialog and never show
     * a second copy.
     */
    public void showLoading(String text, boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(text);
        loadingDialog.setCancelable(cancelable);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void showProgress(String text) {
        showLoading(text);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideLoading() {
        dismissLoading();
    }

    public void dismissProgress() {
        dismissLoading();
    }

    /** A message with one button that closes it; a new message replaces the one shown. */
    public void showMessageDialog(String text) {
        if (messageDialog != null) {
            messageDialog.close();
        }
        final CommonDialog dialog = CommonDialog.newInstance(0, text, 0, 0, R.string.sure);
        dialog.setCallback(new CommonDialog.ButtonClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                // Only the right button closes it; the left callback does nothing.
                dialog.close();
            }
        });
        messageDialog = dialog;
        dialog.show(this);
    }

    public void showErrorDialog(String text) {
        showMessageDialog(text);
    }

    /** Cancel and OK report to the listener, which closes the dialog kept in commonDialog. */
    public void showConfirmDialog(String text, CommonDialog.ButtonClickListener listener) {
        // Each call makes a new dialog and overwrites commonDialog, so subclasses can reach only
        // the latest one.
        commonDialog = CommonDialog.newInstance(0, text, 0, R.string.cancel, R.string.sure);
        commonDialog.setCallback(listener);
        commonDialog.show(this);
    }
}
