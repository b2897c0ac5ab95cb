/*
 * Shows a form for editing one swim step (an OWStep) and returns the edited step to the fragment
 * that opened it. The step and its index come in through the arguments bundle built by newInstance
 * and are read in onCreate. Each row of a RecyclerView stands for one OWStep.Property, and the row
 * position is the enum ordinal. Tapping a row opens a picker that writes the new value straight
 * into the shared step field and refreshes the affected rows. Two toggle listeners change the
 * length type and rest mode, and Save hands step and stepIndex to the target fragment before
 * popping the back stack.
 */
package com.zenrino.marlin.Fragment.Home.OWMode

import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.transition.Hold
import com.zenrino.marlin.Object.Programs.OWStep
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.marlin.SystemHelper.confirm
import com.zenrino.marlin.SystemHelper.elapseTimePicker
import com.zenrino.marlin.SystemHelper.numberPicker
import com.zenrino.marlin.SystemHelper.onItemClick
import kotlin.math.min

class OWEditStepFragment : Fragment() {
    /**
     * Edited in place by every picker and toggle callback; the edits reach the parent fragment
     * only when Save is pressed.
     */
    lateinit var step: OWStep
    /**
     * Holds -1 only until onCreate reads the argument, which falls back to 0 when it is missing.
     */
    var stepIndex: Int = -1
    lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: OWEditStepViewAdpater
    lateinit var recyclerView: RecyclerView

    /**
     * Labels for the style picker and the style row, both indexed by OWStep.Style ordinal, so the
     * entries must follow the declaration order of Style.
     */
    lateinit var styleStringArray: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        step = arguments?.getParcelable(ARG_STEP) ?: OWStep()
        stepIndex = arguments?.getInt(ARG_STEP_INDEX, 0) ?: 0

        // styles from resources followed by an extra Rest option
        val xml_arr = resources.getStringArray(R.array.step_option_style)
        // With n resource entries the array has n+1 slots: indices 0..n-1 copy the resource and
        // index n gets the Rest label.
        styleStringArray = Array(xml_arr.size + 1){i -> if (i in xml_arr.indices) xml_arr[i] else getString(R.string.Rest)}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            exitTransition = Hold()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ow_edit_step, container, false)?.also {
            // The root view takes the transition name passed by the caller, or an empty string if
            // none was given, so the shared-element transition can match it.
            ViewCompat.setTransitionName(it, arguments?.getString(ARG_TRANS_NAME,""))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.step_index).also{
            // stepIndex is zero-based, so the step with index 0 is shown as step 1.
            it.text = getString(R.string.STEP_d, stepIndex + 1)
        }

        view.findViewById<Button>(R.id.btn_save).also {
            it.setOnClickListener {
                // Only an OWNewSetFragment target receives the step; with any other target, or
                // none, Save just closes the editor and the edits are dropped.
                val parent = targetFragment
                if (parent is OWNewSetFragment) {
                    parent.updateStep(step, stepIndex)
                }
                fragmentManager?.popBackStackImmediate()
            }
        }
        view.findViewById<Button>(R.id.btn_cancel).also {
            it.setOnClickListener {
                // Cancel leaves only after the user confirms, and the step is never handed back to
                // the parent.
                confirm(this,
                    getString(R.string.warning), getString(R.string.no_save_warning),
                    getString(R.string.Yes), getString(R.string.No)) { confirmed ->
                        if (confirmed)
                            fragmentManager?.popBackStackImmediate()
                }
            }
        }


        viewManager = LinearLayoutManager(context)
        viewAdapter = OWEditStepViewAdpater()

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = viewManager
            adapter = viewAdapter
            addItemDecoration(DividerItemDecoration(this@apply.context, LinearLayoutManager.VERTICAL))
        }



        // position is used directly as an ordinal of OWStep.Property, which holds because
        // getItemCount returns the number of Property values.
        recyclerView.onItemClick { v, position, clickedView ->
            val property = OWStep.Property.values()[position]
            // Rows in propertyToDisableWhenRest are drawn at half opacity for a REST step and
            // ignore taps here as well.
            if (step.style == OWStep.Style.REST && property in propertyToDisableWhenRest)
                return@onItemClick // item is not clickable
            when (OWStep.Property.values()[position]) {
                OWStep.Property.STYLE ->
                    numberPicker(
                        titleOfProperty(property),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        styleStringArray, false,
                        step.style.ordinal
                    ) { value ->
                        val toggleStyle = step.style
                        // The picker index maps straight to a Style ordinal; the last index is the
                        // appended Rest entry.
                        step.style = OWStep.Style.values()[value]
                        viewAdapter.notifyItemChanged(position)
                        // A REST step must be time-based: for example, a 400 distance step
                        // switched to REST becomes 60 with no report interval.
                        if (step.style == OWStep.Style.REST && step.lengthType != OWStep.LengthType.TIME) {
                            step.lengthType = OWStep.LengthType.TIME
                            step.lengthValue = 60
                            step.reportInterval = 0
                        }
                        // Entering or leaving REST changes which rows are disabled, and it may
                        // have reset the length fields, so every row is redrawn, not just the
                        // style row.
                        if (toggleStyle != step.style && (toggleStyle == OWStep.Style.REST || step.style == OWStep.Style.REST)) {
                            viewAdapter.notifyDataSetChanged()
                        }
                    }
                OWStep.Property.LENGTH_VALUE -> {
                    when (step.lengthType) {
                        // Picker index i stands for (i+1)*100, so 255 choices cover 100..25500. A
                        // lengthValue of 2500 opens at index 24, and picking index 9 stores 1000.
                        OWStep.LengthType.DISTANCE ->
                            numberPicker(
                                titleOfProperty(property),
                                getString(R.string.OK),
                                getString(R.string.cancel),
                                (1..255).map { getString(R.string.distance_dm, it * 100) }.toTypedArray(), false,
                                (step.lengthValue / 100 - 1)
                            ) {
                                step.lengthValue = ((it + 1) * 100).coerceIn(100, 25500)
                                viewAdapter.notifyItemChanged(position)
                                // The report interval may not exceed the length, so a shorter
                                // length pulls it down to the same value and its row is redrawn.
                                if (step.reportInterval > step.lengthValue) {
                                    step.reportInterval = step.lengthValue
                                    viewAdapter.notifyItemChanged(OWStep.Property.REPORT_INTERVAL.ordinal)
                                }
                            }
                        OWStep.LengthType.TIME -> {
                            // The picked time is turned into seconds and kept between 60 and
                            // 85*180 = 15300; for example, 0 h 2 min 30 s stores 150.
                            elapseTimePicker(titleOfProperty(property),
                                getString(R.string.OK), getString(R.string.cancel), 85*180,
                                step.lengthValue,60) { hour, minute, second ->
                                step.lengthValue = (hour * 3600 + minute * 60 + second).coerceIn(60, 85*180)
                                viewAdapter.notifyItemChanged(position)
                                if (step.reportInterval > step.lengthValue) {
                                    step.reportInterval = step.lengthValue
                                    viewAdapter.notifyItemChanged(OWStep.Property.REPORT_INTERVAL.ordinal)
                                }
                            }
                        }
                    }
                }
                // Index i means i+1 repetitions, so the range is 1..59 and a stored 4 opens at
                // index 3.
                OWStep.Property.REPETITION ->
                    numberPicker(
                        titleOfProperty(property),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        (1..59).map { "$it" }.toTypedArray(), false, step.repetition-1
                    ) {
                        step.repetition = it + 1
                        viewAdapter.notifyItemChanged(position)
                    }
                OWStep.Property.ON_OR_REST_TIME -> {
                    // For a REST step this row does nothing, which the early return above already
                    // ensures.
                    if (step.style != OWStep.Style.REST) {
                        elapseTimePicker(titleOfProperty(property),
                            getString(R.string.OK), getString(R.string.cancel), 8191,
                            step.onOrRestTime,1
                        ) { hour, minute, second ->
                            step.onOrRestTime = (hour * 3600 + minute * 60 + second).coerceIn(0, 8191)
                            viewAdapter.notifyItemChanged(position)
                        }
                    }
                }
                // The pace is stored in seconds between 0 and 255, and 0 is shown as off by bind.
                // The extra label argument is the per-distance suffix built from the same string
                // bind uses.
                OWStep.Property.PACE ->
                    elapseTimePicker(titleOfProperty(property),
                        getString(R.string.OK), getString(R.string.cancel), 255,
                        step.pace,1,
                        null, getString(R.string.time_s_per_distance_s, "", getString(R.string.distance_dm, 100))
                    ) { hour, minute, second ->
                        step.pace = (hour * 3600 + minute * 60 + second).coerceIn(0, 255)
                        viewAdapter.notifyItemChanged(position)
                    }
                // Index 0 means off and stores 0; index i > 0 stands for i+29, so the values run
                // from 30 to 130. A stroke rate of 45 opens at index 16.
                OWStep.Property.STROKE_RATE ->
                    numberPicker(
                        titleOfProperty(property), getString(R.string.OK), getString(R.string.cancel),
                        (0..101).map { if (it > 0) "${it + 29}" else getString(R.string.SPM_OFF) }.toTypedArray(), false,
                        step.strokeRate - 29
                    ) {
                        step.strokeRate = if (it > 0) it + 29 else 0
                        viewAdapter.notifyItemChanged(position)
                    }
                OWStep.Property.REPORT_INTERVAL ->
                    when (step.lengthType) {
                        // The choices are steps of 50 up to the length, at most 255 of them, with
                        // index 0 as off. A length of 400 gives indices 0..8, that is off and 50
                        // to 400.
                        OWStep.LengthType.DISTANCE ->
                            numberPicker(
                                titleOfProperty(property),
                                getString(R.string.OK),
                                getString(R.string.cancel),
                                (0..min(255,step.lengthValue/50)).map {
                                    if (it == 0)
                                        getString(R.string.SPM_OFF)
                                    else
                                        getString(R.string.distance_dm, it*50) }.toTypedArray(), false,
                                step.reportInterval / 50
                            ) {
                                // The coerceIn keeps the interval within the current length even
                                // if the list reached the cap of 255 steps.
                                step.reportInterval = (it * 50).coerceIn(0, step.lengthValue)
                                viewAdapter.notifyItemChanged(position)
                            }
                        // The picker's upper bound is the step length itself, so a time interval
                        // can never be longer than the step.
                        OWStep.LengthType.TIME ->
                            elapseTimePicker(
                                titleOfProperty(property),
                                getString(R.string.OK),
                                getString(R.string.cancel),
                                step.lengthValue,
                                step.reportInterval, 30
                            ) { hour, minute, second ->
                                step.reportInterval = (hour * 3600 + minute * 60 + second).coerceIn(0, step.lengthValue)
                                viewAdapter.notifyItemChanged(position)
                            }
                    }
                else -> {}
            }
        }
    }

    /**
     * Attached by bind to the LENGTH_TYPE row's toggle group. Besides user taps, it also fires for
     * the check that bind makes, and in that case the type is unchanged and nothing is reset.
     */
    val onLengthTypeToggleChangedListener =
        MaterialButtonToggleGroup.OnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked) {
                val toggleType = step.lengthType
                // Any id other than the two known buttons falls back to DISTANCE.
                step.lengthType = when (checkedId) {
                    R.id.toggle_btn_0 -> OWStep.LengthType.DISTANCE
                    R.id.toggle_btn_1 -> OWStep.LengthType.TIME
                    else -> OWStep.LengthType.DISTANCE
                }
                if (toggleType != step.lengthType) {
                    // A real change resets the length to the smallest value each picker allows (60
                    // for time, 100 for distance) and turns the report interval off, because the
                    // old numbers have a different unit.
                    step.lengthValue = when (step.lengthType) {
                        OWStep.LengthType.TIME -> 60
                        OWStep.LengthType.DISTANCE -> 100
                    }
                    step.reportInterval = 0
                    // The notifications are posted so the adapter is not changed while this
                    // callback may still be running inside a bind or layout pass.
                    recyclerView.post {
                        viewAdapter.notifyItemChanged(OWStep.Property.LENGTH_VALUE.ordinal)
                        viewAdapter.notifyItemChanged(OWStep.Property.REPORT_INTERVAL.ordinal)
                    }
                }
            }
        }

    /**
     * Every branch ends in REST_TIME. Choosing the first button (on time) shows a coming-soon
     * alert, and the alert's callback redraws the row so the toggle goes back to rest time.
     */
    val onRestModeToggleChangedListener =
        MaterialButtonToggleGroup.OnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked) {
                step.restMode = when (checkedId) {
                    R.id.toggle_btn_0 -> {
                        alert(this, getString(R.string.warning), getString(R.string.coming_soon), getString(
                            R.string.OK)){
                            viewAdapter.notifyItemChanged(OWStep.Property.REST_MODE.ordinal) // reset rest_mode toggle
                        }
                        OWStep.RestMode.REST_TIME
                    }
                    R.id.toggle_btn_1 -> OWStep.RestMode.REST_TIME
                    else -> OWStep.RestMode.REST_TIME
                }
                // The ON_OR_REST_TIME row's title depends on restMode, so it is redrawn once the
                // current pass is done.
                recyclerView.post {
                    viewAdapter.notifyItemChanged(OWStep.Property.ON_OR_REST_TIME.ordinal)
                }
            }
        }

    /**
     * For a REST step these properties are shown at half opacity, their toggle buttons are
     * disabled, and taps on them are ignored.
     */
    val propertyToDisableWhenRest = arrayOf(
        OWStep.Property.LENGTH_TYPE, OWStep.Property.REST_MODE, OWStep.Property.ON_OR_REST_TIME,
        OWStep.Property.PACE, OWStep.Property.STROKE_RATE)

    /**
     * The LENGTH_VALUE and ON_OR_REST_TIME titles depend on the current step, so they must be
     * computed again after lengthType or restMode changes.
     */
    fun titleOfProperty(property: OWStep.Property) : String {
        return when (property) {
            OWStep.Property.STYLE -> getString(R.string.swimming_style)
            OWStep.Property.LENGTH_TYPE -> getString(R.string.length_type)
            OWStep.Property.LENGTH_VALUE -> when (step.lengthType) {
                OWStep.LengthType.DISTANCE -> getString(R.string.distance)
                OWStep.LengthType.TIME -> getString(R.string.Time)
            }
            OWStep.Property.REPETITION -> getString(R.string.repetition)
            OWStep.Property.REST_MODE -> getString(R.string.rest_mode)
            OWStep.Property.ON_OR_REST_TIME -> when (step.restMode) {
                OWStep.RestMode.ON_TIME -> getString(R.string.on_time)
                OWStep.RestMode.REST_TIME -> getString(R.string.rest_time)
            }
            OWStep.Property.PACE -> getString(R.string.step_pace_placeholder)
            OWStep.Property.STROKE_RATE -> getString(R.string.step_stroke_pace_placeholder)
            OWStep.Property.REPORT_INTERVAL -> getString(R.string.report_interval)
        }
    }

    /**
     * Shows one row per OWStep.Property, read live from the fragment's step. It keeps no data of
     * its own, so any change to step needs a matching notify call.
     */
    inner class OWEditStepViewAdpater : RecyclerView.Adapter<OWEditStepViewAdpater.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val txtTitle: TextView = itemView.findViewById(R.id.title)
            private val txtDetail: TextView = itemView.findViewById(R.id.detail)
            private val toggleGroup: MaterialButtonToggleGroup = itemView.findViewById(R.id.toggle_btn_group)
            private val toggleBtn0: MaterialButton = itemView.findViewById(R.id.toggle_btn_0)
            private val toggleBtn1: MaterialButton = itemView.findViewById(R.id.toggle_btn_1)


            /**
             * View holders are reused across rows, so every row first goes back to a neutral
             * state: toggle hidden, detail shown, listeners removed, checks cleared. Then the
             * per-property branch configures the row.
             */
            fun bind(position: Int) {
                val property = OWStep.Property.values()[position]
                val isDisable = step.style == OWStep.Style.REST && property in propertyToDisableWhenRest
                toggleGroup.visibility = View.GONE
                txtDetail.visibility = View.VISIBLE
                itemView.alpha = if (isDisable) 0.5f else 1.0f
                toggleBtn0.isEnabled = !isDisable
                toggleBtn1.isEnabled = !isDisable
                toggleGroup.isSelectionRequired = false
                toggleGroup.isSingleSelection = false
                // Listeners are removed before clearChecked so that clearing the old checks
                // doesn't fire a listener that belonged to the row this holder showed before.
                toggleGroup.clearOnButtonCheckedListeners()
                toggleGroup.clearChecked()
                txtTitle.text = titleOfProperty(property)
                txtDetail.text = when (property) {
                    OWStep.Property.STYLE ->
                        styleStringArray[step.style.ordinal]
                    // This row shows the toggle group instead of detail text. For a REST step, the
                    // group keeps no listener and no check.
                    OWStep.Property.LENGTH_TYPE ->{
                        txtDetail.visibility = View.GONE
                        toggleBtn0.text = getString(R.string.distance)
                        toggleBtn1.text = getString(R.string.Time)
                        toggleGroup.visibility = View.VISIBLE
                        if (!isDisable) {
                            toggleGroup.isSingleSelection = true
                            toggleGroup.isSelectionRequired = true
                            // The listener is added before check so the check runs it; because the
                            // checked button matches the current lengthType, nothing is reset.
                            toggleGroup.addOnButtonCheckedListener(onLengthTypeToggleChangedListener)
                            val btnId = intArrayOf(
                                R.id.toggle_btn_0,
                                R.id.toggle_btn_1
                            )[step.lengthType.ordinal]
                            toggleGroup.check(btnId)
                        }
                        ""
                    }
                    OWStep.Property.LENGTH_VALUE -> when (step.lengthType) {
                        OWStep.LengthType.DISTANCE ->
                            SystemHelper.distance_str_meter(context, step.lengthValue.toDouble())
                        OWStep.LengthType.TIME ->
                            DateUtils.formatElapsedTime(null, step.lengthValue.toLong())
                    }
                    OWStep.Property.REPETITION -> "${step.repetition}"
                    OWStep.Property.REST_MODE -> {
                        txtDetail.visibility = View.GONE
                        toggleBtn0.text = getString(R.string.on_time)
                        toggleBtn1.text = getString(R.string.rest_time)
                        toggleGroup.visibility = View.VISIBLE
                        if (!isDisable) {
                            // The on-time button stays disabled even when the row is enabled, so
                            // only rest time can be chosen.
                            toggleBtn0.isEnabled = false
                            toggleGroup.isSingleSelection = true
                            toggleGroup.isSelectionRequired = true
                            toggleGroup.addOnButtonCheckedListener(onRestModeToggleChangedListener)
                            val btnId = intArrayOf(
                                R.id.toggle_btn_0,
                                R.id.toggle_btn_1
                            )[step.restMode.ordinal]
                            toggleGroup.check(btnId)
                        }
                        ""
                    }
                    OWStep.Property.ON_OR_REST_TIME ->
                        DateUtils.formatElapsedTime(null, step.onOrRestTime.toLong())
                    OWStep.Property.PACE ->
                        if (step.pace == 0) getString(R.string.SPM_OFF)
                        else getString(R.string.time_s_per_distance_s, DateUtils.formatElapsedTime(null, step.pace.toLong()),
                            getString(R.string.distance_dm, 100) )
                    OWStep.Property.STROKE_RATE ->
                        if (step.strokeRate == 0) getString(R.string.SPM_OFF)
                        else getString(R.string.stroke_rate_dspm, step.strokeRate)
                    // The report interval is formatted in the unit of the current length type, and
                    // 0 means off.
                    OWStep.Property.REPORT_INTERVAL ->
                        if (step.reportInterval == 0) getString(R.string.SPM_OFF)
                        else when (step.lengthType) {
                            OWStep.LengthType.DISTANCE ->
                                SystemHelper.distance_str_meter(context, step.reportInterval.toDouble())
                            OWStep.LengthType.TIME ->
                                DateUtils.formatElapsedTime(null, step.reportInterval.toLong())
                        }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ow_edit_step_item, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            // The Property enum is the row list, so its size and order decide what the rows are
            // and how positions map to properties.
            return OWStep.Property.values().size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }
    }

    companion object {
        @JvmStatic
        val ARG_TRANS_NAME = "arg_trans_name"
        @JvmStatic
        val ARG_STEP = "arg_step"
        @JvmStatic
        val ARG_STEP_INDEX = "arg_step_index"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param transitionName transition name set on the fragment's root view.
         * @param step the step to edit.
         * @param stepIndex index of the step within its set.
         * @return A new instance of fragment OWEditStepFragment.
         */
        @JvmStatic
        fun newInstance(transitionName: String, step: OWStep, stepIndex: Int,) =
            OWEditStepFragment().apply {
                // The values go into the arguments bundle, which onCreate reads back with the same
                // keys, so they come back when the fragment is rebuilt.
                arguments = Bundle().apply {
                    putString(ARG_TRANS_NAME, transitionName)
                    putParcelable(ARG_STEP, step)
                    putInt(ARG_STEP_INDEX, stepIndex)
                }
            }
    }
}
