// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.NumberFormat;
import java.util.List;

/** Draws each entry as a bar from zero in its x slot, with its value label above it. */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xChartMin() { return -0.5f; }

    @Override
    protected float xDelta(int xValCount) { return Math.max(1, xValCount); }

    @Override
    protected void drawData(Canvas c, float d) {
        List<BarDataSet> sets = mData.getDataSets();
        NumberFormat plain = valueFormat();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mData.getValueTextSize() * d);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Every data set draws into the same slot at its x index, so several sets overlap here.
        // The library's BarChart places them side by side in groups instead.
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            float half = (1f - set.getBarSpace()) / 2f;
            boolean values = set.isDrawValuesEnabled() && drawValues();
            ValueFormatter f = set.getValueFormatter();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (!inView(e.getXIndex())) continue;
                float top = py(Math.max(e.getVal(), 0f)), bottom = py(Math.min(e.getVal(), 0f));
                mPaint.setColor(set.getColor());
                c.drawRect(px(e.getXIndex() - half), top, px(e.getXIndex() + half), bottom, mPaint);
                if (values) {
                    mPaint.setColor(set.getValueTextColor());
                    String text = f != null ? f.getFormattedValue(e.getVal(), e, s, mViewPortHandler) : plain.format(e.getVal());
                    c.drawText(text, px(e.getXIndex()), top - 4f * d, mPaint);
                }
            }
        }
    }
}
