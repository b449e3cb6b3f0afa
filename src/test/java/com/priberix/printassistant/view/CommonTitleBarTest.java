/*
 * Builds CommonTitleBar views from Robolectric attribute sets in a started FragmentActivity and
 * checks, for each titleStyle, which child views exist, what text and icons they show and which
 * clicks reach the bar's listener. Each test passes the shared listener to the bar's
 * setOnClickListener. The listener appends the clicked view's id to clicked, so the list's order
 * is the order of the performClick calls. JUnit builds a fresh instance for each test, so clicked
 * starts empty every time.
 */
package com.priberix.printassistant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.priberix.printassistant.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonTitleBarTest {

    private FragmentActivity activity;
    private final List<Integer> clicked = new ArrayList<>();
    /**
     * Records ids rather than views, so one toString comparison checks both which views were
     * routed and in what order.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            clicked.add(v.getId());
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Reads a child TextView's text. Call it only for views the style inflates: a null from
     * findViewById throws NullPointerException, and any other view type fails the cast.
     */
    private static String text(View bar, int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    @Test
    public void leftStyleShowsTitleAndMenusAndRoutesClicks() {
        CommonTitleBar bar = new CommonTitleBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleStyle, "1")
                .addAttribute(R.attr.leftTitle, "Orders")
                .addAttribute(R.attr.menu1Name, "Add")
                .build());
        bar.setOnClickListener(listener);
        assertEquals("Orders", text(bar, R.id.letf_title_txt));
        assertEquals("Add", text(bar, R.id.right_men1));
        // Style 1 with only menu1Name set hides the second menu. The middle title view is not part
        // of this layout at all, so findViewById returns null.
        assertEquals(View.GONE, bar.findViewById(R.id.right_men2).getVisibility());
        assertNull(bar.findViewById(R.id.middle_title_name));

        bar.findViewById(R.id.left_title_back).performClick();
        bar.getTitleMenu1().performClick();
        assertEquals("[" + R.id.left_title_back + ", " + R.id.right_men1 + "]", clicked.toString());

        // Without titles the placeholder shows.
        CommonTitleBar plain = new CommonTitleBar(activity);
        // A bar built without attributes falls back to the common_title_temp_name string in the
        // left title.
        assertEquals(activity.getString(R.string.common_title_temp_name), text(plain, R.id.letf_title_txt));
    }

    @Test
    public void middleStyleShowsIconMenuAndClickableTitle() {
        CommonTitleBar bar = new CommonTitleBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleStyle, "2")
                .addAttribute(R.attr.middleTitle, "Devices")
                .addAttribute(R.attr.menu2Name, "More")
                .addAttribute(R.attr.menu2Icon, "@mipmap/icon")
                .build());
        bar.setOnClickListener(listener);
        assertEquals("Devices", text(bar, R.id.middle_title_name));
        // Style 2 uses another layout: the back button is absent and the unnamed first menu is
        // hidden.
        assertNull(bar.findViewById(R.id.left_title_back));
        assertEquals(View.GONE, bar.findViewById(R.id.right_men1).getVisibility());
        TextView menu2 = (TextView) bar.findViewById(R.id.right_men2);
        assertEquals(View.VISIBLE, menu2.getVisibility());
        // With an icon attribute, menu2 shows its drawable at the left, index 0 of
        // getCompoundDrawables, and no text, even though menu2Name was given.
        assertEquals("", menu2.getText().toString());
        assertNotNull(menu2.getCompoundDrawables()[0]);

        // Making the middle title clickable gives its layout a background and routes its clicks to
        // the same listener as the menus.
        bar.setMiddleTitleClickable(true);
        View middle = bar.findViewById(R.id.middle_title_layout);
        assertNotNull(middle.getBackground());
        middle.performClick();
        menu2.performClick();
        assertEquals("[" + R.id.middle_title_layout + ", " + R.id.right_men2 + "]", clicked.toString());
    }
}
