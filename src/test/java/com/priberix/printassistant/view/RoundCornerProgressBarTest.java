/*
 * Lays out a RoundCornerProgressBar at a fixed 204 by 20 pixels and checks that the primary and
 * secondary progress views get widths proportional to their values, capped at the full inner
 * width.
 */
package com.priberix.printassistant.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.priberix.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "mdpi")
public class RoundCornerProgressBarTest {

    @Test
    public void progressWidthFollowsProgressInsidePadding() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RoundCornerProgressBar bar = new RoundCornerProgressBar(activity, null);
        // Measuring and laying out first gives the bar a known width. The mdpi qualifier keeps dp
        // equal to px, so the padding comes out as whole pixels.
        bar.measure(View.MeasureSpec.makeMeasureSpec(204, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 204, 20);
        View progress = bar.findViewById(R.id.layout_progress);
        View secondary = bar.findViewById(R.id.layout_secondary_progress);

        // mdpi: padding 2px on each side leaves 200px for the progress.
        bar.setProgress(50f);
        bar.setSecondaryProgress(75f);
        // Widths are value / 100 of the 200px inner width: 50 gives 100px and 75 gives 150px, and
        // anything past 100 stays at 200px.
        assertEquals(100, progress.getLayoutParams().width);
        assertEquals(150, secondary.getLayoutParams().width);

        bar.setProgress(150f); // capped at max
        assertEquals(200, progress.getLayoutParams().width);
        bar.setProgress(0f);
        assertEquals(0, progress.getLayoutParams().width);
    }
}
