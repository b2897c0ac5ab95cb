/*
 * Edits one open-water training set as a list of steps before it is saved into the program being
 * edited. onCreate copies the set's steps into owSteps once per fragment instance. The view then
 * shows that list through the inner adapter and lets the user add steps (up to 10), drag to
 * reorder, swipe to delete with undo, or tap a row to open OWEditStepFragment, which can write
 * back through updateStep. Every edit path sets `modified`, which only Cancel reads. Save
 * validates the name and step count, writes owSteps into editSet, adds or updates it in
 * editProgram and pops the back stack.
 */
package com.zenrino.marlin.Fragment.Home.OWMode

import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.transition.Hold
import com.google.android.material.transition.MaterialContainerTransform
import com.zenrino.marlin.Activity.Controller.ProgramController
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.R
import com.zenrino.marlin.Object.Programs.OWStep
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.marlin.SystemHelper.confirm
import com.zenrino.marlin.SystemHelper.onItemClick
import java.util.Collections

class OWNewSetFragment : Fragment() {
    /**
     * Null when the host is not MainActivity; every use goes through `?.`, so loading, saving and
     * name selection then do nothing.
     */
    private var programController: ProgramController? = null
    /**
     * Working copy of the steps; the adapter is built with this same list instance, so changes
     * made here appear once the matching notify call is made.
     */
    internal var owSteps: ArrayList<OWStep> = ArrayList()
    internal lateinit var recyclerViewAdapter: OWStepsRecyclerViewAdapter
    private lateinit var recyclerViewLayoutManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var txtTitle: TextView
    private lateinit var setNameLayout: TextInputLayout
    private lateinit var txtSetName: AutoCompleteTextView
    private lateinit var txtStepCount: TextView
    private lateinit var btnAddStep: Button
    private lateinit var btnCancel: Button
    private lateinit var btnSave: Button
    /**
     * Position in this array is the name index stored on editSet and read back in refreshUI.
     */
    private lateinit var setNames: Array<String>
    /**
     * Style labels indexed by Style ordinal, with the Rest string appended as one extra last
     * entry.
     */
    lateinit var styleStringArray: Array<String>
    internal var modified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }

        programController = (activity as? MainActivity)?.programController
        programController?.apply {

            // Runs in onCreate, not onViewCreated, so returning from the step editor rebuilds the
            // view without reloading the list, and unsaved edits survive.
            owSteps.addAll(editSet.steps.map { OWStep.fromJSON(it) })
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keep this fragment visible while the step editor transition runs.
            exitTransition = Hold()
        }

        // The resource labels are copied in order and one slot is added at the end; with 3
        // resource entries the array has 4 and index 3 holds the Rest string.
        styleStringArray = resources.getStringArray(R.array.step_option_style).let {
            Array(it.size+1) { i ->
                when (i) {
                    in 0..it.lastIndex -> it[i]
                    else -> getString(R.string.Rest)
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_ow_new_set, container, false)
        // The name comes from newInstance arguments and defaults to an empty string when none was
        // given.
        ViewCompat.setTransitionName(v, arguments?.getString(ARG_TRANS_NAME, ""))
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setNames = resources.getStringArray(R.array.set_name)

        txtTitle = view.findViewById(R.id.title)
        setNameLayout = view.findViewById(R.id.set_name_layout)
        txtSetName = view.findViewById(R.id.set_name)
        btnAddStep = view.findViewById(R.id.btn_add_step)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnSave = view.findViewById(R.id.btn_save)
        txtStepCount = view.findViewById(R.id.step_count)
        recyclerView = view.findViewById(R.id.recycler_view)

        // A setIndex of -1 marks a set that has not been added to the program yet.
        txtTitle.text =
            getString(
                if (programController?.editSet?.setIndex == -1)
                    R.string.new_ow_training_set
                else
                    R.string.edit_ow_training_set
            )

        btnSave.setOnClickListener { v ->
            programController?.apply {
                // Checks run in order: a name must be chosen, then at least one step must exist;
                // only then is the set written.
                when {
                    // A negative nameIndex means no name was picked from the dropdown; the error
                    // stays on the field until a name is selected.
                    editSet.nameIndex < 0 -> {
                        setNameLayout.error = getString(R.string.message_select_training_set_name)
                        return@setOnClickListener
                    }
                    owSteps.isEmpty() -> {
                        alert(
                            getString(R.string.warning),
                            getString(R.string.no_step_alert),
                            getString(R.string.OK)
                        )
                        return@setOnClickListener
                    }
                    else -> {
                        // For a new set the 1-based index is assigned before addSet, so with 3
                        // existing sets the new one gets index 4.
                        if (editSet.setIndex == -1) {
                            editSet.setOWSteps(owSteps)
                            editSet.setIndex = editProgram.sets.size+1 // 1-based index
                            editProgram.addSet(editSet)
                        }
                        else {
                            // Clears the stored steps before writing owSteps back into editSet.
                            editSet.steps.clear()
                            editSet.setOWSteps(owSteps)
                            // If updateSet throws ArrayIndexOutOfBoundsException the alert is
                            // shown and the back stack is still popped below.
                            try {
                                editProgram.updateSet(editSet)
                            }
                            catch (exp: ArrayIndexOutOfBoundsException) {
                                alert(
                                    getString(R.string.Error),
                                    getString(R.string.invalid_step_index_alert),
                                    getString(R.string.OK)
                                )
                            }
                        }
                    }
                }
            }

            // Reached only when neither validation branch returned early.
            fragmentManager?.popBackStackImmediate()
        }

        btnCancel.setOnClickListener { v ->
            when {
                // With unsaved edits the user must confirm before leaving; answering No keeps the
                // fragment open.
                modified -> {
                    confirm(
                        getString(R.string.warning),
                        getString(R.string.no_save_warning),
                        getString(R.string.Yes), getString(R.string.No)
                    ) { yes ->
                        if (yes) {
                            fragmentManager?.popBackStackImmediate()
                        }
                    }
                }
                else -> fragmentManager?.popBackStackImmediate()
            }
        }

        recyclerViewAdapter = OWStepsRecyclerViewAdapter(owSteps)

        recyclerViewLayoutManager = LinearLayoutManager(context)

        // The list uses a vertical LinearLayoutManager and the adapter created above.
        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = recyclerViewLayoutManager
            adapter = recyclerViewAdapter
        }

        // The tapped row's transition name, set in bind, is the shared element; this fragment is
        // registered as target with request code 1.
        recyclerView.onItemClick { recyclerView, position, v ->
            val editStepFragment = OWEditStepFragment.newInstance(ViewCompat.getTransitionName(v) ?: "", owSteps[position], position)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editStepFragment.sharedElementEnterTransition = MaterialContainerTransform()
            }
            editStepFragment.setTargetFragment(this@OWNewSetFragment, 1)

            // Replace rather than add, with a back stack entry, so Back returns here and this view
            // is recreated.
            fragmentManager?.apply {
                    beginTransaction()
                    .setReorderingAllowed(true)
                    .addSharedElement(v, ViewCompat.getTransitionName(v) ?: "")
                    .replace(R.id.content_frame, editStepFragment, OWEditStepFragment::class.java.simpleName)
                    .addToBackStack(OWEditStepFragment::class.java.simpleName)
                    .commit()
            }
        }

        // Rows can be dragged up or down and swiped left or right.
        val callback = object: ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.DOWN or ItemTouchHelper.UP, // Drag
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT // Swipe left or right
        ) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                modified = true
                // Callback when drag
                // viewHolder is the viewHolder of origin start position
                // target is the viewHolder of target end position

                with(viewHolder.adapterPosition) {
                    // Swaps the two steps in the backing list and then tells the adapter, so the
                    // list and the rows stay in the same order.
                    val toPosition = target.adapterPosition
                    Collections.swap(owSteps, this, toPosition)
                    recyclerViewAdapter.notifyItemMoved(this, toPosition)
                    // Rebinds every row between the two positions so step numbers and transition
                    // names follow the new order; moving from 1 to 2 rebinds start 1, count 2.
                    recyclerViewAdapter.notifyItemRangeChanged(
                            Math.min(this, toPosition),
                            Math.max(this, toPosition) - Math.min(this, toPosition) + 1 )
                }

                // Returning true accepts the move for this drag step.
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                modified = true
                // Callback on swipe action
                with(viewHolder.adapterPosition) {
                    // The removed step and its position are kept in the closure so Undo can
                    // restore the step at the same index.
                    val removedStep = owSteps[this]
                    owSteps.removeAt(this)
                    recyclerViewAdapter.notifyItemRemoved(this)
                    // Rows after the removed one shift up and need new numbers; with 5 steps and
                    // index 1 removed, 4 remain and the range is start 1, count 3.
                    recyclerViewAdapter.notifyItemRangeChanged(this, owSteps.size - this )
                    refreshUI()
                    // create an undoable snack bar
                    view.let {
                        Snackbar.make(viewHolder.itemView, R.string.step_removed, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo) {
                                    // If the set has room, puts the step back at the index it was
                                    // removed from, then rebinds the rows after it.
                                    if (owSteps.size < 10) {
                                        // Undo is ignored when the list has reached 10 steps
                                        // again, keeping the same cap as the Add button.
                                        owSteps.add(this, removedStep)
                                        recyclerViewAdapter.notifyItemInserted(this)
                                        recyclerViewAdapter.notifyItemRangeChanged(this, owSteps.size - this )
                                        refreshUI()
                                    }
                                }
                                .also {
                                    // Colors the Undo action with the open_mode_button color state
                                    // list.
                                    it.setActionTextColor(
                                        ContextCompat.getColorStateList(it.context, R.color.open_mode_button)
                                    )
                                }
                                .show()
                    }

                }
            }

            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
                // A row must be swiped across 70% of its width before it counts as removed.
                return 0.7f
            }
        }

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Set adapter and listener once
        requireContext().apply {
            // Builds the dropdown of set names once when the view is created.
            ArrayAdapter<String>(
                    this,
                    R.layout.dropdown_menu_popup_item,
                    setNames
            ).also {
                txtSetName.setAdapter(it)
            }
        }

        // With no input type the field cannot be typed into, so the name can only come from the
        // dropdown list.
        txtSetName.inputType = InputType.TYPE_NULL;
        // click item and convert name to TypeIndex
        txtSetName.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                programController?.apply {
                    modified = true
                    setNameLayout.error = null
                    // The position is a setNames index, and it becomes the nameIndex that
                    // refreshUI and Save read back.
                    editSet.setName(position, setNames[position])
                }
            }
        }

        // add new step button
        btnAddStep.setOnClickListener {

            // The cap of 10 matches refreshUI, which disables this button at 10 steps.
            if (owSteps.size < 10) {
                modified = true;
                owSteps.add(OWStep())
                // The new step is always appended, so its index is the last one.
                recyclerViewAdapter.notifyItemInserted(owSteps.size-1)
                recyclerView.smoothScrollToPosition(owSteps.size-1)
                refreshUI()
            }
        }

        // Fills the name field, step count and Add button state for the first time.
        refreshUI()

        // Holds the enter transition until the first pre-draw, when the views of the shared
        // element have been laid out.
        postponeEnterTransition()
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }
    }

    /**
     * Gives each row a name built from its position, e.g. position 2 gets
     * "edit_step_transition_2".
     */
    private fun transitionName(position: Int): String = "edit_step_transition_" + position

    // Adapter of the steps recycler view
    inner class OWStepsRecyclerViewAdapter(var owSteps: ArrayList<OWStep>): RecyclerView.Adapter<OWStepsRecyclerViewAdapter.OWStepViewHolder>() {

        // viewholder of recyclerview
        // for fast view update
        inner class OWStepViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val txtStepIndex = itemView.findViewById<TextView>(R.id.step_index)
            private val txtStyle = itemView.findViewById<TextView>(R.id.style)
            private val txtLengthAndRep = itemView.findViewById<TextView>(R.id.length_and_rep)
            private val txtOnOrRestTime = itemView.findViewById<TextView>(R.id.on_or_rest_time)
            private val txtPace = itemView.findViewById<TextView>(R.id.pace)
            private val txtStrokeRate = itemView.findViewById<TextView>(R.id.stroke_rate)
            private val txtReportInterval = itemView.findViewById<TextView>(R.id.report_interval)

            fun bind(owStep: OWStep, position: Int) {
                // Reset on every bind because the name depends on position, which changes after
                // moves and removals.
                ViewCompat.setTransitionName(itemView, transitionName(position))
                // Positions are 0-based and labels are 1-based, so row 0 shows step 1.
                txtStepIndex.text = getString( R.string.STEP_d, position + 1 )
                val distance_or_time_str = when (owStep.lengthType) {
                    OWStep.LengthType.DISTANCE -> {
                        SystemHelper.distance_str_meter(context, owStep.lengthValue.toDouble())
                    }
                    OWStep.LengthType.TIME -> {
                        SystemHelper.short_time_str(context, owStep.lengthValue.toDouble())
                    }
                }

                // The report interval is formatted in the same unit as the step length, distance
                // or time.
                val report_dis_time_str = when (owStep.lengthType) {
                    OWStep.LengthType.DISTANCE -> {
                        SystemHelper.distance_str_meter(context, owStep.reportInterval.toDouble())
                    }
                    OWStep.LengthType.TIME -> {
                        SystemHelper.short_time_str(context, owStep.reportInterval.toDouble())
                    }
                }

                txtStyle.text = styleStringArray[owStep.style.ordinal]

                txtLengthAndRep.text = getString(R.string.length_x_rep, distance_or_time_str, owStep.repetition)

                // Rest steps show "-"; other steps show the time labelled as on-time or rest-time
                // by restMode.
                txtOnOrRestTime.text = when (owStep.style) {
                    OWStep.Style.REST -> "-"
                    else -> {
                        when (owStep.restMode) {
                            OWStep.RestMode.ON_TIME -> {
                                getString(R.string.OnTime_s, SystemHelper.short_time_str(
                                        context, owStep.onOrRestTime.toDouble())
                                )
                            }
                            OWStep.RestMode.REST_TIME -> {
                                getString(R.string.Rest_s, SystemHelper.short_time_str(
                                        context, owStep.onOrRestTime.toDouble())
                                )
                            }
                        }
                    }
                }

                // A pace of zero or less shows "-"; otherwise it is shown as time per 100 of
                // distance.
                txtPace.text = when(owStep.style) {
                    OWStep.Style.REST -> "-"
                    else -> when {
                        owStep.pace <= 0 -> "-"
                        else ->
                            getString( R.string.time_s_per_distance_s,
                                SystemHelper.short_time_str(context, owStep.pace.toDouble()),
                                getString(R.string.distance_dm, 100)
                            )
                    }
                }

                txtStrokeRate.text = when(owStep.style) {
                    OWStep.Style.REST -> "-"
                    else -> when {
                        // A stroke rate of zero or less shows "-".
                        owStep.strokeRate <= 0 -> "-"
                        else -> getString(R.string.stroke_rate_dspm, owStep.strokeRate)
                    }
                }

                // Unlike pace and stroke rate, the report interval is shown for Rest steps too.
                txtReportInterval.text = when {
                    owStep.reportInterval <= 0 -> "-"
                    else -> getString(R.string.Report_every_s, report_dis_time_str)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OWStepViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ow_step_view, parent, false)
            return OWStepViewHolder(view)
        }

        override fun getItemCount(): Int {
            return owSteps.size
        }

        override fun onBindViewHolder(holder: OWStepViewHolder, position: Int) {
            holder.bind(owSteps[position], position)
        }
    }

    /**
     * Replaces the step at stepIndex, which must be a valid index or the assignment throws
     * IndexOutOfBoundsException; no adapter notification is made here.
     */
    fun updateStep(step: OWStep, stepIndex: Int) {
        modified = true
        owSteps[stepIndex] = step
        refreshUI()
    }

    internal fun refreshUI() {
        // A null controller or set gives 0; any index outside setNames, such as -1, also shows the
        // first name.
        val termPosition = programController?.editSet?.nameIndex ?: 0

        // Passing false to setText prevents the new text from filtering the dropdown.
        txtSetName.setText(
            when(termPosition) {
                in setNames.indices -> setNames[termPosition]
                else -> setNames[0]
            }, false
        )

        txtStepCount.text = owSteps.size.toString()

        // Disables adding once the list holds 10 steps.
        btnAddStep.isEnabled = owSteps.size < 10
    }

    companion object {
        @JvmStatic
        val ARG_TRANS_NAME = "arg_trans_name"

        @JvmStatic
        fun newInstance(transitionName: String) =
                OWNewSetFragment().apply {
                    // Stores the transition name that onCreateView applies to the root view.
                    arguments = Bundle().apply {
                        putString(ARG_TRANS_NAME, transitionName)
                    }
                }
    }
}
