// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.data;

import java.util.List;

/** A bar series; the bar space is the share of each slot left empty between bars. */
public class BarDataSet extends DataSet<BarEntry> {
    private float mBarSpace = 0.15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** @param percent space between bars in percent of the slot width */
    public void setBarSpacePercent(float percent) { mBarSpace = percent / 100f; }

    public float getBarSpace() { return mBarSpace; }
}
