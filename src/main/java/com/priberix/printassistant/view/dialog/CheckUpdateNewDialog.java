/*
 * Shows a new version's notes in a DialogFragment. setup stores the VersionInfo and listener and
 * must run before show, because onCreateView reads versionInfo to fill the title and an added
 * TextView. The right button is reported as onConfirm and any other click as onCancel, each after
 * the dialog is dismissed.
 */
package com.priberix.printassistant.view.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberix.printassistant.R;
import com.priberix.printassistant.base.BaseActivity2;
import com.priberix.printassistant.update.VersionInfo;

/**
 * 新版本提示: the new version's name and notes, with cancel and update buttons; either closes it.
 */
public class CheckUpdateNewDialog extends DialogFragment implements View.OnClickListener {

    private VersionInfo versionInfo;
    /**
     * May be null, in which case a click only closes the dialog.
     */
    private Listener listener;

    public void setup(BaseActivity2 activity, VersionInfo versionInfo, Listener listener) {
        this.versionInfo = versionInfo;
        this.listener = listener;
    }

    public void show(BaseActivity2 activity) {
        show(activity.getSupportFragmentManager(), "CheckUpdateNewDialog");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before content is added; with no title bar, only
        // the layout's own title row shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.base_dialog_layout, container, false);
        ((TextView) rootView.findViewById(R.id.dialog_title_txt)).setText(
                getString(R.string.update_download_new_version_title) + versionInfo.getVersionName());
        TextView infoText = new TextView(getActivity());
        infoText.setText(versionInfo.getInfo());
        ((LinearLayout) rootView.findViewById(R.id.dialog_middle_layout)).addView(infoText);
        TextView cancelText = (TextView) rootView.findViewById(R.id.dialog_left_txt);
        cancelText.setText(R.string.cancel);
        cancelText.setOnClickListener(this);
        TextView updateText = (TextView) rootView.findViewById(R.id.dialog_right_txt);
        updateText.setText(R.string.sure);
        updateText.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // dismissAllowingStateLoss does not throw when a click arrives after the activity has
        // saved its state, where dismiss would.
        dismissAllowingStateLoss();
        if (listener != null) {
            // Only the right button's id counts as confirm; the left button and any other view
            // give onCancel.
            if (view.getId() == R.id.dialog_right_txt) {
                listener.onConfirm();
            } else {
                listener.onCancel();
            }
        }
    }

    public interface Listener {
        void onConfirm();

        void onCancel();
    }
}
