// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** The x labels and the data sets one chart shows. */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    private final List<String> mXVals;
    private final List<T> mDataSets;
    private float mValueTextSize = 9f;
    private boolean mHighlightEnabled = true;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() { return mXVals; }

    /** The x range: the number of labels, or more if an entry lies beyond them. */
    public int getXValCount() {
        int n = mXVals.size();
        for (T set : mDataSets)
            for (int i = 0; i < set.getEntryCount(); i++) n = Math.max(n, set.getEntryForIndex(i).getXIndex() + 1);
        return n;
    }

    public List<T> getDataSets() { return mDataSets; }

    public int getEntryCount() {
        int n = 0;
        for (T set : mDataSets) n += set.getEntryCount();
        return n;
    }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public float getValueTextSize() { return mValueTextSize; }

    public boolean isHighlightEnabled() { return mHighlightEnabled; }

    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
}
