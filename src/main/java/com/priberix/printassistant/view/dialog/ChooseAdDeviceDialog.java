/*
 * Shows a modal list of ad devices passed in through the arguments and lets the user pick one,
 * reporting the pick through a callback. newInstance stores the list in a Bundle, and onCreateView
 * reads it back in initList, binds it to a RecyclerView through DeviceAdapter, then sizes the list
 * from one measured row in adjustListHeight. The selection lives in two places: each
 * AdDeviceInfo's check flag, which the adapter's click handler flips, and selectedDevice, which
 * the confirm button hands to the callback only while some flag is set.
 */
package com.priberix.printassistant.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberix.printassistant.R;
import com.priberix.printassistant.adapter.BaseViewHolder;
import com.priberix.printassistant.callback.Callback;
import com.priberix.printassistant.model.AdDeviceInfo;
import com.priberix.printassistant.prefs.ChainStoreConfig;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.StringUtils;
import com.priberix.printassistant.util.ViewUtils;

import java.io.Serializable;
import java.util.List;

public class ChooseAdDeviceDialog extends DialogFragment {

    private FragmentActivity activity;
    private View rootView;
    private TextView titleView;
    private RelativeLayout sureButton;
    private RelativeLayout backButton;
    private RecyclerView deviceList;

    private DeviceAdapter adapter; // 设备适配对象
    private ChainStoreConfig session; // 账户配置

    /**
     * The same list object is held by the adapter, so check flags changed there are seen by
     * hasCheckedDevice.
     */
    private List<AdDeviceInfo> devices; // 设备列表
    private View itemView; // 设备列表单项的视图 用于计算单项高度

    // 选中的设备
    private AdDeviceInfo selectedDevice;

    /**
     * The cast requires the caller's List implementation to be Serializable (an ArrayList is, for
     * example); otherwise it throws ClassCastException here.
     */
    public static ChooseAdDeviceDialog newInstance(List<AdDeviceInfo> devices) {
        ChooseAdDeviceDialog dialog = new ChooseAdDeviceDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATAS", (Serializable) devices);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * While this is null the confirm button does nothing at all, not even the toast.
     */
    private Callback<AdDeviceInfo> callback;

    public void setCallback(Callback<AdDeviceInfo> callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is attached, so this runs before the
        // view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.choose_ad_device_dialog_layout,null);
        titleView = (TextView) ViewUtils.findView(rootView,R.id.tv_title);
        sureButton = (RelativeLayout) ViewUtils.findView(rootView,R.id.relBottomSure);
        backButton = (RelativeLayout) ViewUtils.findView(rootView,R.id.relBottomBack);
        deviceList = (RecyclerView) ViewUtils.findView(rootView,R.id.device_recycleview);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation is gated on the check flags rather than on selectedDevice.
                // Unchecking an item leaves selectedDevice still pointing at it.
                if (callback != null) {
                    if (hasCheckedDevice()) {
                        callback.onResult(selectedDevice);
                        dismiss();
                    } else {
                        Toast.makeText(activity,getString(R.string.choose_parnter_type),Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // initList must run first because adjustListHeight reads the devices list that initList
        // loads.
        initList();
        adjustListHeight();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity or this cast fails; the stored activity is used for
        // toasts, inflation and display metrics.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // 调整列表高度
    private void adjustListHeight() {
        // With a null or empty list the RecyclerView keeps its height from the layout.
        if (StringUtils.isNotEmpty(devices)) {
            // 加载一个item 测量其高度
            itemView = View.inflate(activity,R.layout.choose_ad_device_device_item_layout,null);
            // Both specs are UNSPECIFIED with size 0, so the row measures at its natural height
            // whichever order they are passed in.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            Logger.debug("ChooseAdDeviceDialog", "itemView: " + itemView);
            if (itemView != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(params);
                itemView.measure(h, w);
                int itemHeight = itemView.getMeasuredHeight(); // 测量单项view的高度
                int size = devices.size();
                int sumHeight = itemHeight * size; // 计算所有子项总高度
                int screenHeight = ViewUtils.getDisplayMetrics(activity).heightPixels / 3; // 屏幕高度的三分之一
                // The cast assumes the RecyclerView's parent in the layout is a LinearLayout.
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) deviceList.getLayoutParams();
                // The height is capped at a third of the screen, with 100 px of slack. For
                // example, rows of 120 px and a 1920 px screen (cap 640) give 5 devices 600 + 100
                // > 640, so the height is 640. Three devices give 360 + 100 ≤ 640, so the height
                // is 360.
                if (sumHeight + 100 > screenHeight ) {
                    params2.height = screenHeight; // 设置列表高度
                } else {
                    params2.height = sumHeight;
                }
                Logger.debug("ChooseAdDeviceDialog","params.height: " + params2.height + " params.width: " + params2.weight);
                deviceList.setLayoutParams(params2); // 重新设置列表的LayoutParams
            }
        }
    }

    // 初始化列表
    private void initList() {
        // getArguments is non-null only when the dialog was built through newInstance.
        devices = (List<AdDeviceInfo>) getArguments().getSerializable("DATAS");
        session = PrefsProvider.getChainStoreConfig();
        // With no devices no adapter is attached and the list stays blank.
        if (StringUtils.isNotEmpty(devices)) {
            adapter = new DeviceAdapter(devices,activity);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false); // 设置布局管理器
            deviceList.setLayoutManager(layoutManager);
            deviceList.setAdapter(adapter); // 设置适配器
        }
    }

    // 设备列表
    class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        public Context context;
        protected List<AdDeviceInfo> devices; // 设备列表
        protected LayoutInflater inflater; // 映射器

        /**
         * Binds AdDeviceInfo rows to DeviceViewHolder; it shares the dialog's devices list and
         * writes to the dialog's selectedDevice field.
         */
        public DeviceAdapter(List<AdDeviceInfo> devices, Context context) {
            super();
            this.devices = devices;
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so the root's layout params from XML are not
            // applied.
            return new DeviceViewHolder(inflater.inflate(R.layout.choose_ad_device_device_item_layout,null));
        }

        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
            final AdDeviceInfo deviceInfo = devices.get(position);
            // Binding a checked row records it as the selection, so a device that arrives already
            // checked becomes selectedDevice once its row is shown.
            if (deviceInfo.isCheck()) {
                selectedDevice = deviceInfo;
            }
            if (holder != null) {
                holder.nameText.setText(deviceInfo.getParnerName());
                if (deviceInfo.isCheck()) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setBackgroundResource(R.mipmap.check_box_checked);
                } else {
                    holder.checkBox.setBackgroundResource(R.mipmap.check_box_normal);
                }
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every other device is unchecked and the tapped one is flipped, so at
                        // most one stays checked. Tapping the checked item at position 2 leaves
                        // none checked.
                        for (int i=0;i<devices.size(); i++) {
                            if (i == position) {
                                boolean check = devices.get(i).isCheck();
                                devices.get(i).setCheck(!check);
                                selectedDevice = devices.get(i);
                            } else {
                                devices.get(i).setCheck(false);
                            }
                        }
                        // A full rebind redraws every check image and runs the selection update in
                        // onBindViewHolder again.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    // 列表的单项Holder
    class DeviceViewHolder extends BaseViewHolder {

        private ImageView checkBox;
        private TextView nameText;
        private RelativeLayout rootLayout;

        /**
         * The three view ids must exist in the row layout, or the casts receive null views.
         */
        public DeviceViewHolder(View view) {
            super(view);
            checkBox = (ImageView) getView(R.id.decice_choose_img);
            nameText = (TextView) getView(R.id.decvice_choose_name);
            rootLayout = (RelativeLayout) getView(R.id.root_layout);
        }
    }

    // 显示对话框
    public void show(FragmentActivity manager) {
        // The tag is the host's local class name. commit is asynchronous and throws if the host
        // has already saved its state.
        FragmentTransaction deviceTransaction = manager.getSupportFragmentManager().beginTransaction();
        deviceTransaction.add(this, manager.getLocalClassName());
        deviceTransaction.commit();
    }

    // 是否已选中
    private boolean hasCheckedDevice() {
        boolean hasChoose = false;
        // Stops at the first checked device; an empty list yields false.
        for (int i=0; i<devices.size(); i++) {
            if (devices.get(i).isCheck()) {
                hasChoose = true;
                break;
            }
        }
        return hasChoose;
    }

}
