// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.utils;

/**
 * The chart's horizontal view port: the zoom (1 shows the whole x range), its least value, and
 * the x value at the left edge.
 */
public class ViewPortHandler {
    public float scaleX = 1f;
    public float minScaleX = 1f;
    public float lowX;
}
