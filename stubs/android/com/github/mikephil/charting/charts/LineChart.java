// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.NumberFormat;
import java.util.List;

/** Draws each data set as a polyline through its entries, with circles and value labels. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xChartMin() { return 0f; }

    @Override
    protected float xDelta(int xValCount) { return Math.max(1, xValCount - 1); }

    @Override
    protected void drawData(Canvas c, float d) {
        List<ILineDataSet> sets = mData.getDataSets();
        NumberFormat plain = valueFormat();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            Path path = new Path();
            // Entries are joined only by straight segments in list order; the library's renderer
            // can also draw cubic curves and a filled area under the line.
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) path.moveTo(px(e.getXIndex()), py(e.getVal()));
                else path.lineTo(px(e.getXIndex()), py(e.getVal()));
            }
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke is fixed at 2 dp, whereas the library uses the data set's own line width.
            mPaint.setStrokeWidth(2f * d);
            mPaint.setColor(set.getColor());
            c.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            float r = set.getCircleRadius() * d;
            boolean values = set.isDrawValuesEnabled() && drawValues();
            ValueFormatter f = set.getValueFormatter();
            mPaint.setTextSize(mData.getValueTextSize() * d);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!inView(e.getXIndex())) continue;
                float x = px(e.getXIndex()), y = py(e.getVal());
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor());
                    c.drawCircle(x, y, r, mPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(Color.WHITE);
                        c.drawCircle(x, y, r / 2f, mPaint);
                    }
                }
                if (values) {
                    mPaint.setColor(set.getValueTextColor());
                    String text = f != null ? f.getFormattedValue(e.getVal(), e, s, mViewPortHandler) : plain.format(e.getVal());
                    c.drawText(text, x, y - r - 4f * d, mPaint);
                }
            }
        }
    }
}
