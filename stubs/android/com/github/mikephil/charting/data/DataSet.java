// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** A labelled series of entries with its colour and value-label settings. */
public abstract class DataSet<E extends Entry> implements IDataSet<E> {
    private final List<E> mYVals;
    private String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private boolean mHighlightEnabled = true;
    private boolean mDrawValues = true;
    private int mValueTextColor = Color.BLACK;
    private ValueFormatter mValueFormatter;

    public DataSet(List<E> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    @Override public int getEntryCount() { return mYVals.size(); }

    @Override public E getEntryForIndex(int index) { return mYVals.get(index); }

    public String getLabel() { return mLabel; }

    public void setLabel(String label) { mLabel = label; }

    @Override public int getColor() { return mColor; }

    public void setColor(int color) { mColor = color; }

    public boolean isHighlightEnabled() { return mHighlightEnabled; }

    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }

    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    @Override public boolean isDrawValuesEnabled() { return mDrawValues; }

    @Override public int getValueTextColor() { return mValueTextColor; }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    /**
     * This gives null unless a formatter was set, while the library hands back a default formatter
     * instead, so LineChart's plain-format branch is reached only in this stub.
     */
    @Override public ValueFormatter getValueFormatter() { return mValueFormatter; }

    public void setValueFormatter(ValueFormatter formatter) { mValueFormatter = formatter; }
}
