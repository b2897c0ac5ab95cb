// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Enabled flag, text size (dp) and text colour shared by axes, legend and limit lines. */
public abstract class ComponentBase {
    private boolean mEnabled = true;
    private float mTextSize = 10f;
    private int mTextColor = Color.BLACK;

    public boolean isEnabled() { return mEnabled; }

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public float getTextSize() { return mTextSize; }

    public void setTextSize(float size) { mTextSize = Math.max(6f, Math.min(24f, size)); }

    public int getTextColor() { return mTextColor; }

    public void setTextColor(int color) { mTextColor = color; }
}
