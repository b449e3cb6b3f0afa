/*
 * Shows CommonDialog in a started FragmentActivity and checks its title, content, buttons and the
 * show count kept in PrefsProvider's record dialog config. newInstance takes a title string id, a
 * content string, an int passed as 0 here, and the left and right button string ids. Each test
 * sets AppContextHolder to the application before showing. After show and dismiss it idles the
 * main looper so the posted work runs and getView returns the inflated root.
 */
package com.priberix.printassistant.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberix.printassistant.AppContextHolder;
import com.priberix.printassistant.R;
import com.priberix.printassistant.prefs.PrefsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDialogTest {

    @Test
    public void showsContentReportsClicksAndCountsShownDialogs() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> clicks = new ArrayList<>();
        CommonDialog dialog = CommonDialog.newInstance(R.string.sure_stop_order, "Queued: 2", 0,
                R.string.cancel, R.string.sure);
        dialog.setCallback(new CommonDialog.ButtonClickListener() {
            @Override public void onLeftClick() {
                clicks.add("left");
            }

            @Override public void onRightClick() {
                clicks.add("right");
            }
        });
        dialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getView();
        assertEquals(activity.getString(R.string.sure_stop_order),
                ((TextView) root.findViewById(R.id.dialog_title_txt)).getText().toString());
        LinearLayout middle = (LinearLayout) root.findViewById(R.id.dialog_middle_layout);
        // The content string becomes the first child of the middle layout.
        assertEquals("Queued: 2", ((TextView) middle.getChildAt(0)).getText().toString());
        // The count goes up by one on show and back down on dismiss, as the 0 checked at the end
        // shows.
        assertEquals(1, PrefsProvider.getRecordDialogConfig().getShowCount());

        root.findViewById(R.id.dialog_left_txt).performClick();
        root.findViewById(R.id.dialog_right_txt).performClick();
        assertEquals("[left, right]", clicks.toString());
        // Both button clicks reach the callback, and the dialog stays shown afterwards.
        assertTrue(dialog.getDialog().isShowing());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PrefsProvider.getRecordDialogConfig().getShowCount());
    }

    @Test
    public void zeroIdsHideTitleAndLeftButton() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonDialog dialog = CommonDialog.newInstance(0, null, 0, 0, R.string.sure);
        dialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getView();
        // A title id of 0 and a left id of 0 hide those views, while the right button still shows
        // its string.
        assertEquals(View.GONE, root.findViewById(R.id.dialog_title_txt).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.dialog_left_txt).getVisibility());
        assertEquals(activity.getString(R.string.sure),
                ((TextView) root.findViewById(R.id.dialog_right_txt)).getText().toString());
    }
}
