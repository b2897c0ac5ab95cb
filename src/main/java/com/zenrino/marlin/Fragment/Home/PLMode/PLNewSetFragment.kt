/*
 * Shows a screen for creating or editing one training set of up to 10 steps. The steps are copied
 * from the controller's editSet into a local list when the fragment is created. The screen lists
 * that local list and lets the user drag to reorder, swipe to delete with undo, append default
 * steps, and open a step for editing. The local list and the modified flag are shared by the
 * button handlers, the touch callback and the adapter. Save writes the list back into editSet and
 * adds or updates the set in editProgram, then pops the back stack. Cancel asks for confirmation
 * only when something changed.
 */
package com.zenrino.marlin.Fragment.Home.PLMode

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.zenrino.marlin.Fragment.Home.OWMode.OWEditStepFragment
import com.zenrino.marlin.Object.CustomTypes.PoolLength
import com.zenrino.marlin.Object.Programs.Step
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.marlin.SystemHelper.confirm
import com.zenrino.marlin.SystemHelper.onItemClick
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

/**
 * A simple [Fragment] subclass.
 * Use the [PLNewSetFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PLNewSetFragment : Fragment() {
    /**
     * Set by every edit path (drag, swipe, add, name pick, updateStep). Only the cancel button
     * reads it, to decide whether to ask before leaving; save ignores it.
     */
    var modified:Boolean = false
    /**
     * Resolved once in onCreate from the controller's pool length index, falling back to index 0
     * when there is no controller. Used for the default distance of newly added steps.
     */
    lateinit var poolLength : PoolLength
    /**
     * Holds the style labels from resources plus one trailing Rest entry, so a style index equal
     * to the resource array's size displays as Rest. The view holder indexes it with
     * get_step_style().
     */
    lateinit var styleStringArray: Array<String>
    private lateinit var setNames:Array<String>
    /**
     * Working list of steps. The adapter holds this same list object, so each mutation must be
     * followed by the matching notify call. Changes reach editSet only when Save is pressed.
     */
    private var steps:ArrayList<Step> = arrayListOf()
    /**
     * Taken from MainActivity and null under any other activity. When null, no steps are loaded
     * and Save skips straight to popping the back stack.
     */
    private var programController: ProgramController? = null

    /**
     * Gives each row a shared element name built from its position, so names stay unique as long
     * as positions are unique.
     */
    private fun transitionName(i: Int): String {
        return "edit_step_transition_${i}"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        programController = (activity as? MainActivity)?.programController
        programController?.also { //Copy the steps of the edited set
            steps.addAll( it.editSet.steps.map{item->Step(item)})
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            exitTransition = Hold();
        }
        //Prepare styles
        val strStyles = resources.getStringArray(R.array.step_option_style)
        // With, for example, 4 style strings the array gets 5 entries: indexes 0 to 3 copy the
        // resources and index 4 becomes Rest.
        styleStringArray = Array<String>(strStyles.size + 1) {
            if (it in 0..strStyles.lastIndex) {
                strStyles[it]
            } else {
                getString(R.string.Rest)
            }
        }
        poolLength = PoolLength.get(programController?.marlinPoolLengthIdx?:0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pl_new_set, container, false)
        // The container transform matches the root view by the name passed to newInstance. A
        // missing argument gives an empty name.
        ViewCompat.setTransitionName(view, arguments?.getString(ARG_TRANS_NAME, ""))
        return view
    }

    private lateinit var setNameLayout:TextInputLayout
    private lateinit var txtTitle:TextView
    private lateinit var txtSetName:AutoCompleteTextView
    private lateinit var btnAddStep:Button
    private lateinit var btnCancel:Button
    private lateinit var btnSave:Button
    private lateinit var txtStepCount:TextView
    private lateinit var recyclerView:RecyclerView
    private lateinit var recyclerViewAdapter: StepsRecyclerViewAdapter
    private lateinit var recyclerViewLayoutManager: RecyclerView.LayoutManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setNames = resources.getStringArray(R.array.set_name)
        txtTitle = view.findViewById(R.id.title)
        setNameLayout= view.findViewById(R.id.set_name_layout)
        txtSetName = view.findViewById(R.id.set_name)
        btnAddStep = view.findViewById(R.id.btn_add_step)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnSave = view.findViewById(R.id.btn_save)
        txtStepCount = view.findViewById(R.id.step_count)
        recyclerView = view.findViewById(R.id.recycler_view)

        //2.Set Title Name
        txtSetName = view.findViewById(R.id.set_name)
        // A setIndex of -1 marks a set not yet in the program and picks the New title. Any other
        // value, or a null controller, picks the Edit title.
        txtTitle.text = getString(if(programController?.editSet?.setIndex == -1) R.string.New_Training_Set else R.string.Edit_Training_Set)

        //4.Save to editing program
        btnSave.setOnClickListener{
            //Save Set
            programController?.also{
                // Save needs a chosen name (nameIndex 0 or more) and at least one step. If either
                // is missing, the handler returns early and the screen stays open.
                if(it.editSet.nameIndex >= 0){
                    if(steps.isEmpty()){
                        alert(getString(R.string.warning),getString(R.string.no_step_alert),getString(R.string.OK))
                        return@setOnClickListener
                    }else{
                        if(it.editSet.setIndex == -1){//new set
                            it.editSet.setSteps(steps)
                            //New Set
                            it.editSet.setIndex = (it.editProgram.sets.size + 1)
                            it.editProgram.addSet(it.editSet)
                        }else{ //Update Set
                            // Old steps are cleared before setSteps so the stored set ends up with
                            // only the working list. An ArrayIndexOutOfBoundsException from
                            // updateSet is caught and reported with an alert.
                            it.editSet.steps.clear()
                            it.editSet.setSteps(steps)
                            try{
                                it.editProgram.updateSet(it.editSet)
                            }catch(e:ArrayIndexOutOfBoundsException){
                                alert(getString(R.string.Error),getString(R.string.invalid_step_index_alert),getString(R.string.OK))
                            }
                        }
                    }
                }else{
                    setNameLayout.error = getString(R.string.message_select_training_set_name)
                    return@setOnClickListener
                }

            }
            //Pop Back
            fragmentManager?.popBackStackImmediate()
        }


        //3.Cancel Editing/creating
        btnCancel.setOnClickListener{
            // Only an unsaved change triggers the Yes/No dialog. Answering No keeps the user on
            // this screen.
            if(modified){
                confirm(getString(R.string.warning),getString(R.string.no_save_warning),getString(R.string.Yes),getString(R.string.No)) { confirmed ->
                    if(confirmed){
                        //Pop Back
                        fragmentManager?.popBackStackImmediate()
                    }
                }
            }else{
                //Pop Back
                fragmentManager?.popBackStackImmediate()
            }

        }

        //5.Step list
        recyclerViewAdapter = StepsRecyclerViewAdapter(steps)
        recyclerViewLayoutManager = LinearLayoutManager(context)
        recyclerView.apply{
            setHasFixedSize(true)
            layoutManager = recyclerViewLayoutManager
            adapter = recyclerViewAdapter
        }
        // Opens PLEditStepFragment with the tapped step and its position, using the row's
        // transition name for the shared element. This fragment is registered as target with
        // request code 1. The transaction's tag and back stack name are OWEditStepFragment's
        // simple name.
        recyclerView.onItemClick{recyclerView, position, v ->
            val newFragment = PLEditStepFragment.newInstance(ViewCompat.getTransitionName(v) ?: "", steps[position], position)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newFragment.sharedElementEnterTransition = MaterialContainerTransform()
            }
            newFragment.setTargetFragment(this@PLNewSetFragment,1)
            fragmentManager?.beginTransaction()
                ?.setReorderingAllowed(true)
                ?.addSharedElement(v,ViewCompat.getTransitionName(v) ?: "")
                ?.replace(R.id.content_frame, newFragment,OWEditStepFragment::class.java.simpleName)
                ?.addToBackStack(OWEditStepFragment::class.java.simpleName)
                ?.commit()
        }
        // Rows can be dragged vertically to reorder and swiped to either side to delete.
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            //Drag
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
            ,
            //Swipe
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                modified = true
                // Swaps the two reported positions, then renumbers every step between them so
                // step_index stays position plus one. For example, src 4 and dest 1 swap,
                // positions 1 to 4 get indexes 2 to 5, and rows 1 to 4 are rebound.
                val posSrc = viewHolder.adapterPosition
                val posDest = target.adapterPosition
                Collections.swap(steps, posSrc, posDest)
                //Update step indexes
                for (i in min(posSrc, posDest)..max(posSrc, posDest)) {
                    steps[i].step_index=(i+1)
                }
                // The range rebind is needed because each row's STEP label and transition name are
                // derived from its position in bind.
                recyclerViewAdapter.notifyItemMoved(posSrc, posDest)
                recyclerViewAdapter.notifyItemRangeChanged(
                    min(posSrc, posDest),
                    max(posSrc, posDest) - min(posSrc, posDest) + 1
                )
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                modified = true
                // remove from adapter
                val pos = viewHolder.adapterPosition
                // The removed step is kept for undo, and the steps after it shift down and are
                // renumbered. For example, removing position 1 of 4 leaves 3 steps, and positions
                // 1 and 2 get indexes 2 and 3.
                val deleted = steps[pos]
                steps.removeAt(pos)
                //Update step indexes
                for (i in pos until steps.size) {
                    steps[i].step_index=(i+1)
                }
                recyclerViewAdapter.notifyItemRemoved(pos)
                recyclerViewAdapter.notifyItemRangeChanged(pos, steps.size - pos)
                refreshUI()
                // showing snack bar with Undo
                Snackbar.make(viewHolder.itemView, R.string.step_removed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo) {
                        // undo is selected, restore the deleted item unless the set is already full
                        if(steps.size >= 10) return@setAction
                        // Reinserts the same deleted object at its former position and renumbers
                        // every step from there to the end. The rows from pos onward are then
                        // rebound.
                        steps.add(pos, deleted)
                        //Update step indexes
                        for (i in pos until steps.size) {
                            steps[i].step_index=(i+1)
                        }
                        recyclerViewAdapter.notifyItemInserted(pos)
                        recyclerViewAdapter.notifyItemRangeChanged(pos, steps.size-pos)
                        refreshUI()
                    }.apply{
                        setActionTextColor(ContextCompat.getColorStateList(context,R.color.pool_mode_button))
                    }.show()
            }

            // A row must travel 70 percent of its width before the swipe counts as a delete.
            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
                return 0.7f
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        //End of step list


        //Set name List
        val setNameAdapter = ArrayAdapter(requireContext(), R.layout.dropdown_menu_popup_item, setNames)
        txtSetName.setAdapter(setNameAdapter)
        // Input type 0 blocks typing, so the field works only as a dropdown. A pick stores both
        // index and label in editSet and clears any name error left by a failed save.
        txtSetName.inputType = 0
        txtSetName.setOnItemClickListener { _, _, position, _ ->
            programController?.also {
                modified = true
                setNameLayout.error = null
                it.editSet.setName(position, setNames[position])
            }
        }
        //Add Button
        btnAddStep.setOnClickListener{
            if(steps.size<10){//Limit 10 steps for single set
                modified = true
                // A new step takes the next 1-based index and defaults to the first style, one
                // repetition and one pool length of distance. That distance is the pool length
                // value truncated to Int, labelled with the value's own string form.
                steps.add(Step((steps.size+1)).apply {
                    set_step_style(0, styleStringArray[0])
                    set_step_distance(poolLength.value.toInt(),poolLength.value.toString())
                    set_step_repetition(1)
                })
                recyclerViewAdapter.notifyItemInserted(steps.size-1);
                recyclerView.smoothScrollToPosition(steps.size-1)
                refreshUI()
            }
        }

        //Refresh UI
        refreshUI()

        // Postpone enter transition
        postponeEnterTransition()

        // Start enter transition when the container View has been laid out
        requireView().doOnPreDraw {
            startPostponedEnterTransition()
        }
    }

    //Callback from After Editing Step
    fun updateStep(step:Step, stepIndex: Int){
        // Replaces the step at the given 0-based position in the working list, marks the set as
        // modified and refreshes the header fields.
        modified = true
        steps[stepIndex] = step
        refreshUI()
    }

    /**
     * Takes the name from editSet rather than from the dropdown and sets it with filtering off, so
     * no suggestion popup opens. Shows the step count and disables Add at 10 steps. It touches
     * views bound in onViewCreated, so it must not run before that.
     */
    fun refreshUI(){
        val setName = programController?.editSet?.nameString
        txtSetName.setText(setName,false)
        txtStepCount.text=steps.count().toString()
        btnAddStep.isEnabled = steps.size < 10
    }

    /**
     * Inner class so that bind can use the fragment's getString, styleStringArray and
     * programController. It is given the fragment's steps list object itself.
     */
    inner class StepsRecyclerViewAdapter(var steps: ArrayList<Step>):RecyclerView.Adapter<StepsRecyclerViewAdapter.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ow_step_view, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return steps.count()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val step = steps[position]
            holder.bind(step, position)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val txtStepIndex: TextView = itemView.findViewById(R.id.step_index)
            private val txtStyle: TextView = itemView.findViewById(R.id.style)
            private val txtLengthAndRep: TextView = itemView.findViewById(R.id.length_and_rep)
            private val txtOnOrRestTime: TextView = itemView.findViewById(R.id.on_or_rest_time)
            private val txtPace: TextView = itemView.findViewById(R.id.pace)
            private val txtStrokeRate: TextView = itemView.findViewById(R.id.stroke_rate)
            private val txtReportInterval: TextView = itemView.findViewById(R.id.report_interval)

            /**
             * Both the transition name and the STEP label come from the position, so rows must be
             * rebound after moves, deletions and insertions to match the list order.
             */
            fun bind(step: Step, stepIndex:Int) {
                ViewCompat.setTransitionName(itemView,transitionName(stepIndex));
                context?.also {
                    txtStepIndex.setTextColor(ContextCompat.getColor(it,R.color.pool))
                }
                //Step
                txtStepIndex.text = getString(R.string.STEP_d,(stepIndex+1))
                //Style
                txtStyle.text = styleStringArray[step.get_step_style()]
                //Length x Repetition
                step.tidyDistanceAndLapCountWithLengthValue(PoolLength.get(programController?.marlinPoolLengthIdx?:0).value)
                txtLengthAndRep.text = getString(R.string.length_x_rep, getString(R.string.distance_with_unit_ss, step.get_step_distance().toString(), PoolLength.get(programController?.marlinPoolLengthIdx?:0).unit.getShortString(context)),step.get_step_repetition())

                //ON/REST (rest mode 0: on time, 1: rest time)
                if(step.step_on_time == 0.0) {
                    txtOnOrRestTime.text = "-"
                }else{
                    when(step.rest_mode){
                        0-> txtOnOrRestTime.text = getString(R.string.OnTime_s,SystemHelper.short_time_str(context,step.step_on_time*PoolLength.get(programController?.marlinPoolLengthIdx?:0).unit.value))
                        1-> txtOnOrRestTime.text = getString(R.string.Rest_s, SystemHelper.short_time_str(context,step.step_on_time))
                        else-> txtOnOrRestTime.text = "-"
                    }
                }
                //PACE
                if(step.step_pace > 0) {
                    txtPace.text = getString(R.string.time_s_per_distance_s,
                        SystemHelper.short_time_str(context,step.step_pace.toDouble()*PoolLength.get(programController?.marlinPoolLengthIdx?:0).unit.value),getString(R.string.distance_with_unit_ss,"100", PoolLength.get(programController?.marlinPoolLengthIdx?:0).unit.getShortString(context)))
                }else{
                    txtPace.text = "-"
                }
                //Stroke Rate
                if(step.step_stroke_pace > 0) {
                    txtStrokeRate.text = getString(R.string.stroke_rate_dspm,(step.step_stroke_pace+29))
                }else{
                    txtStrokeRate.text = "-"
                }
                // The report interval column is always left blank in this list.
                txtReportInterval.text = ""
            }
        }
    }

    companion object {
        @JvmStatic
        val ARG_TRANS_NAME = "arg_trans_name"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param transitionName Transition name of the shared element.
         * @return A new instance of fragment PLNewSetFragment.
         */
        @JvmStatic
        fun newInstance(transitionName: String) =
            PLNewSetFragment().apply {
                // The transition name stored here under ARG_TRANS_NAME is what onCreateView
                // applies to the root view.
                arguments = Bundle().apply {
                    putString(ARG_TRANS_NAME, transitionName)
                }
            }
    }
}
