/*
 * Lets the user view and edit a target stroke rate, a pool-only lap pace and a heart-rate range,
 * all held on a Marlin object taken from the hosting MainActivity. The pool flag in the arguments
 * picks the layout and the config. onViewCreated first finds the indices of the relevant entries
 * in the mode's number option list. It then runs each section's init routine, which binds views,
 * draws stored values through its refresh method and only then attaches listeners. Most listeners
 * write through a local updateParam helper and then call refresh again, so views are redrawn from
 * stored values.
 */
package com.zenrino.marlin.Fragment.Home

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.RangeSlider
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.marlin.SystemHelper.firmwareVersionCode
import com.zenrino.marlin.SystemHelper.prompt
import com.zenrino.platysensmarlin.Marlin
import com.zenrino.platysensmarlin.ParamSetting.NumberOption
import com.zenrino.platysensmarlin.VersionConfig.firmware
import kotlin.math.roundToInt

/**
 * A section counts as enabled when its stored value is above zero. For heart rate, the stored
 * range must also lie inside minHR..maxHR.
 */
class TargetPerformanceFragment : Fragment() {

    /**
     * Decides which layout and which config are used. onCreate overwrites it from ARG_IS_POOL, and
     * it stays true when that argument is absent.
     */
    private var isPool: Boolean = true
    /**
     * Null when the host is not a MainActivity. All reads and writes below go through ?., so the
     * fragment then writes nothing.
     */
    private var marlin: Marlin? = null
    /**
     * The current mode's option list, captured in onViewCreated. The four ids below are indices
     * into it.
     */
    private var numberOptions: ArrayList<NumberOption>? = null
    /**
     * Index of the pool option named beat_period. While it is null, refreshLapPace leaves the pace
     * views as initialised.
     */
    private var lapPaceOptionId: Int? = null
    /**
     * In pool mode this is the last value-type option not named beat_period. In open water it is
     * the first value-type option.
     */
    private var strokeRateOptionId: Int? = null
    /**
     * Index of the pool option named pace_sound. The option's value is used as an index into
     * lapPaceSoundStrings.
     */
    private var lapPaceSoundOptionId: Int? = null
    /**
     * In pool mode this is the last index-type option not named pace_sound. In open water it is
     * the first index-type option. Its value indexes spmSoundStrings.
     */
    private var strokeRateSoundOptionId: Int? = null
    // -------- stroke rate / tempo --------
    private lateinit var spmSwitch: SwitchMaterial
    private lateinit var spmSlider: Slider
    internal lateinit var spmTextView: AutoCompleteTextView
    private lateinit var spmSoundLayout: TextInputLayout
    private lateinit var spmSoundTextView: AutoCompleteTextView
    /**
     * Loaded in onCreate. Stored option values are used directly as positions in this array.
     */
    private lateinit var spmSoundStrings: Array<String>
    // -------- heart rate --------
    private lateinit var heartRateSwitch: SwitchMaterial
    /**
     * Set only by initHeartRate, which is skipped on firmware below 2.11.0 or without a device.
     * Calling refreshHeartRate in that case would hit an uninitialised lateinit.
     */
    internal lateinit var heartRateSlider: RangeSlider
    internal lateinit var heartRateMinTextView: AutoCompleteTextView
    internal lateinit var heartRateMaxTextView: AutoCompleteTextView
    // -------- lap pace --------
    internal lateinit var lapPaceSlider: Slider
    private lateinit var lapPaceSwitch: SwitchMaterial
    internal lateinit var lapPaceTextView: AutoCompleteTextView
    private lateinit var lapPaceSoundLayout: TextInputLayout
    private lateinit var lapPaceSoundTextView: AutoCompleteTextView
    private lateinit var lapPaceSoundStrings: Array<String>

    /**
     * The mode is read here, before the view exists, because onCreateView needs isPool to choose
     * the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isPool = it.getBoolean(ARG_IS_POOL, true)
        }
        // The as? cast yields null for any other host instead of throwing.
        marlin = (activity as? MainActivity)?.marlin
        spmSoundStrings = resources.getStringArray(R.array.tempo_sound)
        lapPaceSoundStrings = resources.getStringArray(R.array.pace_sound)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            if (isPool) R.layout.fragment_target_performance
            else R.layout.fragment_target_performance_ow,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pool options are sorted by type and name. An index-type option named pace_sound is the
        // pace sound, and any other index-type option is the stroke sound. A value-type option
        // named beat_period is the pace, and any other value-type option is the stroke rate. When
        // two options share a role, the later index wins.
        if (isPool) {
            numberOptions = marlin?.devicePoolModeConfig?.numberOptions?.also {
                for ((idx, option) in it.withIndex()) {
                    if (option.type == firmware.TP_IDX_TYPE) {
                        if (option.optionName == "pace_sound") {
                            lapPaceSoundOptionId = idx
                        } else {
                            strokeRateSoundOptionId = idx
                        }
                    } else if (option.type == firmware.TP_VAL_TYPE) {
                        if (option.optionName == "beat_period") {
                            lapPaceOptionId = idx
                        } else {
                            strokeRateOptionId = idx
                        }
                    }
                }
            }
        } else {
            // Open water has no lap pace, so only the first index-type and first value-type
            // options are used. indexOfFirst returns -1 when nothing matches, and takeIf turns
            // that into null.
            numberOptions = marlin?.deviceOpenWaterModeConfig?.numberOptions?.also {
                strokeRateSoundOptionId = it.indexOfFirst { option ->
                    option.type == firmware.TP_IDX_TYPE
                }.takeIf { id -> id >= 0 }
                strokeRateOptionId = it.indexOfFirst { option ->
                    option.type == firmware.TP_VAL_TYPE
                }.takeIf { id -> id >= 0 }
            }
        }

        // The ids must be resolved before these calls, because each init ends with a refresh that
        // reads them.
        initStrokeRate()
        if (isPool) {
            initLapPace()
        }

        // heart rate targets need firmware 2.11.0 or newer
        marlin?.let {
            if (it.fwVersionValue >= firmwareVersionCode(2, 11, 0)) {
                initHeartRate()
            } else {
                // Older firmware hides the whole heart rate block, so its lateinit views are never
                // set.
                val heartRateView = requireView().findViewById<LinearLayout>(R.id.heart_rate_view)
                heartRateView.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the stored range as an active target only when minHR <= min <= max <= maxHR. Otherwise
     * it disables the controls and shows the full 31 to 219 range. For example, 0 and 255, written
     * when the switch is turned off, fail 31 <= 0, so the switch shows unchecked. A stored 60 and
     * 150 pass and are shown as they are.
     */
    internal fun refreshHeartRate() {
        if (isPool) {
            marlin?.reportParamPL2?.let { param ->
                val enabled = minHR <= param.minHR && param.minHR <= param.maxHR && param.maxHR <= maxHR
                // A changed isChecked fires the switch listener, which writes a range back. An
                // unchanged state does not fire it.
                setHeartRateEnable(enabled)

                val minHeartRate = if (enabled) param.minHR else minHR
                val maxHeartRate = if (enabled) param.maxHR else maxHR

                heartRateSlider.setValues(
                    minHeartRate.toFloat(),
                    maxHeartRate.toFloat()
                )
                heartRateMinTextView.setText(minHeartRate.toString(), false)
                heartRateMaxTextView.setText(maxHeartRate.toString(), false)
            }
        } else {
            marlin?.reportParamOW2?.let { param ->
                val enabled = minHR <= param.minHR && param.minHR <= param.maxHR && param.maxHR <= maxHR
                setHeartRateEnable(enabled)

                val minHeartRate = if (enabled) param.minHR else minHR
                val maxHeartRate = if (enabled) param.maxHR else maxHR

                heartRateSlider.setValues(
                    minHeartRate.toFloat(),
                    maxHeartRate.toFloat()
                )
                heartRateMinTextView.setText(minHeartRate.toString(), false)
                heartRateMaxTextView.setText(maxHeartRate.toString(), false)
            }
        }
    }

    private fun initHeartRate() {
        heartRateSwitch = requireView().findViewById(R.id.heart_rate_switch)
        heartRateSlider = requireView().findViewById(R.id.heart_rate_slider)
        heartRateMaxTextView = requireView().findViewById(R.id.heart_rate_max_text_view)
        heartRateMinTextView = requireView().findViewById(R.id.heart_rate_min_text_view)

        // The range is set before refreshHeartRate runs, so setValues receives values inside it.
        heartRateSlider.valueFrom = minHR.toFloat()
        heartRateSlider.valueTo = maxHR.toFloat()
        heartRateSlider.stepSize = 1f
        heartRateSlider.labelBehavior = LabelFormatter.LABEL_GONE

        for (textView in arrayOf(heartRateMinTextView, heartRateMaxTextView)) {
            // TYPE_NULL keeps the soft keyboard away. Focus is turned into a click, which opens
            // the numeric prompt instead.
            textView.inputType = InputType.TYPE_NULL
            textView.setTextIsSelectable(false)
            textView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) v.callOnClick()
            }
        }

        // Drawn before listeners are attached, so the switch state set during this first refresh
        // writes nothing back.
        refreshHeartRate()

        // Writes only the bound that is non-null, so each prompt can change one end and keep the
        // other.
        fun updateParam(minHeartRate: Int?, maxHeartRate: Int?) {
            marlin?.let {
                if (isPool) {
                    if (minHeartRate != null) it.reportParamPL2.minHR = minHeartRate
                    if (maxHeartRate != null) it.reportParamPL2.maxHR = maxHeartRate
                } else {
                    if (minHeartRate != null) it.reportParamOW2.minHR = minHeartRate
                    if (maxHeartRate != null) it.reportParamOW2.maxHR = maxHeartRate
                }
            }
        }

        // Turning the switch on writes the full allowed range. Turning it off writes 0 and 255,
        // which refreshHeartRate reads as disabled because both lie outside minHR..maxHR.
        heartRateSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) updateParam(minHR, maxHR)
            else updateParam(0, 255)

            refreshHeartRate()
        }

        // Values set by refreshHeartRate arrive with fromUser false and are ignored, so only drags
        // are stored and the refresh does not loop.
        heartRateSlider.addOnChangeListener { slider, _, fromUser ->
            if (fromUser) {
                updateParam(
                    slider.values.minOrNull()?.toInt() ?: minHR,
                    slider.values.maxOrNull()?.toInt() ?: maxHR
                )
                refreshHeartRate()
            }
        }

        heartRateMinTextView.setOnClickListener {
            // The hint runs from minHR to the current upper thumb, e.g. 31 - 150. Entering 160
            // while the upper thumb is at 150 is refused with an alert, as is any non-number.
            prompt(
                this,
                getString(R.string.Minimum_Heart_Rate),
                "$minHR - ${heartRateSlider.values.maxOrNull()?.toInt() ?: maxHR}",
                getString(R.string.OK), getString(R.string.Cancel),
                InputType.TYPE_CLASS_NUMBER,
                heartRateMinTextView.text.toString(),
            ) {
                val minHeartRate = it.toIntOrNull()
                if (minHeartRate != null &&
                    minHR <= minHeartRate &&
                    minHeartRate <= (heartRateSlider.values.maxOrNull()?.toInt() ?: maxHR)
                ) {
                    updateParam(minHeartRate, null)
                    refreshHeartRate()
                } else {
                    alert(
                        this,
                        getString(R.string.Error),
                        getString(R.string.Invalid_min_hr_value),
                        getString(R.string.OK)
                    )
                }
            }
        }

        heartRateMaxTextView.setOnClickListener {
            // Mirrors the minimum prompt. Valid entries run from the lower thumb to maxHR, e.g. 60
            // - 219, and an accepted value changes only the upper bound.
            prompt(
                this,
                getString(R.string.Maximum_Heart_Rate),
                "${heartRateSlider.values.minOrNull()?.toInt() ?: minHR} - $maxHR",
                getString(R.string.OK), getString(R.string.Cancel),
                InputType.TYPE_CLASS_NUMBER,
                heartRateMaxTextView.text.toString(),
            ) {
                val maxHeartRate = it.toIntOrNull()
                if (maxHeartRate != null &&
                    (heartRateSlider.values.minOrNull()?.toInt() ?: minHR) <= maxHeartRate &&
                    maxHeartRate <= maxHR
                ) {
                    updateParam(null, maxHeartRate)
                    refreshHeartRate()
                } else {
                    alert(
                        this,
                        getString(R.string.Error),
                        getString(R.string.Invalid_max_hr_value),
                        getString(R.string.OK)
                    )
                }
            }
        }
    }

    /**
     * Called from refreshHeartRate, so the switch and all three inputs follow whether the stored
     * range is valid.
     */
    private fun setHeartRateEnable(isEnable: Boolean) {
        heartRateSwitch.isChecked = isEnable
        heartRateSlider.isEnabled = isEnable
        heartRateMaxTextView.isEnabled = isEnable
        heartRateMinTextView.isEnabled = isEnable
    }

    /**
     * The stored pace is an integer in tenths, so 1850 shows as 185.0, and any value above zero
     * enables the controls. Zero disables them and parks the slider at 185. The sound option's
     * value is used directly as an index into lapPaceSoundStrings.
     */
    internal fun refreshLapPace() {
        marlin?.devicePoolModeConfig
        // update pace
        if (lapPaceOptionId != null) {
            val option = numberOptions?.get(lapPaceOptionId!!)
            if (option != null) {
                val isEnable = option.optionValue > 0
                setLapPaceEnable(isEnable)

                val lapPace: Float =
                    if (isEnable) option.optionValue.toFloat() / 10
                    else 185f
                lapPaceSlider.value = lapPace
                lapPaceTextView.setText(SystemHelper.time_str_precise(context, lapPace.toDouble()), false)
            }
        }

        // update sound
        if (lapPaceSoundOptionId != null) {
            val option = numberOptions?.get(lapPaceSoundOptionId!!)
            if (option != null) {
                lapPaceSoundTextView.setText(
                    lapPaceSoundStrings[option.optionValue],
                    false
                )
            }
        }
    }

    /**
     * Binds the pool-only pace views and gives the slider a 10 to 360 range in 0.1 steps. It
     * starts the slider from the stored pace and draws through refreshLapPace before any listener
     * exists.
     */
    private fun initLapPace() {
        if (!isPool) {
            val lapPaceView = requireView().findViewById<LinearLayout>(R.id.lap_pace_view)
            lapPaceView?.visibility = View.GONE
            return
        }

        lapPaceSwitch = requireView().findViewById(R.id.lap_pace_switch)
        lapPaceSlider = requireView().findViewById(R.id.lap_pace_slider)
        lapPaceTextView = requireView().findViewById(R.id.lap_pace_text_view)
        lapPaceSoundLayout = requireView().findViewById(R.id.lap_pace_sound_layout)
        lapPaceSoundTextView = requireView().findViewById(R.id.lap_pace_sound)

        // The range is set before the value because the slider rejects a value outside it.
        // getCurrentLapPace clamps to these same bounds.
        lapPaceSlider.valueFrom = minLapPace
        lapPaceSlider.valueTo = maxLapPace

        // read default value
        lapPaceSlider.value = getCurrentLapPace()

        lapPaceSlider.stepSize = 0.1f
        lapPaceSlider.labelBehavior = LabelFormatter.LABEL_GONE
        lapPaceSlider.setLabelFormatter { SystemHelper.time_str_precise(lapPaceSlider.context, it.toDouble()) }

        lapPaceTextView.inputType = InputType.TYPE_NULL
        lapPaceTextView.setTextIsSelectable(false)
        // A short format shows here until refreshLapPace replaces it with the precise one, if the
        // pace option exists.
        lapPaceTextView.setText(SystemHelper.short_time_str(context, lapPaceSlider.value), false)

        // The dropdown lists lapPaceSoundStrings, so a picked position is the same index
        // refreshLapPace later uses to look the label up.
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.dropdown_menu_popup_item,
            lapPaceSoundStrings,
        )
        lapPaceSoundTextView.setAdapter(adapter)
        lapPaceSoundTextView.inputType = InputType.TYPE_NULL

        refreshLapPace()

        // Writes through changeConfig on the pool config. Each argument is skipped when it is null
        // or when its option id was not found.
        fun updateParam(newPace: Int?, newSound: Int?) {
            marlin?.devicePoolModeConfig?.let {
                newPace?.let { newVal -> lapPaceOptionId?.let { id ->
                    it.changeConfig(id, newVal)
                } }
                newSound?.let { newVal -> lapPaceSoundOptionId?.let { id ->
                    it.changeConfig(id, newVal)
                } }
            }
        }

        // Turning the switch on stores 1850 (shown as 185.0), and turning it off stores 0. Both
        // reset the sound choice to index 0.
        lapPaceSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateParam(
                if (isChecked) 1850 else 0,
                0,
            )
            refreshLapPace()
        }

        // Scales to tenths and rounds, so 62.5 becomes 625. The slider value that refreshLapPace
        // sets comes back with fromUser false and is not stored again.
        lapPaceSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                updateParam(
                    (value * 10).roundToInt(),
                    null,
                )
                refreshLapPace()
            }
        }

        lapPaceTextView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.callOnClick()
        }

        lapPaceTextView.setOnClickListener {
            prompt(
                this,
                getString(R.string.target_perf_Lap_Pace),
                getString(R.string.lap_pace_range),
                getString(R.string.OK), getString(R.string.Cancel),
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                lapPaceSlider.value.toString()
            ) {
                // Accepts 10 to 360 inclusive, so 95.25 becomes 952.5 and is rounded to 953.
                // Unlike a drag, a typed pace also resets the sound to index 0.
                val lapPace = it.toFloatOrNull()
                if (lapPace != null &&
                    lapPace >= minLapPace &&
                    lapPace <= maxLapPace
                ) {
                    updateParam(
                        (lapPace * 10).roundToInt(),
                        0,
                    )
                    refreshLapPace()
                } else {
                    alert(
                        this,
                        getString(R.string.Error),
                        getString(R.string.Invalid_lap_pace_value),
                        getString(R.string.OK)
                    )
                }
            }
        }

        // Stores the picked index without a refresh, because the dropdown already shows the chosen
        // text.
        lapPaceSoundTextView.setOnItemClickListener { _, _, position, _ ->
            updateParam(null, position)
        }
    }

    /**
     * Returns the stored pace in display units, clamped into the slider range. A disabled 0 yields
     * 10, and 5000 yields 360. With no pace option it returns the minimum.
     */
    private fun getCurrentLapPace(): Float {
        if (lapPaceOptionId != null) {
            val option = numberOptions?.get(lapPaceOptionId!!)
            if (option != null) {
                return (option.optionValue.toFloat() / 10)
                    .coerceIn(minLapPace, maxLapPace)
            }
        }

        return minLapPace
    }

    /**
     * The sound picker follows the switch, so no sound can be chosen while the pace target is off.
     */
    private fun setLapPaceEnable(isEnable: Boolean) {
        lapPaceSwitch.isChecked = isEnable
        lapPaceSlider.isEnabled = isEnable
        lapPaceTextView.isEnabled = isEnable
        lapPaceSoundLayout.isEnabled = isEnable
        lapPaceSoundTextView.isEnabled = isEnable
    }

    /**
     * Fetches the mode's config on each call. A positive rate is the target and enables the
     * controls, while zero disables them and shows 80. The sound option's value indexes
     * spmSoundStrings directly.
     */
    internal fun refreshStrokeRate() {
        val config = if (isPool) marlin?.devicePoolModeConfig
        else marlin?.deviceOpenWaterModeConfig
        // update rate
        if (config != null && strokeRateOptionId != null) {
            val option = config.numberOptions?.get(strokeRateOptionId!!)
            if (option != null) {
                val isEnable = option.optionValue > 0
                setStrokeRateEnable(isEnable)

                val strokeRate = if (isEnable) option.optionValue else 80
                spmSlider.value = strokeRate.toFloat()
                spmTextView.setText(strokeRate.toString(), false)
            }
        }

        // update sound
        if (config != null && strokeRateSoundOptionId != null) {
            val option = config.numberOptions?.get(strokeRateSoundOptionId!!)
            if (option != null) {
                spmSoundTextView.setText(
                    spmSoundStrings[option.optionValue],
                    false
                )
            }
        }
    }

    /**
     * Runs in both modes. It binds the rate views, sets whole steps between 30 and 130, draws
     * through refreshStrokeRate and only then attaches listeners.
     */
    private fun initStrokeRate() {
        spmSwitch = requireView().findViewById(R.id.spm_switch)
        spmSlider = requireView().findViewById(R.id.spm_slider)
        spmTextView = requireView().findViewById(R.id.spm_text_view)
        spmSoundLayout = requireView().findViewById(R.id.spm_sound_layout)
        spmSoundTextView = requireView().findViewById(R.id.spm_sound)

        spmSlider.valueFrom = minSPM.toFloat()
        spmSlider.valueTo = maxSPM.toFloat()
        spmSlider.stepSize = 1f
        spmSlider.labelBehavior = LabelFormatter.LABEL_GONE

        spmTextView.inputType = InputType.TYPE_NULL
        spmTextView.setTextIsSelectable(false)
        // A placeholder taken from the slider's own value. refreshStrokeRate overwrites it when
        // the rate option is found.
        spmTextView.setText(spmSlider.value.toInt().toString(), false)

        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.dropdown_menu_popup_item,
            spmSoundStrings,
        )
        spmSoundTextView.setAdapter(adapter)
        spmSoundTextView.inputType = InputType.TYPE_NULL

        refreshStrokeRate()

        // Picks the config by mode on every call, then skips any argument that is null or whose
        // option id was not found.
        fun updateParam(newTempo: Int?, newSound: Int?) {
            val config = if (isPool) marlin?.devicePoolModeConfig
            else marlin?.deviceOpenWaterModeConfig
            if (config != null) {
                newTempo?.let { newVal -> strokeRateOptionId?.let { id ->
                    config.changeConfig(id, newVal)
                } }
                newSound?.let { newVal -> strokeRateSoundOptionId?.let { id ->
                    config.changeConfig(id, newVal)
                } }
            }
        }

        // Turning the switch on stores 80, the same value shown while disabled, and turning it off
        // stores 0. Either way the sound returns to index 0.
        spmSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateParam(
                if (isChecked) 80 else 0,
                0,
            )
            refreshStrokeRate()
        }

        // Step size 1 keeps the value whole, so toInt drops nothing. Updates set by
        // refreshStrokeRate carry fromUser false and are not written back.
        spmSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                updateParam(value.toInt(), null)
                refreshStrokeRate()
            }
        }

        spmTextView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.callOnClick()
        }

        spmTextView.setOnClickListener {
            // The hint is filled with minSPM and maxSPM. 30 and 130 are accepted, while 29 or text
            // is refused with an alert and the stored rate is left as it was.
            prompt(
                this,
                getString(R.string.target_perf_Stroke_Rate),
                getString(R.string.spm_range, minSPM, maxSPM),
                getString(R.string.OK), getString(R.string.Cancel),
                InputType.TYPE_CLASS_NUMBER,
                spmTextView.text.toString(),
            ) {
                val spm = it.toIntOrNull()
                if (spm != null && (minSPM <= spm) && (spm <= maxSPM)) {
                    updateParam(spm, null)
                    refreshStrokeRate()
                } else {
                    alert(
                        this,
                        getString(R.string.Error),
                        getString(R.string.Invalid_stroke_pace_value),
                        getString(R.string.OK)
                    )
                }
            }
        }

        spmSoundTextView.setOnItemClickListener { _, _, position, _ ->
            updateParam(null, position)
        }
    }

    private fun setStrokeRateEnable(isEnable: Boolean) {
        spmSwitch.isChecked = isEnable
        spmSlider.isEnabled = isEnable
        spmTextView.isEnabled = isEnable
        spmSoundLayout.isEnabled = isEnable
        spmSoundTextView.isEnabled = isEnable
    }

    /**
     * These bounds are shared by the sliders, prompts and refresh checks: stroke rate 30 to 130,
     * lap pace 10.0 to 360.0 (100 to 3600 stored tenths), and heart rate 31 to 219.
     */
    companion object {
        const val ARG_IS_POOL = "arg_is_pool"

        const val minSPM = 30
        const val maxSPM = 130

        const val minLapPace = 10f
        const val maxLapPace = 360f

        const val minHR = 31
        const val maxHR = 219

        /**
         * The flag is put in the arguments bundle and read back in onCreate, so the mode is kept
         * when the fragment is recreated from its arguments.
         */
        @JvmStatic
        fun newInstance(isPool: Boolean) =
            TargetPerformanceFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_POOL, isPool)
                }
            }
    }
}
