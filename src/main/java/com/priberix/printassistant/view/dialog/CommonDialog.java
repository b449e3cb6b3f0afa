/*
 * Builds a reusable two-button dialog whose title, button labels and body come from the arguments
 * Bundle or from setters. onCreateView inflates the base layout, then runs bindViews,
 * bindListeners, readArguments and applyContent in that order, because the setters skip their work
 * while the views they touch are null. The static mode picks the body: mode 1 adds a text
 * description, and mode 2 adds a view given earlier through setCustomView. Button taps go to a
 * ButtonClickListener without closing the dialog. A show counter in the record dialog config rises
 * when a view is created and falls in onDestroyView.
 */
package com.priberix.printassistant.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberix.printassistant.R;
import com.priberix.printassistant.prefs.PrefsProvider;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.StringUtils;

public class CommonDialog extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    private final static String TAG = CommonDialog.class.getSimpleName();

    /**
     * Static, so one value is shared by every CommonDialog. newInstance resets it to 1, so a mode
     * 2 dialog must set it after newInstance and before onCreateView.
     */
    public static int mode = 1;// 1 - 简单对话框 2 - 自定义对话框

    private int selfLayoutId;

    private ButtonClickListener callback;

    private View rootView;

    private TextView titleText;

    private LinearLayout middleLayout;

    private TextView leftText;

    private TextView rightText;

    private int titleId;

    private String titleString;

    private int leftTitleId;

    private int rightTitleId;

    private int titleColorId;

    private String descString;

    private int descId;

    private int descColorId;
    /**
     * Read only in bindViews, so it has an effect only when set before the view is created.
     */
    private boolean rightEnabled = true;
    // 右边按钮是否，enabled,true -> enabled,false -> disabled

    public void setCallback(ButtonClickListener callback) {
        this.callback = callback;
    }

    /**
     * Used only when mode is 2, and only if set before onCreateView.
     */
    public View customView;

    private ViewCreatedListener readyListener;

    /**
     * A zero leftBtnId leaves its key absent; readArguments then reads 0 and setLeftText hides the
     * left button. The title goes in only as a resource id, so a zero titleId hides the title.
     */
    public static CommonDialog newInstance(int titleId, String descString, int descColorId,
                                           int leftBtnId, int rightBtnId) {
        mode = 1;
        CommonDialog dialog = new CommonDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE_ID", titleId);
        if (leftBtnId != 0)
            bundle.putInt("LELFT_TITLE_ID", leftBtnId);
        bundle.putInt("RIGHT_TITLE_ID", rightBtnId);
        bundle.putString("SIMPLE_DESC", descString);
        if (descColorId != 0) {
            bundle.putInt("SIMPLE_DESC_COLOR_ID", descColorId);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "BaseDialog_onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Inflated with no parent, so the dialog window receives the layout root as is.
        rootView = View.inflate(getActivity(), R.layout.base_dialog_layout, null);
        bindViews(rootView);
        bindListeners();
        readArguments();
        applyContent();
        // Paired with decrementShowCount in onDestroyView, so each created view is reported once on
        // each side.
        PrefsProvider.getRecordDialogConfig().incrementShowCount();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.info(TAG, "onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the title, buttons and body have all been added, so the listener sees the
        // finished view.
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    private void bindViews(View v) {
        titleText = (TextView) v.findViewById(R.id.dialog_title_txt);
        leftText = (TextView) v.findViewById(R.id.dialog_left_txt);
        rightText = (TextView) v.findViewById(R.id.dialog_right_txt);
        middleLayout = (LinearLayout) v.findViewById(R.id.dialog_middle_layout);
        if (rightText != null) {
            rightText.setEnabled(rightEnabled);
            // Enabled gives common_blue and disabled gives text_gray; a disabled view also does
            // not deliver clicks.
            rightText.setTextColor(getResources().getColor(
                    rightEnabled ? R.color.common_blue
                            : R.color.text_gray));
        }
    }

    private void bindListeners() {
        // Both ids must exist in base_dialog_layout, or these calls hit null views.
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    protected TextView getLeftText() {
        return leftText;
    }

    protected TextView getRightText() {
        return rightText;
    }

    // 绑定从外面过来的数据
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            titleId = bundle.getInt("TITLE_ID", 0);// 标题字符ID
            leftTitleId = bundle.getInt("LELFT_TITLE_ID", 0);// 取消字符ID
            rightTitleId = bundle.getInt("RIGHT_TITLE_ID", 0);// 确定字符ID
            descColorId = bundle.getInt("SIMPLE_DESC_COLOR_ID", 0);
            descId = bundle.getInt("SIMPLE_DESC_ID", 0);
            selfLayoutId = bundle.getInt("SELF_LAYOUT_ID");
            titleString = bundle.getString("TITLE", "");
            descString = bundle.getString("SIMPLE_DESC", "");
            // A zero title id falls back to the TITLE string. An empty string hides the title
            // view.
            if (titleId == 0) {
                setTitle(titleString);
            } else {
                setTitleRes(titleId);
            }
            setTitleColor(titleColorId);
            setLeftText(leftTitleId);
            setRightText(rightTitleId);
        }
    }

    // 添加布局的View对象
    private void applyContent() {
        // Any mode other than 1 or 2 adds no body.
        switch (mode) {
            case 1:
                // A nonzero SIMPLE_DESC_ID takes precedence over the SIMPLE_DESC text.
                if (descId == 0) {
                    addDescription(descString);
                } else {
                    addDescriptionRes(descId);
                }
                break;

            case 2:
                if (customView != null) {
                    addCustomView(customView);
                }
                break;
        }
    }

    /**
     * 设置自定义布局视图
     */
    public void setCustomView(View v) {
        this.customView = v;
    }

    /**
     * 添加自定义布局视图
     */
    public void addCustomView(View v) {
        if (v != null) {
            // Any layout params set by the caller are replaced with match-parent width and
            // wrap-content height. Nothing is added while middleLayout is still null.
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (middleLayout != null) {
                middleLayout.addView(v);
            }
        }
    }

    /**
     * 添加文字描述
     */
    public void addDescriptionRes(int descid) {
        TextView des1 = new TextView(getActivity());
        // getDimension already returns pixels, so the size is applied in PX units to avoid scaling
        // it a second time.
        des1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity()
                .getResources().getDimension(R.dimen.small_text));
        // A positive descColorId overrides the text_black default.
        if (this.descColorId > 0) {
            des1.setTextColor(getActivity().getResources().getColor(
                    this.descColorId));
        } else {
            des1.setTextColor(getActivity().getResources().getColor(
                    R.color.text_black));
        }
        // A zero or negative id adds nothing to the body.
        if (descid > 0) {
            des1.setText(getActivity().getResources().getString(descid));
            des1.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (middleLayout != null) {
                middleLayout.setGravity(Gravity.LEFT);
                middleLayout.addView(des1);
            }
        }
    }

    /**
     * 添加文字描述
     */
    public void addDescription(String desc) {
        TextView des1 = new TextView(getActivity());
        des1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity()
                .getResources().getDimension(R.dimen.small_text));
        // The same color rule as addDescriptionRes applies, but here the text is added even when
        // it is empty.
        if (this.descColorId > 0) {
            des1.setTextColor(getActivity().getResources().getColor(
                    this.descColorId));
        } else {
            des1.setTextColor(getActivity().getResources().getColor(
                    R.color.text_black));
        }

        des1.setText(desc);
        des1.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (middleLayout != null) {
            middleLayout.setGravity(Gravity.LEFT);
            middleLayout.addView(des1);
        }
    }

    // 实现对话框的点击监听事件
    @Override
    public void onClick(View view) {
        // Neither branch dismisses the dialog; the callback must call close itself.
        switch (view.getId()) {
            case R.id.dialog_left_txt:
                if (callback != null) {
                    callback.onLeftClick();
                }
                break;

            case R.id.dialog_right_txt:
                if (callback != null) {
                    callback.onRightClick();
                }
                break;

            default:
                break;
        }
    }

    // 设置对话框标题
    public void setTitleRes(int title) {
        if (titleText != null) {
            // A positive resource id shows the title, and 0 hides it.
            if (title > 0) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(getActivity().getString(title));
            } else {
                titleText.setVisibility(View.GONE);
            }
        }
    }

    // 设置对话框标题
    public void setTitle(String title) {
        if (titleText != null) {
            if (!StringUtils.isEmpty(title)) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            } else {
                titleText.setVisibility(View.GONE);
            }
        }
    }

    // 设置对话框标题颜色
    public void setTitleColor(int colorid) {
        // Non-positive ids leave the layout's title color unchanged. Unlike the other setters,
        // this one does not null-check titleText.
        if (colorid > 0) {
            titleText.setTextColor(getActivity().getResources().getColor(
                    colorid));
        }
    }

    // 设置对话框左边按钮名称
    public void setLeftText(int left) {
        if (leftText != null) {
            // The same rule applies to both buttons: a positive id shows the button with that
            // text, and 0 hides it.
            if (left > 0) {
                leftText.setVisibility(View.VISIBLE);
                leftText.setText(getActivity().getString(left));
            } else {
                leftText.setVisibility(View.GONE);
            }
        }
    }

    // 设置对话框右边按钮名称
    public void setRightText(int right) {
        if (rightText != null) {
            if (right > 0) {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(getActivity().getString(right));
            } else {
                rightText.setVisibility(View.GONE);
            }
        }
    }

    public interface ButtonClickListener {
        public void onLeftClick();

        public void onRightClick();
    }

    public interface ViewCreatedListener {
        public void onReady();
    }

    public void show(FragmentActivity manager) {
        if (manager != null) {
            // DialogFragment.show commits a transaction tagged with the host's local class name; a
            // null host is ignored.
            show(manager.getSupportFragmentManager(), manager.getLocalClassName());
        }
    }

    public void close() {
        // getFragmentManager is null when the dialog is not attached, so nothing happens then.
        // Otherwise dismissAllowingStateLoss avoids throwing after the host has saved its state.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    public void addToActivity(FragmentActivity manager) {
        // Adds the fragment through a plain transaction rather than DialogFragment.show; commit
        // throws if the host's state is already saved.
        FragmentTransaction recordTransaction = manager.getSupportFragmentManager().beginTransaction();
        recordTransaction.add(this, manager.getLocalClassName());
        recordTransaction.commit();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView>>>");
        Dialog dialog = getDialog();
        // Decremented before the retained check, so every destroyed view lowers the count once.
        PrefsProvider.getRecordDialogConfig().decrementShowCount();
        // For a retained instance, clearing the dismiss message stops the dialog from sending it
        // while its view is torn down.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true for every key, so each one is consumed.
        return true;
    }

}
