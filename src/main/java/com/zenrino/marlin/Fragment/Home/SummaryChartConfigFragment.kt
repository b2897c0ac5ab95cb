/*
 * Lets the user choose how the home summary chart is shown: pool or open mode, a daily, weekly or
 * monthly date mode, and one statistic category. onCreate loads the saved choices from UserSetting
 * and onCreateView binds and wires the views. Each button or picker change updates the fields in
 * memory and then calls refresh to redraw. refresh dims the unselected buttons and rebuilds the
 * picker from the category list for the current mode. Only OK writes the fields back to
 * UserSetting, runs chartDidConfig and pops the back stack, while Cancel pops without saving.
 */
package com.zenrino.marlin.Fragment.Home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.zenrino.marlin.Fragment.WorkoutSubFragment.TrendFragment
import com.zenrino.marlin.Object.Settings.UserSetting
import com.zenrino.marlin.R
import kotlin.jvm.JvmStatic

class SummaryChartConfigFragment : Fragment() {
    /**
     * True selects openCategoryOptions and highlights btnOpen, while false selects the pool list
     * and highlights btnPool.
     */
    var isOpen = false
    var dateMode: TrendFragment.DateMode = TrendFragment.DateMode.daily
    /**
     * Five categories with a single pace and spm entry; the first three match the pool list, so
     * those keep their picker index across a mode switch.
     */
    val openCategoryOptions: ArrayList<TrendFragment.StatCategory> = arrayListOf(TrendFragment.StatCategory.totalSwimTime, TrendFragment.StatCategory.totalSwimDistance,
        TrendFragment.StatCategory.restPercentage,
        TrendFragment.StatCategory.pace,
        TrendFragment.StatCategory.spm
    )
    /**
     * Eleven categories with pace and spm split by stroke suffix, so in this mode the picker range
     * is 0 to 10.
     */
    val poolCategoryOptions: ArrayList<TrendFragment.StatCategory> = arrayListOf(TrendFragment.StatCategory.totalSwimTime,
        TrendFragment.StatCategory.totalSwimDistance,
        TrendFragment.StatCategory.restPercentage,
        TrendFragment.StatCategory.paceFR,
        TrendFragment.StatCategory.paceBR,
        TrendFragment.StatCategory.paceBU,
        TrendFragment.StatCategory.paceBA,
        TrendFragment.StatCategory.spmFR,
        TrendFragment.StatCategory.spmBR,
        TrendFragment.StatCategory.spmBU,
        TrendFragment.StatCategory.spmBA)

    // Dynamic list based on mode
    val categoryOptions: ArrayList<TrendFragment.StatCategory>
        get() = if (isOpen) openCategoryOptions else poolCategoryOptions

    /**
     * When the active list lacks it, refresh() resets it to the first entry of that list.
     */
    var selectedCategory: TrendFragment.StatCategory = TrendFragment.StatCategory.totalSwimTime

    /**
     * Defaults to a no-op until newInstance replaces it, and only the OK handler invokes it, after
     * the settings are written.
     */
    var chartDidConfig:() -> Unit = {}

    // UI Components
    var btnPool: RelativeLayout? = null
    /**
     * These view references stay null until onCreateView binds them, so refresh uses safe calls
     * and does nothing to them before then.
     */
    var btnOpen: RelativeLayout? = null
    var btnDaily: ImageButton? = null
    var btnWeekly: ImageButton? = null
    var btnMonthly: ImageButton? = null
    var pickerCategory: NumberPicker? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        context?.let {
            UserSetting(it).apply {
                // The category is stored as its label resource id, the same value the OK handler
                // writes, so it round-trips through fromLabelResId.
                selectedCategory = TrendFragment.StatCategory.fromLabelResId(summaryChartCategory)
                isOpen = isSummaryChartIsOpen
                dateMode = TrendFragment.DateMode.fromVal(summaryChartDateMode)
            }

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_summary_chart_config, container, false)

        view?.let {
            // Bind Views
            btnPool = view.findViewById(R.id.btn_pool_mode)
            btnOpen = view.findViewById(R.id.btn_open_mode)
            btnDaily = view.findViewById(R.id.btn_daily)
            btnWeekly = view.findViewById(R.id.btn_weekly)
            btnMonthly = view.findViewById(R.id.btn_monthly)
            pickerCategory = view.findViewById(R.id.picker_category)

            // Listeners
            btnPool?.setOnClickListener {
                isOpen = false
                refresh() // Update UI state
                // Note: Logic to reload picker content happens in refresh()
            }

            btnOpen?.setOnClickListener {
                isOpen = true
                refresh()
            }

            btnDaily?.setOnClickListener {
                dateMode = TrendFragment.DateMode.daily
                refresh()
            }

            btnWeekly?.setOnClickListener {
                dateMode = TrendFragment.DateMode.weekly
                refresh()
            }

            btnMonthly?.setOnClickListener {
                dateMode = TrendFragment.DateMode.monthly
                refresh()
            }

            pickerCategory?.setOnValueChangedListener { picker, oldVal, newVal ->
                // Get the category based on the new value index
                selectedCategory = categoryOptions[newVal]
                refresh()
            }

            // Cancel
            view.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
                // Leaves without writing UserSetting or calling chartDidConfig, so any edits are
                // discarded.
                fragmentManager?.popBackStackImmediate()
            }

            // OK
            view.findViewById<Button>(R.id.btn_ok)?.setOnClickListener {
                view.context?.let {
                    UserSetting(it).apply {
                        isSummaryChartIsOpen = isOpen
                        summaryChartDateMode = dateMode.`val`
                        summaryChartCategory = selectedCategory.labelResId

                    }
                }
                // Runs after the settings write, so a callback that reads UserSetting sees the new
                // values.
                chartDidConfig()
                fragmentManager?.popBackStackImmediate()
            }
        }



        return view

    }

    override fun onResume() {
        super.onResume()
        // Shows the state that onCreate loaded once the views exist.
        refresh()
    }

    fun refresh() {
        // Update Alphas
        btnPool?.alpha = if (!isOpen) 1.0f else 0.5f
        btnOpen?.alpha = if (isOpen) 1.0f else 0.5f

        btnDaily?.alpha = if (dateMode == TrendFragment.DateMode.daily) 1.0f else 0.5f
        btnWeekly?.alpha = if (dateMode == TrendFragment.DateMode.weekly) 1.0f else 0.5f
        btnMonthly?.alpha = if (dateMode == TrendFragment.DateMode.monthly) 1.0f else 0.5f

        // Setup NumberPicker
        pickerCategory?.let { picker ->
            picker.displayedValues = null
            // The labels are cleared before the range changes, so the old array (for example five
            // open labels) is never paired with the eleven-entry pool range during the resize.
            picker.minValue = 0
            // Note: maxValue is maxIndex (size - 1)
            picker.maxValue = categoryOptions.size - 1
            picker.wrapSelectorWheel = false

            // Generate labels based on the *current active list*
            picker.context?.let { ctx ->
                val labels = categoryOptions.map { it.getLabel(ctx) }.toTypedArray()
                picker.displayedValues = labels
            }

            // Find the index of the currently selected category in the active list
            val index = categoryOptions.indexOf(selectedCategory)

            // Handle case where selection isn't in the current list (e.g. switched modes)
            // Default to index 0 if not found
            if (index < 0) selectedCategory = categoryOptions[0]
            // Example: with paceFR selected and open mode chosen, indexOf returns -1, so
            // selectedCategory becomes totalSwimTime and the picker shows index 0.
            picker.value = if (index >= 0) index else 0
        }
    }

    companion object {
        /**
         * @param chartDidCofigBlock Called after the chart configuration is confirmed.
         * @return A new instance of fragment SummaryChartConfigFragment.
         */
        @JvmStatic
        fun newInstance(chartDidCofigBlock: () -> Unit) = SummaryChartConfigFragment().apply {
            // The callback is stored on the instance rather than in the arguments bundle.
            chartDidConfig = chartDidCofigBlock
            arguments = Bundle().apply {
            }
        }
    }
}
