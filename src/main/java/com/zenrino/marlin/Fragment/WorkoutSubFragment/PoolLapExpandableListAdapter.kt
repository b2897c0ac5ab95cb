/*
 * Feeds an ExpandableListView from the state held by a PoolLapsFragment: groups are pool segments
 * and children are the laps inside them. When the fragment's sets list is non-empty, groups come
 * from its flattened set array; otherwise they come from its segments list. Each accessor makes
 * that same choice, so counts and items stay consistent. A group with laps is drawn as a segment
 * header, and a group without laps as a rest row. A child with a positive lap index is drawn as a
 * lap row and any other child as a rest row. Each row's holder lives in the view's tag, and the
 * lap highlight reads the fragment's current selection fields.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zenrino.marlin.Object.PoolSegment
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.stringFormat
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView

/**
 * The adapter keeps no copy of the data; every call reads the fragment's lists and selection
 * afresh.
 */
class PoolLapExpandableListAdapterKt(private var self: PoolLapsFragment) : BaseExpandableListAdapter() {

    /**
     * Finds its child views once per inflated header so that rebinding a recycled view skips the
     * lookups.
     */
    inner class SegmentViewHolder(private val itemView: View) {
        private val txtSegIdx = itemView.findViewById<TextView>(R.id.seg_idx)
        private val txtSegTime = itemView.findViewById<TextView>(R.id.seg_time)
        private val txtSegDis = itemView.findViewById<TextView>(R.id.seg_dis)
        private val txtSegIcon = itemView.findViewById<MaterialIconView>(R.id.chevron_double_down_icon)
        fun bind(poolSeg: PoolSegment, sectionIndex: Int, expanded: Boolean) {
            txtSegIcon.setIcon(if (expanded)
                MaterialDrawableBuilder.IconValue.CHEVRON_DOUBLE_UP else MaterialDrawableBuilder.IconValue.CHEVRON_DOUBLE_DOWN)
            // Indexes are stored zero-based and shown one-based, so setIndex 0 with segIndex 2
            // passes 1 and 3 to the step format.
            txtSegIdx.text = if (self.sets.isNotEmpty()) {
                "${self.getString(R.string.Step_d_d, poolSeg.segPath.setIndex + 1, poolSeg.segPath.segIndex + 1)}" } else {
                "${self.getString(R.string.Segment_d, poolSeg.segPath.segIndex + 1)}" }
            txtSegTime.text = SystemHelper.short_time_str(self.activity, poolSeg.time)
            // Distance is pool length times lap count, so a 25 pool length and 4 laps gives 100.
            // The unit label comes from the second half of the same pool length pair.
            txtSegDis.text = self.getString(R.string.distance_with_unit_s_s,
                stringFormat(self.getPoolLength(self.poolLengthIdx).first * poolSeg.lapsCount.toDouble(), 0, 2),
                SystemHelper.getDistanceUnitLabel(self.activity, self.getPoolLength(self.poolLengthIdx).second))
        }
    }


    inner class ActiveLapViewHolder(private val itemView: View) {
        private val txtIndex = itemView.findViewById<TextView>(R.id.lap_idx)
        private val txtStroke = itemView.findViewById<TextView>(R.id.lap_stroke)
        private val txtTime = itemView.findViewById<TextView>(R.id.lap_time)
        private val txtStyle = itemView.findViewById<TextView>(R.id.lap_style)
        private val txtAvgHr = itemView.findViewById<TextView>(R.id.lap_avg_hr)
        private val llAvgHr = itemView.findViewById<LinearLayout>(R.id.lap_hr_view)

        /**
         * A lap row gets a translucent white background when its section is the selected one and
         * its position falls inclusively between selectedRowHead and selectedRowTail. For example,
         * head 2 and tail 4 mark positions 2, 3 and 4.
         */
        fun bind(lap: SwimLapResult, sectionIndex: Int, listPosition: Int) {
            // A lap average heart rate of zero hides the whole heart rate row.
            llAvgHr.visibility = if (lap.avgHeartRate != 0) View.VISIBLE else View.GONE
            // Only the low eight bits of the value are shown, so the displayed figure is always
            // between 0 and 255.
            txtAvgHr.text = self.getString(R.string.d_BPM, 0xff and lap.avgHeartRate)
            txtIndex.text = self.getString(R.string.Lap_d, lap.lapIndex)
            txtStroke.text = "${lap.strokeCount}"
            txtTime.text = SystemHelper.short_time_str(self.activity, lap.lap_time)

            // The style array needs at least four entries in this order, and any unlisted style
            // name falls back to the first.
            val stepOptionStyle = self.resources.getStringArray(R.array.step_option_style)
            txtStyle.text = when(lap.swimStyle) {
                    "Freestyle" -> stepOptionStyle[0]
                    "Breaststroke" -> stepOptionStyle[1]
                    "Butterfly" -> stepOptionStyle[2]
                    "Backstroke" -> stepOptionStyle[3]
                    else -> stepOptionStyle[0]
                }

            // Highlight the laps inside the current selection range
            itemView.setBackgroundColor(if (
                self.selectedSection == sectionIndex && listPosition >= self.selectedRowHead &&
                listPosition <= self.selectedRowTail) Color.argb(128, 255, 255, 255)
            else ContextCompat.getColor(self.activity, R.color.transparent))
        }
    }

    inner class RestViewHolder(private val itemView: View) {
        private val txtRestTime = itemView.findViewById<TextView>(R.id.rest_time)
        /**
         * The rest row shows only a duration; it serves both lap-less groups and rest children.
         */
        fun bind(restTime: Double) {
            txtRestTime.text = SystemHelper.short_time_str(self.activity, restTime)
        }
    }

    /**
     * The source list is chosen by whether the fragment has sets, the same test used by every
     * count and child accessor.
     */
    override fun getGroup(groupPosition: Int): PoolSegment {
        return if (self.sets.isNotEmpty()) self.setsFlatArray[groupPosition]
        else self.segments[groupPosition]
    }

    override fun getGroupCount(): Int = if (self.sets.isNotEmpty()) self.setsFlatArray.size else self.segments.size
    override fun getChildrenCount(groupPosition: Int): Int = if (self.sets.isNotEmpty()) self.setsFlatArray[groupPosition].laps.size else self.segments[groupPosition].laps.size
    override fun getChild(groupPosition: Int, childPosition: Int): SwimLapResult {
        return if (self.sets.isNotEmpty()) self.setsFlatArray[groupPosition].laps[childPosition]
        else self.segments[groupPosition].laps[childPosition]
    }

    /**
     * Ids are plain positions, and hasStableIds returning false tells the list not to rely on them
     * across data changes.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    // A recycled view is reused only when its tag holds the matching holder type
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertViewX: View?, parent: ViewGroup?): View {
        val poolSegment = getGroup(groupPosition)
        // A group with no laps is a rest period, shown with the rest layout and the segment's
        // time.
        val convertView = if (poolSegment.laps.isNotEmpty()) {
            // The tag is set inside apply when inflating, so the cast that follows finds the right
            // holder on both new and reused views.
            val v = (if (convertViewX != null && convertViewX.tag is SegmentViewHolder) convertViewX else null) ?:
                self.layoutInflater.inflate(R.layout.pool_segment_item, parent, false).apply { tag = SegmentViewHolder(this) }
            (v.tag as? SegmentViewHolder)?.bind(poolSegment, groupPosition, isExpanded)
            v
        } else {
            val v = (if (convertViewX != null && convertViewX.tag is RestViewHolder) convertViewX else null) ?:
                    self.layoutInflater.inflate(R.layout.pool_rest_item, parent, false).apply { tag = RestViewHolder(this) }
            (v.tag as? RestViewHolder)?.bind(poolSegment.time)
            v
        }
        return convertView
    }
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertViewX: View?, parent: ViewGroup?): View {
        val lap = getChild(groupPosition, childPosition)
        // A lap index of zero or below marks a rest entry among the laps; its lap time is
        // converted to Double for the rest holder.
        val convertView = if (lap.lapIndex > 0) {
            val v = (if (convertViewX != null && convertViewX.tag is ActiveLapViewHolder) convertViewX else null) ?:
                    self.layoutInflater.inflate(R.layout.pool_lap_item, parent, false).apply { tag = ActiveLapViewHolder(this) }
            (v.tag as? ActiveLapViewHolder)?.bind(lap, groupPosition, childPosition)
            v
        } else {
            val v = (if (convertViewX != null && convertViewX.tag is RestViewHolder) convertViewX else null) ?:
                    self.layoutInflater.inflate(R.layout.pool_rest_item, parent, false).apply { tag = RestViewHolder(this) }
            (v.tag as? RestViewHolder)?.bind(lap.lap_time.toDouble())
            v
        }
        return convertView
    }

    /**
     * Every child is selectable, so the list passes taps on lap and rest rows to its child click
     * listener.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
