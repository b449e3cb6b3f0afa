/*
 * A rounded-corner progress bar that fills in the hooks of BaseRoundCornerProgressBar: its layout
 * id, background size, corner radii and the widths for primary and secondary progress.
 * readAttributes and resetExtra are empty, so it reads no XML attributes of its own.
 */
package com.priberix.printassistant.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.priberix.printassistant.R;

public class RoundCornerProgressBar extends BaseRoundCornerProgressBar {

  @SuppressLint("NewApi") public RoundCornerProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected int getLayoutId() {
    return R.layout.round_corner_layout;
  }

  @Override protected void readAttributes(TypedArray attributes, DisplayMetrics metrics) {
  }

  @Override
  @SuppressLint("NewApi")
  public void setBackgroundLayoutSize(LinearLayout layoutBackground) {
    int w;
    int h;
    // From Honeycomb on, the measured size is used; before that, the laid-out width and height.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      w = layoutBackground.getMeasuredWidth();
      h = layoutBackground.getMeasuredHeight();
    } else {
      w = layoutBackground.getWidth();
      h = layoutBackground.getHeight();
    }
    // fall back to a default height when only padding is left
    if ((h - getPadding() * 2) == 0) {
      h = (int) dp2px(30f);
    }
    setBackgroundWidth(w);
    setBackgroundHeight(h);
  }

  @Override protected void setGradientRadius(GradientDrawable gdBackground) {
    // Every corner gets the same x and y radius; radius 10 with padding 4 gives 10 - 2 = 8 for all
    // eight entries.
    int rad = getRadius() - getPadding() / 2;
    float[] radius =
        new float[] { rad, rad, rad, rad, rad, rad, rad, rad };
    gdBackground.setCornerRadii(radius);
  }

  @Override protected void resetExtra() {
  }

  @Override protected float getProgressWidth(float progress) {
    // Inner width is the background width minus padding on both sides, divided by progress and cut
    // to an int; width 200, padding 10 and progress 2 give 180 / 2 = 90. Progress of zero or less
    // yields 0.
    return progress > 0 ? (int) ((getBackgroundWidth() - getPadding() * 2) / progress) : 0;
  }

  @Override protected float getSecondaryProgressWidth(float secondaryProgress) {
    return secondaryProgress > 0 ? (int) (
        (getBackgroundWidth() - getPadding() * 2) / secondaryProgress) : 0;
  }
}
