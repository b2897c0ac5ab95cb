// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What a LineChart reads from a line data set. */
public interface ILineDataSet extends IDataSet<Entry> {
    float getCircleRadius();

    int getCircleColor();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();
}
