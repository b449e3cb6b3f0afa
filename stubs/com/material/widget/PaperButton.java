package com.material.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the material PaperButton library widget (served by no registry): a plain button
 * whose setColor sets its fill colour.
 */
public class PaperButton extends Button {

    public PaperButton(Context context) {
        this(context, null);
    }

    public PaperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setColor(0xFF1E88E5);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
