// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/** What a chart reads from a data set to draw it. */
public interface IDataSet<E extends Entry> {
    int getEntryCount();

    E getEntryForIndex(int index);

    int getColor();

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    /** @return the formatter set, or null for the chart's plain number format */
    ValueFormatter getValueFormatter();
}
