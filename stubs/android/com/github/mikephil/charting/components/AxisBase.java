// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** Grid lines, axis line colour and limit lines of an axis. */
public abstract class AxisBase extends ComponentBase {
    private boolean mDrawGridLines = true;
    private int mAxisLineColor = Color.GRAY;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setAxisLineColor(int color) { mAxisLineColor = color; }

    public int getAxisLineColor() { return mAxisLineColor; }

    public void addLimitLine(LimitLine limitLine) { mLimitLines.add(limitLine); }

    public List<LimitLine> getLimitLines() { return mLimitLines; }
}
