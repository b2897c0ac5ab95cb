/*
 * Lets the user edit a training program held by the activity's ProgramController: its name, two
 * auto switches and an ordered list of sets shown in a RecyclerView. On creation it takes the
 * controller from MainActivity and builds a local sets list from the controller's edit program.
 * Every drag, swipe, undo or add is applied to both that list and the edit program, so their
 * positions stay aligned. Tapping a row or Add opens an open-water or pool set editor chosen by
 * isOW(), and refresh() reloads the list when control returns. Save writes the name, time and
 * switches back, asks the controller to store the program, then pops the back stack.
 */
package com.zenrino.marlin.Fragment.Home

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.transition.Hold
import com.google.android.material.transition.MaterialContainerTransform
import com.zenrino.marlin.Activity.Controller.ProgramController
import com.zenrino.marlin.Activity.DrawerLocker
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.Fragment.Home.OWMode.OWNewSetFragment
import com.zenrino.marlin.Fragment.Home.PLMode.PLNewSetFragment
import com.zenrino.marlin.Object.Programs.Program
import com.zenrino.marlin.Object.Programs.Set
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.marlin.SystemHelper.onItemClick
import java.util.Collections

class EditProgramFragment : Fragment() {
    /**
     * Taken from MainActivity in onCreate; when it is null, every step that needs the controller
     * is skipped by the safe calls.
     */
    var programController: ProgramController? = null

    /**
     * Rows shown by the adapter, rebuilt by loadSets() in the same order as editProgram.sets.
     * Drag, swipe and undo edit both lists by the same position.
     */
    var sets: ArrayList<Set> = ArrayList()

    lateinit var txtTitle: TextView
    lateinit var inputProgramName: TextInputEditText
    private lateinit var inputProgramNameLayout: TextInputLayout
    lateinit var switchAutoComplete: SwitchMaterial
    lateinit var switchAutoStartNext: SwitchMaterial
    lateinit var btnAddSet: Button
    lateinit var btnSave: Button
    lateinit var btnCancel: Button
    lateinit var recyclerView: RecyclerView
    lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: SetListRecyclerViewAdapter
    /**
     * Display names, looked up by each set's nameIndex in bind().
     */
    lateinit var setNameArray: Array<String>
    /**
     * The layout has two switch groups, one for open water and one for pool; onViewCreated shows
     * only the one matching isOW().
     */
    lateinit var autoSwitchesOW: LinearLayout
    lateinit var autoSwitches: LinearLayout


    /**
     * True only when the edit program's type equals Program.TYPE_OPEN. It drives every choice
     * between open-water and pool views, colors and set editors.
     */
    internal fun isOW() = (programController?.editProgram?.type == Program.TYPE_OPEN)

    /**
     * Gives a row and its set editor the same shared-element name for a position; for example,
     * position 2 yields edit_set_transition_2.
     */
    private fun transitionName(position: Int): String {
        return "edit_set_transition_$position"
    }

    /**
     * Set by any drag, swipe, row tap or add, and by Cancel when the name text differs. Cancel
     * shows the unsaved-changes warning only when it is true.
     */
    var modified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }

        setNameArray = resources.getStringArray(R.array.set_name)

        val activity = activity as? MainActivity
        programController = activity?.programController
        // Runs before the view exists, so the adapter created in onViewCreated reads a list that
        // is already filled.
        loadSets()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hold keeps this screen in place under the container transform that plays when a set
            // row opens its editor.
            exitTransition = Hold()
        }
    }

    /**
     * Rebuilds sets from the controller's edit program, making a new Set from each one. When any
     * set has setIndex below 1, every index is shifted by one offset taken from the last such set:
     * indexes 0, 1, 2 give offset 1 and become 1, 2, 3. With no controller, sets keeps its old
     * contents.
     */
    private fun loadSets() {
        programController?.let {
            val sets = it.editProgram.sets
            var modifySetIndex = 0
            val tmp = ArrayList<Set>()
            for (s in sets) {
                val set = Set(s)
                if (set.setIndex < 1) {
                    modifySetIndex = 1 - set.setIndex
                }
                tmp.add(set)
            }

            this.sets = ArrayList(tmp)

            if (modifySetIndex != 0) {
                for (set in this.sets) {
                    set.setIndex += modifySetIndex
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_edit_program, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        txtTitle = view.findViewById(R.id.edit_program_title)
        // The layout holds an open-water copy and a pool copy of the name field; the matching one
        // is bound here and the other is hidden further down.
        inputProgramNameLayout = view.findViewById(
            if (isOW()) R.id.input_program_name_layout_ow
            else R.id.input_program_name_layout
        )
        inputProgramName =
            view.findViewById(if (isOW()) R.id.input_program_name_ow else R.id.input_program_name)
        autoSwitches =
            view.findViewById(R.id.auto_switches)
        autoSwitchesOW =
            view.findViewById(R.id.auto_switches_ow)
        switchAutoComplete =
            view.findViewById(if (isOW()) R.id.switch_auto_complete_ow else R.id.switch_auto_complete)
        switchAutoStartNext =
            view.findViewById(if (isOW()) R.id.switch_auto_start_next_ow else R.id.switch_auto_start_next)
        btnAddSet = view.findViewById(R.id.btn_add_set)
        btnSave = view.findViewById(R.id.new_program_save_button)
        btnCancel = view.findViewById(R.id.new_program_cancel_button)
        recyclerView =
            view.findViewById<RecyclerView>(R.id.recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                viewManager = LinearLayoutManager(this@EditProgramFragment.context)
                layoutManager = viewManager

                // specify an viewAdapter
                viewAdapter = SetListRecyclerViewAdapter()
                adapter = viewAdapter
            }
        autoSwitchesOW.visibility = if (isOW()) View.VISIBLE else View.GONE
        // the auto switches are hidden for older firmware
        autoSwitches.visibility = if (isOW()) View.GONE else {
            // Without a MainActivity, or with a version of 0 or less, the pool switches stay
            // visible; only versions above 0 and below 132864 hide them.
            val firmwareVersion = (activity as? MainActivity)?.firmwareVersion
            if (firmwareVersion != null && firmwareVersion > 0 && firmwareVersion < 132864)
                View.GONE else View.VISIBLE
        }
        inputProgramNameLayout.visibility = View.VISIBLE
        view.findViewById<TextInputLayout>(if (isOW()) R.id.input_program_name_layout else R.id.input_program_name_layout_ow)
                .visibility = View.GONE
        // Row tap points the controller at that set and replaces this screen with the set editor,
        // animating the tapped row into it through its transition name. Because replace destroys
        // this view, onViewCreated runs again on return, and its refresh() reloads the edited set.
        recyclerView.onItemClick { _: RecyclerView, position: Int, v: View ->
            modified = true
            programController?.setEditSet(position)

            val fragment = if (isOW()) {
                OWNewSetFragment.newInstance(ViewCompat.getTransitionName(v) ?: "")
            } else {
                PLNewSetFragment.newInstance(ViewCompat.getTransitionName(v) ?: "")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fragment.sharedElementEnterTransition = MaterialContainerTransform()
            }

            fragmentManager?.beginTransaction()
                ?.addSharedElement(v, ViewCompat.getTransitionName(v) ?: "")
                ?.replace(R.id.content_frame, fragment, fragment::class.java.simpleName)
                ?.addToBackStack(fragment::class.java.simpleName)
                ?.commit()

            // Runs the transaction now instead of on a later frame, so the editor is in place
            // before the handler returns.
            fragmentManager?.executePendingTransactions()
        }

        // Dragging up or down reorders sets; swiping left or right deletes one and offers an undo
        // action.
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
                // A row must travel 70% of its size in the swipe direction before it counts as
                // swiped.
                return 0.7f
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                modified = true
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                // Swaps the pair in both the local list and the edit program, so both keep the
                // same order.
                Collections.swap(sets, fromPosition, toPosition)
                programController?.editProgram?.let {
                    it.swapSet(fromPosition, toPosition)
                }
                viewAdapter.notifyItemMoved(fromPosition, toPosition)
                // Rebinds every row between the two positions so each gets the transition name for
                // its new position; moving from 1 to 3 rebinds positions 1 through 3.
                viewAdapter.notifyItemRangeChanged(
                    Math.min(fromPosition, toPosition),
                    Math.abs(fromPosition - toPosition) + 1
                )
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                modified = true
                val position = viewHolder.adapterPosition
                // Held for the undo action, which puts it back at the same position in both lists.
                val set = sets[position]
                sets.removeAt(position)
                programController?.editProgram?.let {
                    it.removeSet(position)
                }
                viewAdapter.notifyItemRemoved(position)
                // Rows after the removed one move up by one, so they are rebound to pick up the
                // transition names for their new positions. Removing position 2 of 5 leaves 4 sets
                // and rebinds positions 2 and 3.
                viewAdapter.notifyItemRangeChanged(position, sets.size - position)
                // Re-enables Add once the count drops below 20.
                refreshUI()

                Snackbar.make(viewHolder.itemView, R.string.set_removed, Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                sets.add(position, set)
                                programController?.editProgram?.let {
                                    it.addSet(position, set)
                                }
                                viewAdapter.notifyItemInserted(position)
                                viewAdapter.notifyItemRangeChanged(position, sets.size - position)
                                refreshUI()
                            }

                        })
                        .apply {
                            setActionTextColor(
                                ContextCompat.getColorStateList(
                                    context,
                                    if (isOW()) R.color.open_mode_button else R.color.pool_mode_button
                                )
                            )
                        }
                        .show()
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Stroke and button colors follow the program type; Cancel always uses the grey button
        // color.
        context?.let {
            inputProgramNameLayout.setBoxStrokeColor(
                ContextCompat.getColor(
                    it,
                    if (isOW()) R.color.open_water else R.color.pool
                )
            )

            ViewCompat.setBackgroundTintList(
                btnAddSet, ContextCompat.getColorStateList(
                    it, if (isOW()) {
                        R.color.open_mode_button
                    } else {
                        R.color.pool_mode_button
                    }
                )
            )
            ViewCompat.setBackgroundTintList(
                btnSave, ContextCompat.getColorStateList(
                    it, if (isOW()) {
                        R.color.open_mode_button
                    } else {
                        R.color.pool_mode_button
                    }
                )
            )
            ViewCompat.setBackgroundTintList(
                btnCancel, ContextCompat.getColorStateList(
                    it, R.color.grey_button
                )
            )
        }
        btnAddSet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The 20-set limit is checked against the edit program's num_of_set; at the limit
                // a warning is shown instead of the editor.
                programController?.let { pc ->
                    if (pc.editProgram.num_of_set < 20) {
                        modified = true
                        // Asks the controller for a new set before the editor opens.
                        pc.createNewSet()

                        // sets.size is the next position after the current rows, and it names the
                        // editor's shared-element transition.
                        val fragment = if (isOW()) OWNewSetFragment.newInstance(transitionName(sets.size))
                        else  PLNewSetFragment.newInstance(transitionName(sets.size))

                        // The editor is added on top instead of replacing this screen, so this
                        // view is kept and onViewCreated does not run again. The back stack
                        // listener registered below calls refresh() when this screen is on top
                        // again.
                        fragmentManager?.beginTransaction()
                            ?.setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left,
                                R.anim.enter_from_left,
                                R.anim.exit_to_right
                            )
                            ?.add(R.id.content_frame, fragment, fragment::class.java.simpleName)
                            ?.addToBackStack(fragment::class.java.simpleName)
                            ?.commit()

                        fragmentManager?.executePendingTransactions()
                        fragmentManager?.addOnBackStackChangedListener(onBackStackChangedListener)
                    } else {
                        this@EditProgramFragment.alert(
                            getString(R.string.warning),
                            getString(R.string.max_set_warning),
                            getString(R.string.OK)
                        )
                    }
                }
            }

        })
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The name must not be blank; otherwise the layout shows an error and nothing is
                // saved.
                if (inputProgramName.text.isNullOrBlank()) {
                    inputProgramNameLayout.error = getString(R.string.message_program_name_cannot_be_empty)
                    return
                }
                programController?.let {
                    // A program with no sets is refused with a warning, and the screen stays open.
                    if (it.editProgram.num_of_set == 0) {
                        this@EditProgramFragment.alert(
                            getString(R.string.warning),
                            getString(R.string.no_set_warning),
                            getString(R.string.OK)
                        )
                        return
                    }
                    // Seconds since the epoch, used as the edit time and, for a new program, also
                    // as its id.
                    val time = System.currentTimeMillis() / 1000
                    it.editProgram.apply {
                        name = inputProgramName.text.toString()
                        lastEditTime = time
                        isAutoComplete = switchAutoComplete.isChecked
                        isAutoStartNext = switchAutoStartNext.isChecked
                    }
                    // A negative id marks a program not yet stored: it gets the timestamp as its
                    // id and is saved as new. Otherwise the stored program is updated.
                    if (it.editProgram.id < 0) {
                        it.editProgram.id = time
                        it.saveNewProgram()
                    } else {
                        it.saveEditProgram()
                    }
                }
                // Also reached when there is no controller, so the screen then closes without
                // saving.
                fragmentManager?.popBackStackImmediate()
            }
        })

        // A blank or missing stored name leaves the field empty.
        programController?.let { pc ->
            pc.editProgram?.let { p ->
                p.name?.let { n ->
                    if (n.isNotBlank()) {
                        inputProgramName.setText(n)
                    }
                }
            }
        }


        // An id of -1 selects a New title; any other id, null included, selects an Edit title.
        val id = programController?.editProgram?.id
        txtTitle.text = getString(
            when (id) {
                -1L -> if (isOW()) R.string.New_Open_Water_Training_Program
                else R.string.New_Training_Program
                else -> if (isOW()) R.string.Edit_Open_Water_Training_Program
                else R.string.Edit_Training_Program
            }
        )

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Text that differs from the stored name counts as a change even if nothing else
                // was edited. A null stored name differs from any text, including empty text.
                val name = inputProgramName.text.toString()
                if (name != programController?.editProgram?.name) {
                    modified = true
                }
                if (modified) {
                    // With changes, leaving goes through the warning dialog; the pop runs in the
                    // lambda handed to alert.
                    this@EditProgramFragment.alert(
                        getString(R.string.warning),
                        getString(R.string.no_save_warning),
                        getString(R.string.OK)
                    ) {
                        fragmentManager?.popBackStackImmediate()
                    }
                } else {
                    fragmentManager?.popBackStackImmediate()
                }
            }
        })
        (activity as? DrawerLocker)?.setDrawerEnabled(false)

        refresh()

        // Delays the enter transition until the first draw, when rows and their transition names
        // are laid out for the shared-element animation.
        postponeEnterTransition()

        requireView().doOnPreDraw {
            startPostponedEnterTransition()
        }
    }

    /**
     * Reloads the switches and sets from the edit program and rebinds every row. It is called on
     * view creation and when an editor opened by Add is popped.
     */
    fun refresh() {
        programController?.let { Program ->
            switchAutoComplete.isChecked = Program.editProgram.isAutoComplete
            switchAutoStartNext.isChecked = Program.editProgram.isAutoStartNext
        }
        loadSets()
        viewAdapter.notifyDataSetChanged()
        refreshUI()
    }

    fun refreshUI() {
        // Uses the same 20-set limit as the Add handler, read here from the local list.
        btnAddSet.isEnabled = sets.size < 20
    }

    /**
     * Registered by Add each time it opens an editor. Once the top back stack entry is named after
     * this class, it reloads, scrolls to the last set and unregisters itself.
     */
    private val onBackStackChangedListener = object : FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            fragmentManager?.let { fm ->
                Log.d(
                    this@EditProgramFragment::class.simpleName,
                    "fm.backStackEntryCount ${fm.backStackEntryCount}"
                )
                val entry = fm.getBackStackEntryAt(fm.backStackEntryCount - 1)!!
                if (entry.name == this@EditProgramFragment::class.java.simpleName) {
                    refresh()
                    if (sets.size > 0) recyclerView.smoothScrollToPosition(sets.size - 1)
                    fm.removeOnBackStackChangedListener(this)
                }
            }
        }

    }

    inner class SetListRecyclerViewAdapter :
        RecyclerView.Adapter<SetListRecyclerViewAdapter.ViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val txtSetName: TextView =
                itemView.findViewById(R.id.set_list_name)
            private val txtNumberOfSteps: TextView =
                itemView.findViewById(R.id.set_list_num_of_step)

            /**
             * Sets the row's transition name from its current position, which is why moves and
             * removals rebind the rows they shift.
             */
            fun bind(set: Set, position: Int) {
                ViewCompat.setTransitionName(itemView, transitionName(position))
                context?.let {
                    txtSetName.setTextColor(
                        ContextCompat.getColor(
                            it,
                            if (isOW()) R.color.open_water else R.color.pool
                        )
                    )
                }
                // nameIndex must be a valid index into setNameArray.
                txtSetName.text = setNameArray[set.nameIndex]
                // The plural form is chosen by the step count, and the count is also the number
                // shown.
                txtNumberOfSteps.text = resources.getQuantityString(
                    R.plurals.number_of_steps,
                    set.steps.size,
                    set.steps.size
                )
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.program_set_view, parent, false)
            return ViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val set = sets[position]
            holder.bind(set, position)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = sets.size
    }

    companion object {
        @JvmStatic
        fun newInstance() = EditProgramFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }
}
