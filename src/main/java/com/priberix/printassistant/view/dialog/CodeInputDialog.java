/*
 * Prompts for a device number in a ScanInputLayout and binds it to this device's serial number
 * through a network request. The dialog relabels the layout's buttons as cancel and confirm and
 * hides its progress bar and scan image. It also registers itself as the layout's ScanCallBack, so
 * button clicks arrive at onLeftClick and onRightClick. A confirm with text runs bindDevice, which
 * shows progress on the host activity and picks the endpoint from the chain-store setting. On
 * success it dismisses the dialog and posts an EventBus event.
 */
package com.priberix.printassistant.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.priberix.printassistant.R;
import com.priberix.printassistant.base.BaseActivity2;
import com.priberix.printassistant.busevent.BaseEvent;
import com.priberix.printassistant.model.BaseDto;
import com.priberix.printassistant.network.ApiData;
import com.priberix.printassistant.network.DataCallback;
import com.priberix.printassistant.network.params.BindDeviceParams;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.util.DeviceUtil;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.StringUtils;
import com.priberix.printassistant.util.ViewUtils;
import com.priberix.printassistant.view.ScanInputLayout;
import de.greenrobot.event.EventBus;

public class CodeInputDialog extends DialogFragment implements ScanInputLayout.ScanCallBack {

    /**
     * The host must be a BaseActivity2, because onRightClick and bindDevice cast it to show toasts
     * and progress.
     */
    private FragmentActivity activity;

    private View rootView;

    private ScanInputLayout inputLayout;

    private CodeInputDialog.ConfirmListener listener;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Logger.debug("CodeInputDialog", "dialog: " + dialog);
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The dialog's window exists by onStart, so sizing happens here: 90% of the screen
            // width (a 1080 px screen gives 972 px) and a wrapped height.
            getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    public static CodeInputDialog newInstance(){
        return new CodeInputDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.bind_code_dialog_layout,null);
        inputLayout = (ScanInputLayout) ViewUtils.findView(rootView,R.id.code_input);
        inputLayout.getLeftBtn().setText(getString(R.string.cancel));
        inputLayout.getRightBtn().setText(getString(R.string.sure));
        inputLayout.getPbConfirm().setVisibility(View.GONE);
        getInputEdit().setHint(R.string.input_device_num);
        getScanImage().setVisibility(View.GONE);
        // This must follow the findView above, since it registers on inputLayout.
        setupScanCallback();
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public EditText getInputEdit() {
        return inputLayout.getInputEdit();
    }

    public ImageView getScanImage() {
        return inputLayout.getZxingImg();
    }

    public void setupScanCallback() {
        inputLayout.setScanCallBack(this);
    }

    private void setupViews() {}

    @Override
    public void onConfirm(String token, int qrCodeScanMode) {

    }

    @Override
    public void onLeftClick(int qrCodeScanMode) {
        // When a listener is set it receives onConfirm and then onCancel; the dialog is dismissed
        // either way.
        if (listener != null) {
            listener.onConfirm();
            listener.onCancel();
        }
        dismiss();
    }

    @Override
    public void onRightClick(int qrCodeScanMode) {
        // Empty input only shows a toast and keeps the dialog open.
        if (!StringUtils.isEmpty(getInputEdit().getText().toString())) {
            // The device serial number is paired with the typed code, and the final flag is false.
            bindDevice(DeviceUtil.getSerialNumber(activity),getInputEdit().getText().toString(),false);
        } else {
            ((BaseActivity2) activity).showToast(R.string.device_num_null,Toast.LENGTH_LONG);
        }
    }

    public void show(FragmentActivity manager) {
        // The tag is the host's local class name; commit throws if the host's state is already
        // saved.
        FragmentTransaction recordTransaction = manager.getSupportFragmentManager().beginTransaction();
        recordTransaction.add(this, manager.getLocalClassName());
        recordTransaction.commit();
    }

    // 绑定设备码
    private void bindDevice(String sn, String deviceNum, boolean ignoreUnroll) {
        ((BaseActivity2) activity).showProgress(getString(R.string.pls_wait));
        BindDeviceParams params = new BindDeviceParams(sn, deviceNum);
        // A chain-store value of 1 selects "bindMac"; any other value selects "partner_bindMac".
        // ignoreUnroll is passed through as the request's last argument.
        ApiData.ApiRequestBuilder.execute(activity, params, PrefsProvider.getChainStoreConfig().isChainStore() == 1 ? "bindMac"
                : "partner_bindMac", BaseDto.class, new DataCallback<BaseDto>() {
            @Override
            public void onSuccess(BaseDto result) {
                ((BaseActivity2) activity).dismissProgress();
                ((BaseActivity2) activity).showToast(R.string.bind_succ,Toast.LENGTH_LONG);
                // The dialog closes only on success. On failure it stays open with the server's
                // error text shown, so the user can retry.
                CodeInputDialog.this.dismiss();
                // Subscribers to BaseEvent receive code 3 after a successful bind.
                EventBus.getDefault().post(new BaseEvent(3));
            }

            @Override
            public void onFailure(String error, int errorCode) {
                ((BaseActivity2) activity).dismissProgress();
                ((BaseActivity2) activity).showToastText(error,Toast.LENGTH_LONG);
            }
        },ignoreUnroll);
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

}
