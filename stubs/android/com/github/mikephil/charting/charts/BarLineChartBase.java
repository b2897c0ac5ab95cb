// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.NumberFormat;
import java.util.List;

/**
 * A chart over x indexes with a left and right y axis. It keeps its data and settings and draws
 * the axes, grid, limit lines, description and (in subclasses) the data, scaled to the view and
 * to the part of the x range the view port shows. Touch gestures are not handled.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The area the data is drawn in. */
    protected final RectF mContent = new RectF();
    protected float mYMin, mYMax;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private String mDescription = "Description";
    private int mDescriptionColor = Color.BLACK;
    private float mDescriptionTextSize = 9f;
    private String mNoDataText = "No chart data available.";
    private boolean mDrawGridBackground = true;
    private boolean mAutoScaleMinMax;
    private boolean mScaleXEnabled = true, mScaleYEnabled = true, mPinchZoom, mDoubleTapToZoom = true;
    private int mMaxVisibleCount = 100;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Least x value of the chart. */
    protected abstract float xChartMin();

    /** Width of the chart's x range for the given number of x values. */
    protected abstract float xDelta(int xValCount);

    /** Draws the data sets inside mContent, with px/py mapping values to pixels. */
    protected abstract void drawData(Canvas canvas, float density);

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() { invalidate(); }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public Legend getLegend() { return mLegend; }

    public void setDescription(String desc) { mDescription = desc; invalidate(); }

    public void setDescriptionColor(int color) { mDescriptionColor = color; }

    public void setDescriptionTextSize(float size) { mDescriptionTextSize = Math.max(6f, Math.min(16f, size)); }

    public void setNoDataText(String text) { mNoDataText = text; }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    /** Fits the y range to the entries in view rather than to all entries. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) { mAutoScaleMinMax = enabled; }

    public void setScaleEnabled(boolean enabled) { mScaleXEnabled = enabled; mScaleYEnabled = enabled; }

    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }

    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    public boolean isDoubleTapToZoomEnabled() { return mDoubleTapToZoom; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoom = enabled; }

    /** Value labels are drawn only while fewer than count * zoom entries exist. */
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }

    /** Drawn at once; the animation is not played. */
    public void animateXY(int durationMillisX, int durationMillisY) { invalidate(); }

    /** Drawn at once; the animation is not played. */
    public void animateY(int durationMillis) { invalidate(); }

    /** At most this many x values are in view; zooms in if more are. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mViewPortHandler.minScaleX = Math.max(1f, xDelta() / maxXRange);
        limitViewPort();
        invalidate();
    }

    /** Resets zoom, least zoom and scroll, so the whole x range is in view. */
    public void fitScreen() {
        mViewPortHandler.minScaleX = 1f;
        mViewPortHandler.scaleX = 1f;
        mViewPortHandler.lowX = xChartMin();
        limitViewPort();
        invalidate();
    }

    /** Zooms x by scaleX about the pixel x; the y zoom is not modelled. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float share = getWidth() > 0 ? x / getWidth() : 0.5f;
        float at = mViewPortHandler.lowX + share * visibleXRange();
        mViewPortHandler.scaleX *= scaleX;
        limitViewPort();
        mViewPortHandler.lowX = at - share * visibleXRange();
        limitViewPort();
        invalidate();
    }

    /** Moves the left edge of the view to the x index. */
    public void moveViewToX(float xIndex) {
        mViewPortHandler.lowX = xIndex;
        limitViewPort();
        invalidate();
    }

    /** @return the zoom of the x axis (1 shows the whole x range) */
    @Override
    public float getScaleX() {
        return mViewPortHandler == null ? 1f : mViewPortHandler.scaleX;
    }

    public PointF getCenter() { return new PointF(getWidth() / 2f, getHeight() / 2f); }

    private float xDelta() { return xDelta(mData == null ? 0 : mData.getXValCount()); }

    protected float visibleXRange() { return xDelta() / mViewPortHandler.scaleX; }

    private void limitViewPort() {
        ViewPortHandler v = mViewPortHandler;
        v.scaleX = Math.max(v.scaleX, v.minScaleX);
        v.lowX = Math.max(xChartMin(), Math.min(v.lowX, xChartMin() + xDelta() - visibleXRange()));
    }

    protected float px(float x) {
        return mContent.left + (x - mViewPortHandler.lowX) / visibleXRange() * mContent.width();
    }

    protected float py(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    protected boolean inView(int xIndex) {
        return xIndex >= mViewPortHandler.lowX - 1 && xIndex <= mViewPortHandler.lowX + visibleXRange() + 1;
    }

    /** Whether value labels are drawn, as setMaxVisibleValueCount says. */
    protected boolean drawValues() {
        return mData.getEntryCount() < mMaxVisibleCount * mViewPortHandler.scaleX;
    }

    /** The y range of the left axis: the data (in view, if auto scaled) plus the axis spaces. */
    private void calcYRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (mAutoScaleMinMax && !inView(e.getXIndex())) continue;
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        if (min > max) { min = 0f; max = 1f; }
        if (!Float.isNaN(mAxisLeft.getAxisMinValue())) min = mAxisLeft.getAxisMinValue();
        if (max <= min) max = min + 1f;
        float range = max - min;
        mYMax = max + range * mAxisLeft.getSpaceTop() / 100f;
        mYMin = Float.isNaN(mAxisLeft.getAxisMinValue()) ? min - range * 0.1f : min;
    }

    /** Label values of the left axis: evenly spaced if forced, else at a round step. */
    private float[] yLabelValues() {
        int n = mAxisLeft.getLabelCount();
        float[] values = new float[n];
        if (mAxisLeft.isForceLabelsEnabled()) {
            for (int i = 0; i < n; i++) values[i] = mYMin + (mYMax - mYMin) * i / (n - 1);
            return values;
        }
        double raw = (mYMax - mYMin) / (n - 1), mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = Math.ceil(raw / mag) * mag;
        int count = 0;
        for (double v = Math.ceil(mYMin / step) * step; v <= mYMax && count < n; v += step) values[count++] = (float) v;
        float[] out = new float[count];
        System.arraycopy(values, 0, out, 0, count);
        return out;
    }

    private static NumberFormat numberFormat(float step) {
        NumberFormat nf = NumberFormat.getInstance();
        int digits = step <= 0 || step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        nf.setMinimumFractionDigits(digits);
        nf.setMaximumFractionDigits(digits);
        return nf;
    }

    /** Plain number format for value labels, with more digits for a smaller value range. */
    protected NumberFormat valueFormat() {
        NumberFormat nf = NumberFormat.getInstance();
        float ref = mYMax - mYMin;
        int digits = ref <= 0 ? 0 : Math.max(0, (int) Math.ceil(-Math.log10(ref)) + 2);
        nf.setMinimumFractionDigits(digits);
        nf.setMaximumFractionDigits(digits);
        return nf;
    }

    private String yLabel(YAxis axis, float value, NumberFormat plain) {
        YAxisValueFormatter f = axis.getValueFormatter();
        return f != null ? f.getFormattedValue(value, axis) : plain.format(value);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float d = getResources().getDisplayMetrics().density;
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(12f * d);
            mPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        limitViewPort();
        calcYRange();
        float[] yValues = yLabelValues();
        NumberFormat yPlain = numberFormat(yValues.length > 1 ? yValues[1] - yValues[0] : 1f);

        // Offsets: y labels left and right, x labels above or below.
        float left = 15f * d, right = 15f * d, top = 15f * d, bottom = 15f * d;
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) continue;
            mPaint.setTextSize(axis.getTextSize() * d);
            float w = 0;
            for (float v : yValues) w = Math.max(w, mPaint.measureText(yLabel(axis, v, yPlain)));
            if (axis == mAxisLeft) left += w + 5f * d; else right += w + 5f * d;
        }
        List<String> xVals = mData.getXVals();
        float xLabelW = 0, lineH = 0, xLabelH = 0;
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        if (mXAxis.isEnabled()) {
            mPaint.setTextSize(mXAxis.getTextSize() * d);
            lineH = mPaint.getFontSpacing();
            int lines = 1;
            for (String s : xVals)
                for (String line : s.split("\n", -1)) xLabelW = Math.max(xLabelW, mPaint.measureText(line));
            for (String s : xVals) lines = Math.max(lines, s.split("\n", -1).length);
            xLabelH = (float) (Math.abs(xLabelW * Math.sin(angle)) + Math.abs(lines * lineH * Math.cos(angle))) + 5f * d;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += xLabelH; else top += xLabelH;
        }
        mContent.set(left, top, getWidth() - right, getHeight() - bottom);
        if (mContent.width() <= 0 || mContent.height() <= 0) return;

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(mContent, mPaint);
        }

        // Y axes: grid lines and labels.
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) continue;
            mPaint.setTextSize(axis.getTextSize() * d);
            for (float v : yValues) {
                float y = py(v);
                if (axis == mAxisLeft && axis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.GRAY);
                    mPaint.setStrokeWidth(0.5f * d);
                    c.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
                mPaint.setColor(axis.getTextColor());
                mPaint.setTextAlign(axis == mAxisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = axis == mAxisLeft ? mContent.left - 5f * d : mContent.right + 5f * d;
                c.drawText(yLabel(axis, v, yPlain), x, y + mPaint.getTextSize() / 3f, mPaint);
            }
            mPaint.setColor(axis.getAxisLineColor());
            mPaint.setStrokeWidth(1f * d);
            float x = axis == mAxisLeft ? mContent.left : mContent.right;
            c.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }

        // X axis: line, grid lines and every n-th label so they keep their space apart.
        if (mXAxis.isEnabled()) {
            boolean atBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float axisY = atBottom ? mContent.bottom : mContent.top;
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setStrokeWidth(1f * d);
            c.drawLine(mContent.left, axisY, mContent.right, axisY, mPaint);
            mPaint.setTextSize(mXAxis.getTextSize() * d);
            mPaint.setTextAlign(Paint.Align.CENTER);
            float slot = (float) (Math.abs(xLabelW * Math.cos(angle)) + Math.abs(lineH * Math.sin(angle)))
                    + mPaint.measureText("h") * mXAxis.getSpaceBetweenLabels();
            int modulus = Math.max(1, (int) Math.ceil(xDelta() * slot / (mContent.width() * mViewPortHandler.scaleX)));
            for (int i = 0; i < xVals.size(); i += modulus) {
                float x = px(i);
                if (x < mContent.left - 1 || x > mContent.right + 1) continue;
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.GRAY);
                    c.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                }
                mPaint.setColor(mXAxis.getTextColor());
                String[] lines = xVals.get(i).split("\n", -1);
                float y = atBottom ? mContent.bottom + 5f * d + lineH * 0.8f : mContent.top - 5f * d - lineH * (lines.length - 0.8f);
                c.save();
                c.rotate(mXAxis.getLabelRotationAngle(), x, y);
                for (int k = 0; k < lines.length; k++) c.drawText(lines[k], x, y + k * lineH, mPaint);
                c.restore();
            }
        }

        c.save();
        c.clipRect(mContent);
        drawData(c, d);
        c.restore();
        mPaint.setStyle(Paint.Style.FILL);

        // Limit lines of the left axis, over the data, with their labels at the right.
        for (LimitLine l : mAxisLeft.getLimitLines()) {
            float y = py(l.getLimit());
            if (y < mContent.top || y > mContent.bottom) continue;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(l.getLineColor());
            mPaint.setStrokeWidth(2f * d);
            mPaint.setPathEffect(l.getDashPathEffect());
            c.drawLine(mContent.left, y, mContent.right, y, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(l.getTextColor());
            mPaint.setTextSize(l.getTextSize() * d);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            float off = 4f * d;
            c.drawText(l.getLabel(), mContent.right - off,
                    l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP ? y - off : y + off + mPaint.getTextSize(), mPaint);
        }

        if (!mDescription.isEmpty()) {
            mPaint.setColor(mDescriptionColor);
            mPaint.setTextSize(mDescriptionTextSize * d);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(mDescription, getWidth() - right - 10f, getHeight() - bottom - 10f, mPaint);
        }
    }
}
