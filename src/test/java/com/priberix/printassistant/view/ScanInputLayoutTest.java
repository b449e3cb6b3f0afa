/*
 * Tests ScanInputLayout, which has confirm, left and right buttons, an input field and the view
 * returned by getZxingImg. Layouts come either from the main screen layout or from attribute sets
 * with a layoutMode. Each test registers a ScanCallBack that appends one string per call to calls,
 * so a single toString comparison checks the callbacks, their arguments and their order. Clicks
 * that come too close together are dropped, timed through ClickUtil's static lastClickTime. For
 * that reason setUp zeroes it by reflection, and the tests advance the main looper clock with pass
 * before any click that must count.
 */
package com.priberix.printassistant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.priberix.printassistant.R;
import com.priberix.printassistant.util.ClickUtil;

import java.lang.reflect.Field;
import java.time.Duration;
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
public class ScanInputLayoutTest {

    private FragmentActivity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The clock restarts with each test: forget the last click of an earlier one.
        Field last = ClickUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever is due in that span. In
     * these tests, 1100ms is enough for the next click to count again.
     */
    private void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds a layout from a layoutMode value plus leftBtnText and leftBtnColor when they are not
     * null, so a test can see what a mode sets and what the attributes override.
     */
    private ScanInputLayout withAttrs(String mode, String leftText, String leftColor) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layoutMode, mode);
        if (leftText != null) {
            attrs.addAttribute(R.attr.leftBtnText, leftText);
        }
        if (leftColor != null) {
            attrs.addAttribute(R.attr.leftBtnColor, leftColor);
        }
        return new ScanInputLayout(activity, attrs.build());
    }

    private void listen(ScanInputLayout layout) {
        layout.setScanCallBack(new ScanInputLayout.ScanCallBack() {
            @Override public void onConfirm(String scanResult, int addtype) {
                calls.add("confirm " + scanResult + " " + addtype);
            }

            @Override public void onLeftClick(int addtype) {
                calls.add("left " + addtype);
            }

            @Override public void onRightClick(int addtype) {
                calls.add("right " + addtype);
            }
        });
    }

    /**
     * Reads a plain colour background; the cast fails for any other drawable.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void mainScreenLayoutShowsBothButtonsAndForwardsClicks() {
        View main = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        ScanInputLayout layout = (ScanInputLayout) main.findViewById(R.id.bc_bottom_layout);
        listen(layout);
        assertEquals(View.VISIBLE, layout.getLeftBtn().getVisibility());
        assertEquals(View.VISIBLE, layout.getRightBtn().getVisibility());
        assertEquals(View.VISIBLE, layout.getZxingImg().getVisibility());

        // The surrounding spaces are trimmed, so onConfirm receives 12345 with the default add
        // type 0.
        layout.setInputValue(" 12345 ");
        layout.getPbConfirm().performClick();
        layout.getPbConfirm().performClick(); // too fast: dropped
        pass(1100);
        layout.getLeftBtn().performClick();
        pass(1100);
        layout.getRightBtn().performClick();
        assertEquals("[confirm 12345 0, left 0, right 0]", calls.toString());
    }

    @Test
    public void modesSetButtonsAndAttributesOverrideThem() {
        ScanInputLayout batch = withAttrs("3", null, null);
        // Mode 3 hides the left button's whole parent container, not only the button, and also
        // hides the image.
        assertEquals(View.GONE, ((View) batch.getLeftBtn().getParent()).getVisibility());
        assertEquals(View.GONE, batch.getZxingImg().getVisibility());

        ScanInputLayout check = withAttrs("5", null, null);
        assertEquals(View.GONE, check.getRightBtn().getVisibility());
        assertEquals(View.VISIBLE, check.getZxingImg().getVisibility());
        // Mode 5 shows only the left button, relabelled with the batch_detail_commit string.
        assertEquals(activity.getString(R.string.batch_detail_commit), check.getLeftBtn().getText().toString());

        ScanInputLayout plain = withAttrs("1", "Go", "#FFFF0000");
        assertEquals(View.GONE, plain.getRightBtn().getVisibility());
        assertEquals(View.GONE, plain.getZxingImg().getVisibility());
        assertEquals("Go", plain.getLeftBtn().getText().toString());
        // In mode 1 the text and colour attributes replace the defaults. Colours compare as ARGB
        // ints, so #FFFF0000 equals Color.RED.
        assertEquals(Color.RED, color(plain.getLeftBtn()));

        // Opaque white reads as "no colour" and is ignored.
        ScanInputLayout white = withAttrs("4", null, "#FFFFFFFF");
        // With the white attribute ignored, the left button keeps mode 4's own colour, 0xFF1E88E5.
        assertEquals(0xFF1E88E5, color(white.getLeftBtn()));
    }

    @Test
    public void leftButtonInBatchModeChoosesAddTypeForConfirm() {
        ScanInputLayout layout = withAttrs("2", null, null);
        listen(layout);
        // In mode 2 a left click sets the add type to 1, greys the left button, turns the right
        // one blue, enables confirm and reports 1 to onLeftClick.
        layout.getLeftBtn().performClick();
        assertEquals(1, layout.getAddType());
        assertEquals(activity.getResources().getColor(R.color.gray_mm), color(layout.getLeftBtn()));
        assertEquals(activity.getResources().getColor(R.color.common_blue), color(layout.getRightBtn()));
        assertTrue(layout.getPbConfirm().isEnabled());
        // The confirm click follows the left click, so it needs the pause to count.
        pass(1100);
        layout.setInputValue("99");
        layout.getPbConfirm().performClick();
        assertEquals("[left 1, confirm 99 1]", calls.toString());

        // Outside modes 2 and 6 the add type stays 0.
        ScanInputLayout other = withAttrs("4", null, null);
        // lastClickTime is static, so a click on a second layout is still timed against the first
        // layout's last click.
        pass(1100);
        other.getLeftBtn().performClick();
        assertEquals(0, other.getAddType());
    }

    @Test
    public void rightButtonAndInputFieldReachTheirCallbacksOnce() {
        ScanInputLayout layout = withAttrs("6", null, null);
        listen(layout);
        layout.setInputCallBack(addtype -> calls.add("input " + addtype));
        // In mode 6 the right button reports add type 2, and the input field's click passes the
        // same 2 to the InputCallBack. No time passes between the two clicks, yet both arrive.
        layout.getRightBtn().performClick();
        layout.getInputEdit().performClick();
        assertEquals("[right 2, input 2]", calls.toString());
    }
}
