/*
 * Main screen that identifies the device by its MAC address and asks the server to switch order
 * receiving on or off. While receiving is on, it binds and schedules PollingService. Order numbers
 * that are typed or scanned go to printOrders, which only asks the server to queue them; the test
 * button prints a device information block locally through PrinterUtil. receiveState is the shared
 * flag: it gates input and scanning and drives updateButtons, and it is changed by the success
 * callback of updateReceiveStatus and by EventBus events. Each server call picks the plain or the
 * partner_ prefixed API name from the chain store setting, and the user must first choose that
 * setting in showAdDeviceChooser when it is 0.
 */
package com.priberix.printassistant;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerix.services.PrinterBinder;
import com.tormerix.services.ServiceManager;
import com.priberix.printassistant.activity.MipcaActivityCapture;
import com.priberix.printassistant.base.BaseActivity2;
import com.priberix.printassistant.busevent.BaseEvent;
import com.priberix.printassistant.busevent.ConfirmScanResult;
import com.priberix.printassistant.callback.Callback;
import com.priberix.printassistant.manager.SoundPlayer;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.printer.ElapsedTimer;
import com.priberix.printassistant.printer.PrintStatusListener;
import com.priberix.printassistant.printer.PrinterUtil;
import com.priberix.printassistant.model.AdDeviceInfo;
import com.priberix.printassistant.model.BaseDto;
import com.priberix.printassistant.model.DeviceInfoData;
import com.priberix.printassistant.model.ListWmsPrintData;
import com.priberix.printassistant.model.WmsPrintData;
import com.priberix.printassistant.network.ApiData;
import com.priberix.printassistant.network.DataCallback;
import com.priberix.printassistant.network.params.PrintOrdersParams;
import com.priberix.printassistant.network.params.QueryDeviceParams;
import com.priberix.printassistant.network.params.UpdateStatusParams;
import com.priberix.printassistant.service.PollingService;
import com.priberix.printassistant.update.VersionCheckManager;
import com.priberix.printassistant.update.VersionInfo;
import com.priberix.printassistant.util.ClickUtil;
import com.priberix.printassistant.util.DeviceUtil;
import com.priberix.printassistant.util.NetworkUtil;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.ServiceHelper;
import com.priberix.printassistant.util.StringUtils;
import com.priberix.printassistant.util.ViewUtils;
import com.priberix.printassistant.view.ScanInputLayout;
import com.priberix.printassistant.view.dialog.CheckUpdateNewDialog;
import com.priberix.printassistant.view.dialog.ChooseAdDeviceDialog;
import com.priberix.printassistant.view.dialog.CodeInputDialog;
import com.priberix.printassistant.view.dialog.CommonDialog;
import com.material.widget.PaperButton;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity2 implements
        View.OnClickListener, ScanInputLayout.InputCallBack,
        ScanInputLayout.ScanCallBack {

    private TextView rightTitleTxt;
    private ImageView stateImg, receivingImg, zxingImg;
    private RelativeLayout stateLayout;
    private ScanInputLayout scanInput;
    private TextView storeNameTxt, shopNameTxt, printNumTxt, deviceIdTxt;
    private PaperButton leftBtn, rightBtn;
    private CodeInputDialog codeInputDialog;
    /**
     * Null until queryDevice succeeds with a record; until then the test print uses
     * emptyPrintJson.
     */
    private DeviceInfoData deviceInfo;
    /**
     * Taken from the server device record. handleOrderNum refuses input while it is empty, and
     * queryDevice opens the code input dialog when the record has none.
     */
    private String deviceId;
    /**
     * Only -1 and 1 are used. It is set to the requested state only in updateReceiveStatus's
     * success callback, and reset to -1 by events 2 and 3.
     */
    private int receiveState = -1; // -1:未接单 1：接单
    private List<WmsPrintData> printDataList = new ArrayList<>();
    /**
     * Fallback test print content, in the same spos layout that buildPrintContent produces.
     */
    private String emptyPrintJson = "{\"spos\":[{\"content\":\"无法打印设备相关信息\",\"content-type\":\"txt\",\"position\":\"center\",\"size\":\"2\"}]}";
    /**
     * Set only while the service connection is up; stopOrExit reads its queue to warn about
     * unfinished jobs.
     */
    private PollingService.PrintServiceApi pollingBinder;
    /**
     * True only when bindService accepted the binding. unbindPolling clears it before unbinding,
     * so unbindService runs at most once per successful bind.
     */
    private boolean pollingBound;
    private ChooseAdDeviceDialog adDeviceDialog;

    /**
     * Time of the last back press that only showed the exit toast; exitActivity needs another
     * press within 2000 ms of it.
     */
    private long lastBackPressTime;
    //延时提示框
    private PrintStatusListener printCallback;
    //未完成的打印任务队列
    private ConcurrentLinkedQueue pendingQueue;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast throws ClassCastException if the bound service returns a binder of another
            // type.
            pollingBinder = (PollingService.PrintServiceApi) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            pollingBinder = null;
        }
    };

    /**
     * Builds six centred text lines from the device record, the MAC address and the app version.
     * As side effects it sets two fonts and a 2-line bottom paper feed on the shared printer
     * before anything is printed. An exception thrown before spos is added returns "{}".
     */
    private String buildPrintContent(DeviceInfoData data) {
        JSONObject printObj = new JSONObject();
        try {
            JSONArray spos = new JSONArray();
            //设置普通字体
            ServiceManager.getInstence().getPrinter().setPrintFont("simsun.ttc");
            //设置打印字体asserts目录
            ServiceManager.getInstence().getPrinter().setPrintFontByAsserts("songti.ttf");

            //商家名称
            JSONObject venderObj = buildTextItem(getString(R.string.store_name, data.getVenderName()));
            spos.put(venderObj);
            //店铺名称
            JSONObject storeObj = buildTextItem(getString(R.string.shop_name, data.getErpStoreName()));
            spos.put(storeObj);
            //打印机编号
            JSONObject printerObj = buildTextItem(getString(R.string.printer_num, data.getCode()));
            spos.put(printerObj);
            //设备ID
            JSONObject deviceObj = buildTextItem(getString(R.string.device_id, data.getDeviceId()));
            spos.put(deviceObj);
            //MAC地址
            JSONObject macObj = buildTextItem(getString(R.string.mac_address, DeviceUtil.getMacAddress(this)));
            spos.put(macObj);
            //App版本号
            JSONObject versionObj = buildTextItem(getString(R.string.version, ViewUtils.getVersionName(this)));
            spos.put(versionObj);

            printObj.put("spos", spos);
            //打印之后走纸2行
            ServiceManager.getInstence().getPrinter().printBottomFeedLine(2);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return printObj.toString();
    }

    /**
     * 构造打印内容文本
     *
     * @param text  文字内容
     */
    private JSONObject buildTextItem(String text) {
        //文本行
        JSONObject textObj = new JSONObject();
        // Fixed style for every line: size 2, centred, offset 0, no bold or italic, height -1,
        // with all values given as strings.
        try {
            textObj.put("content-type", "txt");
            textObj.put("content", text);
            textObj.put("size", "2");
            textObj.put("position", "center");
            textObj.put("offset", "0");
            textObj.put("bold", "0");
            textObj.put("italic", "0");
            textObj.put("height", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return textObj;
    }

    @Override
    public void onConfirm(String input, int inputType) {
        // Typed input and scan results (event 4) both end in handleOrderNum.
        handleOrderNum(input);
    }

    /**
     * Checks run in order: empty text, missing deviceId, receiving off, then not a number. Each
     * failure shows its own toast and stops. A valid input such as "12345" is sent as a
     * one-element list with type 2.
     */
    private void handleOrderNum(String readText) {
        long orderNum;
        List<Long> orderNums;
        if (StringUtils.isEmpty(readText)) {
            showToast(R.string.order_num_empty, Toast.LENGTH_LONG);
            return;
        }
        if (StringUtils.isEmpty(deviceId)) {
            showToast(R.string.deviceid_num_empty, Toast.LENGTH_LONG);
            return;
        }

        if (receiveState == -1) {
            showToast(R.string.start_receive_order, Toast.LENGTH_LONG);
            return;
        }
        try {
            // Letters, blanks or values beyond the long range throw; for example "12a" shows the
            // input_right_order_num toast.
            orderNum = Long.valueOf(readText);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.input_right_order_num, Toast.LENGTH_LONG);
            return;
        }

        orderNums = new ArrayList<>();
        orderNums.add(orderNum);
        // Not cached. The server only queues the job, and onSuccess just reports that.
        printOrders(deviceId, 2, orderNums, false);
    }

    @Override
    public void onLeftClick(int inputType) {
        // Test print. printCallback shows the loading dialog and turns printer error codes into
        // dialogs.
        PrinterUtil.getInstance().print(deviceInfo == null ? emptyPrintJson : buildPrintContent(deviceInfo), null, printCallback);
    }

    @Override
    public void onRightClick(int inputType) {
        // Starting needs network, and stopping asks for confirmation first. In both cases
        // receiveState changes only when the server answers successfully.
        if (receiveState == -1) {
            if (NetworkUtil.isNetworkAvailable()) {
                updateReceiveStatus(DeviceUtil.getMacAddress(this), 1, false);
            } else {
                showToast(R.string.no_network, Toast.LENGTH_LONG);
            }
        } else {
            showConfirmDialog(getString(R.string.sure_stop_order), new CommonDialog.ButtonClickListener() {
                @Override
                public void onLeftClick() {
                    commonDialog.close();
                    commonDialog = null;
                }

                @Override
                public void onRightClick() {
                    commonDialog.close();
                    commonDialog = null;
                    updateReceiveStatus(DeviceUtil.getMacAddress(MainActivity.this), -1, false);
                }
            });
        }
        // Runs right after the request is sent, so it still shows the old state; the success
        // callback calls it again with the new one.
        updateButtons();
        Logger.debug("MainActivity", "rightClick");
    }

    @Override
    public void onInputClick(int inputType) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initPrintCallback() {
        // UI work is posted with runOnUiThread, so the loading dialog updates whichever thread
        // calls the listener.
        printCallback = new PrintStatusListener() {
            @Override
            public void onStart() {
                super.onStart();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(getString(R.string.pls_wait));
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
                super.onFinish();
            }

            @Override
            public void onError(final int errorCode, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
                Logger.debug("MainActivity", "errorCode = " + errorCode);
                // Over-heat, no-paper and other printer errors each get a message dialog; any
                // other code shows the message text as a toast.
                switch (errorCode) {
                    case PrinterBinder.PRINTER_ERROR_OVER_HEAT:
                        showMessageDialog(getString(R.string.over_heated));
                        break;
                    case PrinterBinder.PRINTER_ERROR_NO_PAPER:
                        showMessageDialog(getString(R.string.no_paper));
                        break;
                    case PrinterBinder.PRINTER_ERROR_OTHER:
                        showMessageDialog(getString(R.string.print_error));
                        break;
                    default:
                        showToast(message, Toast.LENGTH_LONG);
                        break;
                }
            }
        };

        printCallback.setTimer(new ElapsedTimer());
    }

    @Override
    protected void initViews() {
        scanInput = (ScanInputLayout) ViewUtils.findView(this, R.id.bc_bottom_layout);
        scanInput.getInputEdit().requestFocus();
        leftBtn = scanInput.getLeftBtn();
        rightBtn = scanInput.getRightBtn();
        zxingImg = scanInput.getZxingImg();
        zxingImg.setOnClickListener(this);
        leftBtn.setText(getString(R.string.print_test));
        leftBtn.setTextColor(getResources().getColor(R.color.common_blue));
        leftBtn.setColor(getResources().getColor(R.color.white));
        rightBtn.setText(getString(R.string.start_receive));

        stateLayout = (RelativeLayout) ViewUtils.findView(this, R.id.rel_state);
        stateImg = (ImageView) ViewUtils.findView(this, R.id.img_state);
        receivingImg = (ImageView) ViewUtils.findView(this, R.id.img_receiving_order);
        rightTitleTxt = (TextView) ViewUtils.findView(this, R.id.right_title_txt);
        storeNameTxt = (TextView) ViewUtils.findView(this, R.id.tv_store);
        shopNameTxt = (TextView) ViewUtils.findView(this, R.id.tv_shop);
        printNumTxt = (TextView) ViewUtils.findView(this, R.id.tv_print_num);
        deviceIdTxt = (TextView) ViewUtils.findView(this, R.id.tv_device_id);
        deviceIdTxt
                .setText(getString(R.string.device_id, DeviceUtil.getMacAddress(this)));
        deviceIdTxt.setOnClickListener(this);
        // At startup, with no network only the fail icon is shown and nothing else happens. A
        // chain store setting of 0 asks the user to pick a partner type first. Otherwise the
        // device is loaded, receiving is started and updates are checked.
        if (!NetworkUtil.isNetworkAvailable()) {
            stateImg.setImageResource(R.mipmap.receive_order_fail);
        } else if (PrefsProvider.getChainStoreConfig().isChainStore() == 0) {
            showAdDeviceChooser();
        } else {
            queryDevice(DeviceUtil.getMacAddress(this), false);
            // State 1 makes the success callback bind polling.
            updateReceiveStatus(DeviceUtil.getMacAddress(this), 1, false);
            checkUpdate();
        }
    }

    /**
     * Called only with a non-null record from queryDevice's success callback.
     */
    private void showDeviceInfo(DeviceInfoData deviceInfo) {
        storeNameTxt.setText(getString(R.string.store_name,
                deviceInfo.getVenderName()));
        shopNameTxt.setText(getString(R.string.shop_name,
                deviceInfo.getErpStoreName()));
        printNumTxt.setText(getString(R.string.printer_num,
                deviceInfo.getCode()));
    }

    @Override
    protected void bindListeners() {
        scanInput.setScanCallBack(this);
        scanInput.setInputCallBack(this);
        rightTitleTxt.setOnClickListener(this);
    }

    /**
     * For -1, the receiving icon is hidden, the state icon and layout are shown and the button
     * reads start. For 1 it is the reverse, and the button reads stop.
     */
    private void updateButtons() {
        receivingImg.setVisibility(receiveState == -1 ? View.GONE
                : View.VISIBLE);
        stateImg.setVisibility(receiveState == 1 ? View.GONE : View.VISIBLE);
        stateLayout.setVisibility(receiveState == 1 ? View.GONE
                : View.VISIBLE);
        rightBtn.setText(receiveState == -1 ? getString(R.string.start_receive)
                : getString(R.string.stop_receive));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                stopOrExit();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        ClickUtil.checkFastClick(view); // 检测快速点击
        switch (viewId) {
            case R.id.iv_zxing_scan:
                // Scanning is refused while not receiving; the capture screen is opened with
                // request code 1.
                if (receiveState == -1) {
                    showToast(R.string.start_receive_order, Toast.LENGTH_LONG);
                    return;
                }
                MipcaActivityCapture.launch(this, 1);
                break;
            case R.id.right_title_txt:
                stopOrExit();
                break;
            case R.id.tv_device_id:
                if (codeInputDialog == null) {
                    codeInputDialog = CodeInputDialog.newInstance();
                }
                // The dialog is created once and reused on later clicks; queryDevice may replace
                // it with a new one.
                codeInputDialog.show(this);
                break;
        }
    }

    /**
     * While receiving, this only tells the user to stop first. Otherwise, if the bound service
     * still has queued jobs, it asks for confirmation before exitActivity. With no binder or an
     * empty queue it goes straight to exitActivity.
     */
    private void stopOrExit() {
        // Drops the reference to any previous dialog without closing it.
        commonDialog = null;
        if (receiveState == 1) { // 还在接单中，提示是否停止接单
            showMessageDialog(getString(R.string.stop_receive_quit));
        } else {
            if (pollingBinder != null) {
                pendingQueue = pollingBinder.getQueue();
                if (pendingQueue != null && !pendingQueue.isEmpty()) {
                    showConfirmDialog(getString(R.string.sure_to_exit_with_queue), new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onLeftClick() {
                            commonDialog.close();
                            commonDialog = null;
                        }

                        @Override
                        public void onRightClick() {
                            commonDialog.close();
                            commonDialog = null;
                            exitActivity();
                        }
                    });
                } else {
                    exitActivity();
                }
            } else {
                exitActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling schedule and the service whenever the activity is destroyed, whatever
        // receiveState is.
        unbindPolling();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void unbindPolling() {
        // Stops the polling schedule and the service. Unbinding happens once per bindPolling, also
        // before the connection callback has arrived.
        ServiceHelper.stopPollingService(this, PollingService.class, null);
        if (pollingBound) {
            pollingBound = false;
            unbindService(serviceConnection);
        }
        stopService(new Intent(this, PollingService.class));
    }

    private void bindPolling() {
        // setPackage makes the action intent explicit, which bindService requires.
        Intent intent = new Intent("com.priberix.printassistant.pollservice").setPackage(getPackageName());
        pollingBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Starts the scheduled polling as well as binding; unbindPolling undoes both.
        ServiceHelper.startPollingService(this, 3, PollingService.class, null);
    }

    private void exitActivity() {
        // Exit needs two presses within 2000 ms. Presses at 0 and 1500 ms exit. Presses at 0 and
        // 2500 ms only show the toast again and restart the window from the second press.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(),
                    R.string.press_to_exit, Toast.LENGTH_SHORT)
                    .show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // Clears the receiving notification and stops polling before finishing.
            cancelNotification();
            unbindPolling();
            finish();
            application.exitApp();
        }
    }

    /**
     * @param orderNums 订单号
     */
    private void printOrders(String deviceId, int type, List<Long> orderNums,
                             boolean isCache) {
        // The loading dialog is dismissed in both callbacks.
        showLoading(getString(R.string.pls_wait));
        // A chain store value of 1 uses batchPrintOrder; any other value, 0 included, uses the
        // partner_ name. The same rule picks the names in queryDevice and updateReceiveStatus.
        ApiData.ApiRequestBuilder.execute(this, new PrintOrdersParams("", deviceId,
                        type, 1, orderNums),
                PrefsProvider.getChainStoreConfig().isChainStore() == 1 ?
                        "batchPrintOrder" : "partner_batchPrintOrder",
                ListWmsPrintData.class,
                new DataCallback<ListWmsPrintData>() {
                    @Override
                    public void onSuccess(ListWmsPrintData result) {
                        dismissLoading();
                        showToast(R.string.in_printing_queue, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFailure(String errMsg, int code) {
                        dismissLoading();
                        showToast(errMsg, Toast.LENGTH_LONG);
                    }
                }, isCache);
    }

    private void queryDevice(String code, boolean isCache) {
        ApiData.ApiRequestBuilder.execute(this, new QueryDeviceParams(code),
                PrefsProvider.getChainStoreConfig().isChainStore() == 1 ?
                        "queryDeviceByMac" : "partner_queryDeviceByMac",
                DeviceInfoData.class,
                new DataCallback<DeviceInfoData>() {
                    @Override
                    public void onSuccess(DeviceInfoData result) {
                        // A null result clears deviceInfo but leaves the labels and deviceId
                        // unchanged.
                        deviceInfo = result;
                        if (deviceInfo != null) {
                            showDeviceInfo(deviceInfo);
                            deviceId = deviceInfo.getDeviceId();
                            // The record carries no device ID, so the user is asked for a code; a
                            // fresh dialog replaces any cached one.
                            if (StringUtils.isEmpty(deviceId)) {
                                codeInputDialog = CodeInputDialog.newInstance();
                                codeInputDialog.show(MainActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errMsg, int code) {
                        showToast(errMsg, Toast.LENGTH_LONG);
                    }
                }, isCache);
    }

    /**
     * @param state  -1:停止   1：接单
     * @param isCache
     */
    private void updateReceiveStatus(String code, final int state,
                                     boolean isCache) {
        // Only the success callback changes receiveState. State 1 binds polling, plays sound 6 and
        // posts the notification. Any other state unbinds, shows the stopped icon and cancels
        // notifications. A failure leaves the state unchanged and plays sound 2.
        showLoading(getString(R.string.updating));
        UpdateStatusParams params = new UpdateStatusParams(code, state);
        Logger.debug("MainActivity", "state = " + state);
        ApiData.ApiRequestBuilder.execute(this, params,
                PrefsProvider.getChainStoreConfig().isChainStore() == 1 ?
                        "updateStatus" : "partner_updateStatus",
                BaseDto.class,
                new DataCallback<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result) {
                        dismissLoading();
                        if (state == 1) {
                            bindPolling();
                            receiveState = 1;
                            SoundPlayer.getInstance(MainActivity.this).play(6);
                            showReceivingNotification();
                        } else {
                            unbindPolling();
                            receiveState = -1;
                            stateImg.setImageResource(R.mipmap.receive_order_stop);
                            cancelNotification();
                        }
                        // Refreshes the button and icons only after receiveState has been set from
                        // the server's answer.
                        updateButtons();
                    }

                    @Override
                    public void onFailure(String errMsg, int code) {
                        dismissLoading();
                        showToast(errMsg, Toast.LENGTH_LONG);
                        SoundPlayer.getInstance(getApplicationContext()).play(2);
                    }
                }, isCache);
    }

    /**
     * 接收EventBus事件
     *
     * @param event
     */
    public void onEventMainThread(BaseEvent event) {
        if (event == null) {
            return;
        }
        switch (event.eventType) {
            // Stops polling at once, then tells the server to stop; receiveState becomes -1 only
            // if that call succeeds.
            case 1: {
                Logger.debug("MainActivity", "event bus stop service");
                unbindPolling();
                updateReceiveStatus(DeviceUtil.getMacAddress(this), -1, false);
                break;
            }
            // Resets to not receiving and, with network, reloads the device and asks to start
            // again. Without network it stops polling and shows the fail icon.
            case 2: {
                receiveState = -1;
                if (NetworkUtil.isNetworkAvailable()) {
                    queryDevice(DeviceUtil.getMacAddress(this), false);
                    updateReceiveStatus(DeviceUtil.getMacAddress(this), 1, false);
                } else {
                    unbindPolling();
                    stateImg.setImageResource(R.mipmap.receive_order_fail);
                }
                updateButtons();
                break;
            }
            // Like event 2 but without the network check: it requests receiving first, then
            // reloads the device.
            case 3: {
                receiveState = -1;
                updateReceiveStatus(DeviceUtil.getMacAddress(this), 1, false);
                queryDevice(DeviceUtil.getMacAddress(this), false);
                break;
            }
            case 4: {
                // Assumes every event of type 4 is a ConfirmScanResult; any other class throws
                // ClassCastException here.
                ConfirmScanResult scanResult = (ConfirmScanResult) event;
                // Puts the scanned text in the input field with the cursor at its end, then
                // handles it like typed input.
                scanInput.getInputEdit().setText(scanResult.result);
                scanInput.getInputEdit().setSelection(scanInput.getInputEdit().getText()
                        .length());
                handleOrderNum(scanResult.result);
                break;
            }
        }
    }

    /**
     * When a newer version exists, confirming marks the global config as updating and starts the
     * APK download. Cancel does nothing here, even for a forced update.
     */
    private void checkUpdate() {
        final VersionCheckManager checkManager = new VersionCheckManager(this);
        checkManager.brtCheckUpdate(new VersionCheckManager.UpdateCallback() {
            @Override
            public void onResult(final VersionInfo versionInfo,
                                 boolean isNewVersion) {
                if (isNewVersion && versionInfo != null) {
                    checkManager.showConfirmDialog(versionInfo, new CheckUpdateNewDialog.Listener() {
                        @Override
                        public void onCancel() {
                            if (!versionInfo.getForcedUpdate()) {

                            }
                        }

                        @Override
                        public void onConfirm() {
                            PrefsProvider.getGlobalConfig().setUpdating(true);
                            checkManager.downloadApk();
                        }
                    });
                }
            }
        });
    }

    private void showReceivingNotification() {
        // Tapping the notification opens MainActivity, and the intent is marked immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.print_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.receiving_order))
                .setContentIntent(contentIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Always uses id 0, so a repeated start replaces the notification instead of adding a
        // second one.
        notificationManager.notify(0, n);
    }


    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification of the app, not only the one with id 0.
        nm.cancelAll();
    }

    /**
     * Offers two partner types with ids 1 and 2. The chosen id is stored as the chain store
     * setting, so 1 selects the plain API names and 2 the partner_ names. Startup then continues
     * as in initViews.
     */
    private void showAdDeviceChooser() {
        List<AdDeviceInfo> sources = new ArrayList<>();
        AdDeviceInfo deviceInfo = new AdDeviceInfo();
        deviceInfo.setParnerName(getString(R.string.wumart));
        deviceInfo.setParnerId(1);

        AdDeviceInfo deviceInfo2 = new AdDeviceInfo();
        deviceInfo2.setParnerName(getString(R.string.others));
        deviceInfo2.setParnerId(2);
        sources.add(deviceInfo);
        sources.add(deviceInfo2);
        adDeviceDialog = ChooseAdDeviceDialog.newInstance(sources);
        adDeviceDialog.setCallback(new Callback<AdDeviceInfo>() {
            @Override
            public void onResult(AdDeviceInfo data) {
                PrefsProvider.getChainStoreConfig().setChainStore(data.getParnerId());
                queryDevice(DeviceUtil.getMacAddress(MainActivity.this), false);
                updateReceiveStatus(DeviceUtil.getMacAddress(MainActivity.this), 1, false);
                checkUpdate();
            }
        });
        adDeviceDialog.show(MainActivity.this);

    }
}
