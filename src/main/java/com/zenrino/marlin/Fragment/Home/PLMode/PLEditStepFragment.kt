/*
 * Edits one workout Step and hands it back to the fragment that opened it. onCreate reads the step
 * and its index from the arguments, resolves the pool length through the activity's
 * ProgramController and tidies the step's distance and lap count against that length.
 * onViewCreated builds a list with one row per Property constant in enum order, so a row's
 * position is also its property's ordinal. Tapping a row opens a picker whose result is written
 * into step before that row is redrawn. Save passes step to the target PLNewSetFragment through
 * updateStep and pops the back stack, while cancel pops only after the user confirms.
 */
package com.zenrino.marlin.Fragment.Home.PLMode

import android.os.Build
import android.os.Bundle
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
import com.zenrino.marlin.Activity.Controller.ProgramController
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.Object.CustomTypes.PoolLength
import com.zenrino.marlin.Object.Programs.Step
import com.zenrino.marlin.Object.Programs.Step.Property
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.confirm
import com.zenrino.marlin.SystemHelper.elapseTimePicker
import com.zenrino.marlin.SystemHelper.numberPicker
import com.zenrino.marlin.SystemHelper.onItemClick
import java.text.DecimalFormat

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PLEditStepFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PLEditStepFragment : Fragment() {

    // Data
    lateinit var step: Step
    /**
     * Zero-based position of the step in its set; it is shown to the user as stepIndex + 1 and
     * passed back unchanged to updateStep on save.
     */
    var stepIndex = -1

    /**
     * Style labels indexed by the step's style value; they serve both as the style picker's
     * options and as the text shown for the chosen style.
     */
    lateinit var styleStringArray: Array<String>

    /**
     * Set only when the host activity is a MainActivity; when it is null, pool length index 0 is
     * used.
     */
    var programController: ProgramController? = null
    /**
     * Its value turns lap counts into distances, and its unit value scales on-time and pace
     * between the stored and the shown seconds.
     */
    lateinit var poolLength: PoolLength

    // UI
    lateinit var recyclerView: RecyclerView
    lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: PLEditStepViewAdpater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, the index falls back to 0 and the step to a new Step built from that
        // index.
        stepIndex = arguments?.getInt(ARG_STEP_INDEX, 0) ?: 0
        step = arguments?.getParcelable(ARG_STEP) ?: Step(
            stepIndex
        )

        styleStringArray = resources.getStringArray(R.array.step_option_style)

        // Hold keeps this fragment on screen while it exits under a shared element transition; it
        // is set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            exitTransition = Hold()
        }

        programController = (activity as? MainActivity)?.programController
        poolLength = PoolLength.get(programController?.marlinPoolLengthIdx ?: 0)

        // Runs after poolLength is resolved, so the step is tidied against the current length
        // before any row or picker reads it.
        step.tidyDistanceAndLapCountWithLengthValue(poolLength.value)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate layout
        val view = inflater.inflate(R.layout.fragment_pl_edit_step, container, false)

        // shared element transition name
        view?.also {
            // Same transition name the opening screen gave its shared element; an empty string
            // when none was passed.
            val aniName = arguments?.getString(ARG_TRANS_NAME, "")
            ViewCompat.setTransitionName(it, aniName)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Data to UI
        view.findViewById<TextView>(R.id.step_index).text = getString(R.string.STEP_d, stepIndex + 1)

        // The step is written back only when the target fragment is a PLNewSetFragment; otherwise
        // the edits are dropped, but the screen still closes.
        view.findViewById<Button>(R.id.btn_save).setOnClickListener {
            (targetFragment as? PLNewSetFragment)?.updateStep(step, stepIndex)
            fragmentManager?.popBackStackImmediate()
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {

            // The callback's flag is true only for the Yes button, and only then is the screen
            // closed, discarding the edits.
            confirm(
                this,
                getString(R.string.warning),
                getString(R.string.no_save_warning),
                getString(R.string.Yes),
                getString(R.string.No)
            ) {
                if (it) {
                    fragmentManager?.popBackStackImmediate()
                }
            }
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter = PLEditStepViewAdpater()

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = viewManager
            adapter = viewAdapter

            addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        // The row position indexes Property.values() exactly as the adapter does, so reordering
        // the enum reorders rows and handlers together.
        recyclerView.onItemClick { recyclerView, position, view ->

            val targetClicked = Property.values()[position]

            when(targetClicked) {
                Property.DISTANCE -> {
                    // Options are lap counts 1 to 400, and option i stands for i + 1 laps, so the
                    // preselected index is the lap count minus one. Each label shows laps, length
                    // and total: 4 laps of 25 show a total of 100.
                    val detailJoiner = (1..400)

                    numberPicker(
                        this,
                        titleOfProperty(targetClicked),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        detailJoiner.map {
                            java.lang.String.format(
                                getString(R.string.dis_map_item),
                                it,
                                DecimalFormat("#.##").format(poolLength.value),
                                poolLength.unit.getShortString(recyclerView.context),
                                (poolLength.value * it).toInt(),
                                poolLength.unit.getShortString(recyclerView.context)
                            )
                        }.toTypedArray(),
                        false,
                        step.get_lap_count() - 1 // zero-based index
                    ) { lap_count ->
                        val value = (poolLength.value * (lap_count + 1)).toInt()
                        // The picked index becomes a distance: with a length of 25, index 3 gives
                        // (25 * 4).toInt() = 100, stored as both a number and a string.
                        step.set_step_distance(value, "$value")
                        viewAdapter.notifyItemChanged(position)
                    }
                }
                Property.STYLE -> {
                    // The style value is used directly as the picker index, and the picked index
                    // is stored together with its label.
                    numberPicker(
                        this,
                        titleOfProperty(targetClicked),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        styleStringArray,
                        false,
                        step.get_step_style()
                    ) { styleIndex ->
                        step.set_step_style(styleIndex, styleStringArray[styleIndex])

                        // update View
                        viewAdapter.notifyItemChanged(position)
                    }
                }
                Property.REPETITION -> {
                    // Options are 1 to 59, and option index i means i + 1 repetitions, so both the
                    // preselected index and the result are shifted by one.
                    numberPicker(
                        this,
                        titleOfProperty(targetClicked),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        (1 until 60).map { return@map it.toString() }.toTypedArray(),
                        false,
                        step.get_step_repetition() -1
                    ) { value ->
                        step.set_step_repetition(value + 1)
                        viewAdapter.notifyItemChanged(position)
                    }
                }
                // The mode row has no picker; it changes through the toggle group bound in
                // ViewHolder.bind.
                Property.MODE -> {
                    // do nothing
                }
                Property.ON_TIME -> {
                    // Upper bound in seconds, passed to the picker and also used to clamp the
                    // result.
                    val max = 8191
                    // In rest mode 0, the stored on-time is multiplied by the unit value for
                    // display; in any other mode it is shown as stored. Example: stored 50 with
                    // unit value 2.0 shows 100 seconds.
                    val onTime = (
                        step.step_on_time *
                            (if (step.getRest_mode() == 0) poolLength.unit.value else 1.0)
                        ).toInt()
                    // The picked h:m:s becomes seconds, is clamped to 0..max, then is divided by
                    // the same factor used for display, so the round trip keeps the stored scale:
                    // 1:40 with unit value 2.0 stores 50.0.
                    elapseTimePicker(
                        this,
                        titleOfProperty(targetClicked),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        max,

                        onTime,
                        1
                    ) { h, m, s ->
                        step.step_on_time = ((h * 3600) + (m * 60) + (s)).coerceIn(0, max) / (if (step.getRest_mode() == 0) poolLength.unit.value else 1.0)
                        viewAdapter.notifyItemChanged(position)
                    }
                }
                Property.PACE -> {
                    // Stored pace times the unit value gives the seconds shown per 100 units; the
                    // picked time is clamped to 0..15300 seconds, divided back by the unit value
                    // and narrowed to Float.
                    elapseTimePicker(
                        this,
                        titleOfProperty(targetClicked),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        239,

                        (step.step_pace * poolLength.unit.value).toInt(),
                        1,

                        null,
                        getString(
                            R.string.time_s_per_distance_s,
                            "",
                            getString(R.string.distance_with_unit_ss,
                                "100",
                                poolLength.unit.getShortString(recyclerView.context)
                            )
                        )
                    ) { h, m, s ->
                        step.step_pace = (((h * 3600) + (m * 60) + (s)).coerceIn(0, 15300) / poolLength.unit.value).toFloat()
                        viewAdapter.notifyItemChanged(position)
                    }
                }
                Property.STROKE_RATE -> {
                    // Index 0 is the off label, and index i shows i + 29, so index 1 shows 30 and
                    // the last of the 102 options shows 130. The index itself is stored, and bind
                    // adds 29 back for display.
                    numberPicker(
                        this,
                        titleOfProperty(targetClicked),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        (0..101).map {
                            if (it > 0) (it + 29).toString() else {
                                getString(R.string.SPM_OFF)
                            }
                        }.toTypedArray(),
                        false,
                        step.step_stroke_pace
                    ) { pace ->
                        step.step_stroke_pace = pace

                        viewAdapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * Gives the title for both the list rows and the picker dialogs; the ON_TIME title follows the
     * current rest mode, so a mode change must also refresh that row.
     */
    fun titleOfProperty(property: Property) : String {
        return when(property) {
            Property.DISTANCE -> getString(R.string.distance)
            Property.STYLE -> getString(R.string.swimming_style)
            Property.REPETITION -> getString(R.string.repetition)
            Property.MODE -> getString(R.string.rest_mode)
            Property.ON_TIME -> {
                if (step.getRest_mode() == 0) getString(R.string.on_time)
                else getString(R.string.rest_time)
            }
            Property.PACE -> {
                getString(R.string.step_pace_placeholder)
            }
            Property.STROKE_RATE -> {
                getString(R.string.step_stroke_pace_placeholder)
            }
        }
    }

    /**
     * One row per Property constant. As an inner class, it reads the fragment's step, poolLength
     * and styleStringArray directly, so each edit must call notifyItemChanged for the row to show
     * the new value.
     */
    inner class PLEditStepViewAdpater() : RecyclerView.Adapter<PLEditStepViewAdpater.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val txtTitle: TextView = itemView.findViewById(R.id.title)
            private val txtDetail: TextView = itemView.findViewById(R.id.detail)

            private val toggleGroup: MaterialButtonToggleGroup = itemView.findViewById(R.id.toggle_btn_group)
            private val toggleBtn0: MaterialButton = itemView.findViewById(R.id.toggle_btn_0)
            private val toggleBtn1: MaterialButton = itemView.findViewById(R.id.toggle_btn_1)

            fun bind(position: Int) {

                val property = Property.values()[position]

                // reset
                toggleGroup.visibility = View.GONE
                // Only the MODE row hides the detail text and shows the toggle group, so holders
                // reused from that row are restored here before each bind.
                txtDetail.visibility = View.VISIBLE
                txtTitle.text = titleOfProperty(property)

                val txtDetailString = when(property) {
                    Property.DISTANCE -> {
                        getString(R.string.distance_with_unit_ss,
                            step.get_step_distance().toString(),
                            poolLength.unit.getShortString(context)
                        )
                    }
                    Property.REPETITION -> {
                        step.get_step_repetition().toString()
                    }
                    Property.STYLE -> {
                        // A style value outside the label array shows an empty string instead of
                        // throwing.
                        styleStringArray.getOrElse(step.get_step_style()) {
                            ""
                        }
                    }
                    Property.MODE -> {
                        // Show toggle button
                        txtDetail.visibility = View.GONE
                        toggleBtn0.text = getString(R.string.on_time)
                        toggleBtn1.text = getString(R.string.rest_time)
                        toggleGroup.visibility = View.VISIBLE

                        // toggle callback to update Step
                        toggleGroup.check(
                            intArrayOf(R.id.toggle_btn_0, R.id.toggle_btn_1)[step.getRest_mode()]
                        )
                        // Single and required selection keeps exactly one of the two modes
                        // checked; the rest mode indexes the id pair, with 0 selecting btn_0 and 1
                        // selecting btn_1.
                        toggleGroup.isSingleSelection = true
                        toggleGroup.isSelectionRequired = true
                        // Clearing first keeps exactly one listener attached, however often the
                        // row is rebound.
                        toggleGroup.clearOnButtonCheckedListeners()
                        toggleGroup.addOnButtonCheckedListener(onRestModeToggleChangedListener)

                        ""
                    }
                    Property.ON_TIME -> {

                        if (step.step_on_time == 0.0) {
                            // Take 0 as Unlimited
                            getString(R.string.SPM_OFF)
                        }
                        else {
                            // Matches the picker's scaling: mode 0 multiplies by the unit value,
                            // mode 1 shows the stored seconds, and any other mode shows the off
                            // label.
                            when(step.getRest_mode()) {
                                0 -> {
                                    SystemHelper.short_time_str(context, step.step_on_time * poolLength.unit.value)
                                }
                                1 -> {
                                    SystemHelper.short_time_str(context, step.step_on_time)
                                }
                                else -> {
                                    getString(R.string.SPM_OFF)
                                }
                            }
                        }
                    }
                    Property.PACE -> {
                        // A pace of zero or less shows the off label.
                        if (step.step_pace > 0) {
                            getString(
                                R.string.time_s_per_distance_s,
                                SystemHelper.short_time_str(context, step.step_pace * poolLength.unit.value),
                                getString(R.string.distance_with_unit_ss,
                                    "100",
                                    poolLength.unit.getShortString(context)
                                )
                            )
                        }
                        else {
                            getString(R.string.SPM_OFF)
                        }
                    }
                    Property.STROKE_RATE -> {
                        // A stroke index of 0 means off; index 5, for example, shows 34.
                        if (step.step_stroke_pace > 0) {

                            getString(R.string.stroke_rate_dspm, step.step_stroke_pace + 29)
                        }
                        else {
                            getString(R.string.SPM_OFF)
                        }
                    }
                }

                txtDetail.text = txtDetailString
            }
        }

        override fun getItemCount(): Int {
            // The row count equals the number of Property constants, which keeps the
            // position-to-property mapping in range.
            return Property.values().size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.pl_edit_step_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }
    }

    /**
     * Reacts only to the newly checked button and ignores the uncheck event for the other one.
     * When the mode really changes, the stored on-time is converted so the seconds shown stay the
     * same: with unit value 2.0, stored 50 in mode 0 shows 100, and switching to mode 1 stores
     * 100, which still shows 100.
     */
    val onRestModeToggleChangedListener = object : MaterialButtonToggleGroup.OnButtonCheckedListener {
        override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
            if (isChecked) {
                // previous mode
                val oldRestMode = step.getRest_mode() == 1

                // change rest mode
                val newRestMode =
                    if (checkedId == R.id.toggle_btn_0) false
                    else true
                // A true value means rest mode 1, matching the check of getRest_mode() == 1 made
                // just above.
                step.setRest_mode(newRestMode)

                // convert on time when the mode changes
                if (oldRestMode != newRestMode) {
                    // change data
                    step.step_on_time =
                        if (newRestMode) step.step_on_time * (poolLength.unit.value)
                        else step.step_on_time / (poolLength.unit.value)
                }

                // Only the on-time row is redrawn, because both its title and its value depend on
                // the mode.
                viewAdapter.notifyItemChanged(Property.ON_TIME.ordinal)
            }
        }
    }

    companion object {

        /**
         * Bundle keys read in onCreate and onCreateView; newInstance writes all three.
         */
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
         * @param step set to edit.
         * @return A new instance of fragment PLEditStepFragment.
         */
        @JvmStatic
        fun newInstance(transitionName: String, step: Step, stepIndex: Int) =
            PLEditStepFragment().apply {
                // Values are kept in the fragment's arguments, so they are available again after
                // the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_TRANS_NAME, transitionName)
                    putParcelable(ARG_STEP, step)
                    putInt(ARG_STEP_INDEX, stepIndex)
                }
            }
    }
}
