/*
 * Styles an MPAndroidChart line chart for white text on a dark background, then fills it with one
 * line series and up to two dashed reference lines. lineChartInit sets zoom, axis and legend
 * options on the chart's own components. setLineChartDataSet wraps the entries and x labels in a
 * single LineDataSet and attaches it to the chart. It then adds average and target LimitLines to
 * the left axis, choosing their label sides from how the two values compare so the labels stay
 * apart.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenrino.marlin.R

import java.util.ArrayList

class LineChartPlotter {
    companion object {
        @JvmStatic
        fun lineChartInit(lineChart: LineChart) {
            // The y range is recomputed from the entries in view, so zooming into a low stretch
            // rescales the axis to it.
            lineChart.setAutoScaleMinMaxEnabled(true)
            lineChart.setDescription("")
            lineChart.setDescriptionColor(Color.WHITE)
            lineChart.setScaleXEnabled(true)
            lineChart.setScaleYEnabled(true)
            lineChart.setPinchZoom(false)
            lineChart.isDoubleTapToZoomEnabled = false
            lineChart.setDrawGridBackground(false)
            // Point value labels are drawn only while fewer than 12 points are visible; zooming
            // out hides them.
            lineChart.setMaxVisibleValueCount(12)

            val xAxis = lineChart.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.setDrawGridLines(false)
            xAxis.textColor = Color.WHITE
            xAxis.setSpaceBetweenLabels(2)
            xAxis.textSize = 13f


            val lef = lineChart.axisLeft
            // Passing false asks for about six labels without forcing exactly six, so the chart
            // may pick rounder steps.
            lef.setLabelCount(6, false)
            lef.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            // Leaves 15 percent of the axis range as empty space above the highest value.
            lef.spaceTop = 15f
            lef.setTextColor(Color.WHITE)
            lef.textSize = 13f

            val right = lineChart.axisRight
            right.isEnabled = false

            val legend: Legend = lineChart.legend
            legend.isEnabled = false


        }

        @JvmStatic
        fun setLineChartDataSet(context: Context, lineChart: LineChart, entries: ArrayList<Entry>, xVals: ArrayList<String>,
                                label: String, color: Int, average: Float?, target: Float?) {
            // Each entry's x index points into xVals, so entries and labels must line up by
            // position.
            val dataSet1 = LineDataSet(entries, label)
            dataSet1.isHighlightEnabled = false
            dataSet1.color = color
            dataSet1.setDrawValues(true)
            dataSet1.valueTextColor = Color.WHITE

            dataSet1.label = ""

            dataSet1.setCircleSize(1.3f)
            dataSet1.setDrawCircles(true)
            dataSet1.setDrawCircleHole(false)
            dataSet1.setCircleColor(color)


            val dataSets = ArrayList<ILineDataSet>()
            dataSets.add(dataSet1)

            // This LineData form takes the x labels directly, with entries addressing them by
            // index.
            val data = LineData(xVals,dataSets)
            data.setValueTextSize(10f)
            data.isHighlightEnabled = false

            lineChart.data = data

            if (average != null) {
                // The label text ends in the rounded value, so an average of 42.6 reads as the avg
                // string followed by "=43".
                val ll2 = LimitLine(average, "${context.getString(R.string.avg)}=${Math.round(average)}")
            // When the target is higher, the average label sits below its line and the target
            // label above its own. With average 40 and target 50, average is RIGHT_BOTTOM and
            // target RIGHT_TOP; with target 30, average is RIGHT_TOP.
            if (target != null && target > average) {
                    ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_BOTTOM
                } else {
                    ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
                }
                ll2.lineColor = ContextCompat.getColor(context, R.color.pool)
                ll2.textSize = 12f

                ll2.textColor = ContextCompat.getColor(context, R.color.pool)
                ll2.enableDashedLine(10f, 10f, 0f)
                lineChart.axisLeft.addLimitLine(ll2)
            }
            if (target != null) {
                val ll1 = LimitLine(target, "${context.getString(R.string.Target)}=${Math.round(target)}")
                // Mirrors the average rule, including ties: average 40 and target 40 put the
                // target label at RIGHT_BOTTOM and the average label at RIGHT_TOP, so two labels
                // on one line still separate.
                if (average != null && !(average < target)) {
                    ll1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_BOTTOM
                } else {
                    ll1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
                }
                // Yellow keeps the target distinct from the average line, which takes the pool
                // colour.
                ll1.lineColor = Color.YELLOW
                ll1.textSize = 12f

                ll1.textColor = Color.YELLOW
                ll1.enableDashedLine(10f, 10f, 180f)
                lineChart.axisLeft.addLimitLine(ll1)
            }

        }
    }
}
