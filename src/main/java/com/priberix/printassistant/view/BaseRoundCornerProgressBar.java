/*
 * A rounded bar built from three inflated LinearLayouts: a padded background holding a progress
 * layer and a secondary progress layer, each coloured from resources. Subclasses supply the layout
 * and read its attributes. They also record the background size through setBackgroundWidth and
 * setBackgroundHeight, shape the corners and turn progress into pixel widths. Every size change
 * and every setter calls drawAll, which rebuilds all three drawables and sizes, then calls
 * resetExtra for subclass touches.
 */
package com.priberix.printassistant.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.priberix.printassistant.R;

/**
 * 圆角进度条基类: 背景, 进度与第二进度, 宽度由子类按进度计算
 */
public abstract class BaseRoundCornerProgressBar extends LinearLayout {

    private LinearLayout layoutBackground;
    private LinearLayout layoutProgress;
    private LinearLayout layoutSecondaryProgress;

    /**
     * Fixed in the constructor at 10dp and 2dp, truncated to int: at density 1.5 they become 15
     * and 3 px.
     */
    private int radius;
    private int padding;
    /**
     * Set only through setBackgroundWidth; while it is 0, drawAll returns at once.
     */
    private int backgroundWidth;
    private int backgroundHeight;
    /**
     * Defaults to 100; the setters clamp progress down to max but not up to zero.
     */
    private float max = 100f;
    private float progress;
    private float secondaryProgress;

    public BaseRoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called from the superclass constructor, before a subclass's own field initializers run,
        // so getLayoutId and readAttributes must not rely on subclass fields.
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        layoutBackground = (LinearLayout) findViewById(R.id.layout_background);
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutSecondaryProgress = (LinearLayout) findViewById(R.id.layout_secondary_progress);
        radius = (int) dp2px(10f);
        padding = (int) dp2px(2f);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[0]);
        // The TypedArray is recycled right after, so readAttributes must copy out what it needs
        // and not keep the array.
        readAttributes(attributes, metrics);
        attributes.recycle();
    }

    protected abstract int getLayoutId();

    protected abstract void readAttributes(TypedArray attributes, DisplayMetrics metrics);

    public abstract void setBackgroundLayoutSize(LinearLayout layoutBackground);

    protected abstract void setGradientRadius(GradientDrawable gdBackground);

    protected abstract void resetExtra();

    protected abstract float getProgressWidth(float progress);

    protected abstract float getSecondaryProgressWidth(float secondaryProgress);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The subclass must record the background size before drawAll, whose zero-width check
        // would otherwise skip drawing.
        setBackgroundLayoutSize(layoutBackground);
        drawAll();
    }

    private void drawAll() {
        // Nothing is drawn before the first size is known.
        if (backgroundWidth == 0) {
            return;
        }
        ViewGroup.LayoutParams bgParams = layoutBackground.getLayoutParams();
        // Only the height is applied here; the background's width comes from its layout.
        bgParams.height = backgroundHeight;
        layoutBackground.setLayoutParams(bgParams);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.gray_mm));
        background.setCornerRadius(radius);
        layoutBackground.setBackground(background);
        layoutBackground.setPadding(padding, padding, padding, padding);
        drawProgress(layoutProgress, R.color.common_blue, getProgressWidth(max / progress));
        drawProgress(layoutSecondaryProgress, R.color.text_gray,
                getSecondaryProgressWidth(max / secondaryProgress));
        resetExtra();
    }

    /**
     * Each layer gets a new drawable on every redraw, and setGradientRadius lets the subclass set
     * corners on each one.
     */
    private void drawProgress(LinearLayout layout, int colorId, float width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(colorId));
        setGradientRadius(drawable);
        layout.setBackground(drawable);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // The width is truncated, so 120.7 becomes 120 px.
        params.width = (int) width;
        layout.setLayoutParams(params);
    }

    public void setMax(float max) {
        // Existing progress is not re-clamped: with progress 80, setMax(50) keeps 80 until
        // setProgress is called again.
        this.max = max;
        drawAll();
    }

    public void setProgress(float progress) {
        // With max 100, a value of 150 is stored as 100, while negative values pass through
        // unchanged.
        this.progress = progress > max ? max : progress;
        drawAll();
    }

    public void setSecondaryProgress(float secondaryProgress) {
        this.secondaryProgress = secondaryProgress > max ? max : secondaryProgress;
        drawAll();
    }

    protected float dp2px(float dp) {
        // Converts with the screen density, so 10dp at density 3 gives 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    protected int getPadding() {
        return padding;
    }

    protected int getRadius() {
        return radius;
    }

    protected void setBackgroundWidth(int width) {
        backgroundWidth = width;
    }

    protected void setBackgroundHeight(int height) {
        backgroundHeight = height;
    }

    protected int getBackgroundWidth() {
        return backgroundWidth;
    }
}
