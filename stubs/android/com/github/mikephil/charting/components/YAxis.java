// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/** A y axis: label count, space above the data, a fixed least value and a label formatter. */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private float mSpaceTop = 10f;
    private float mAxisMinValue = Float.NaN;
    private YAxisValueFormatter mValueFormatter;

    public void setPosition(YAxisLabelPosition position) { mPosition = position; }

    /** @param force true: exactly count labels, evenly spaced; false: about count, at round values */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public int getLabelCount() { return mLabelCount; }

    public boolean isForceLabelsEnabled() { return mForceLabels; }

    /** @return space above the largest value, in percent of the value range */
    public float getSpaceTop() { return mSpaceTop; }

    public void setSpaceTop(float percent) { mSpaceTop = percent; }

    public void setAxisMinValue(float min) { mAxisMinValue = min; }

    /** @return the fixed least value, or NaN when it follows the data */
    public float getAxisMinValue() { return mAxisMinValue; }

    public void setValueFormatter(YAxisValueFormatter formatter) { mValueFormatter = formatter; }

    /** @return the formatter set, or null for the chart's plain number format */
    public YAxisValueFormatter getValueFormatter() { return mValueFormatter; }
}
