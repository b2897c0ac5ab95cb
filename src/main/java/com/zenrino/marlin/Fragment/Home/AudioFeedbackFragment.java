/*
 * Builds the audio feedback settings screen for a connected device, in a pool layout or an open
 * water layout chosen by the mode string stored by the factory methods. onCreate reads the mode
 * and the device from the arguments, and onCreateView reads the device's on/off and number options
 * for that mode. It wraps each option in a switch row or a select row and adds it to the layout's
 * sections. Row listeners write each change back into the device's mode config through
 * changeConfig, mostly keyed by the option's position in its list. Fields carry state across rows:
 * the pace row whose label follows the pool length or report mode, the two stroke rows that
 * exclude each other, and the last pool length index.
 */
package com.zenrino.marlin.Fragment.Home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Object.CustomTypes.PoolLength;
import com.zenrino.marlin.Object.CustomUI.OnSelectItemChangeListener;
import com.zenrino.marlin.Object.CustomUI.OnSwitchItemChangeListener;
import com.zenrino.marlin.Object.CustomUI.OnTwoLevelSelectItemListener;
import com.zenrino.marlin.Object.CustomUI.SelectItem;
import com.zenrino.marlin.Object.CustomUI.SeparatorLine;
import com.zenrino.marlin.Object.CustomUI.SwitchItem;
import com.zenrino.marlin.Object.CustomUI.TwoLevelSelectItem;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.OpCodeItems.SpeechLanguage;
import com.zenrino.platysensmarlin.ParamSetting.NumberOption;
import com.zenrino.platysensmarlin.ParamSetting.OnOffOption;
import com.zenrino.platysensmarlin.VersionConfig.firmware;

import java.util.ArrayList;

/**
 * Holds no saved state of its own; every row is rebuilt from the device's current config each time
 * the view is created.
 */
public class AudioFeedbackFragment extends Fragment {
    private static final String TAG = "AudioFeedbackFragment";
    /**
     * Mode strings stored under MODE_KEY. onCreateView treats anything other than the pool value
     * as open water.
     */
    public static final String AUDIO_FEEDBACK_POOL_MODE_UI = "audio_feedback_pool_mode_ui";
    public static final String AUDIO_FEEDBACK_OW_MODE_UI = "audio_feedback_ow_mode_ui";
    private static final String MODE_KEY = "mode_key";
    private static final String CONFIG = "config";

    private static final String DEVICE = "device";
    /**
     * Tags put on the rows that the master feedback switch dims and disables. Untagged rows, such
     * as the pool length select and the separator lines, are skipped by that switch.
     */
    private static final String SWITCH_ITEM_TAG ="switch_item";
    private static final String SELECT_ITEM_TAG = "select_item";
    private Marlin mMarlin =null;
    private String mode;

    public final static int p_mode_id = 8;
    public final static int o_mode_id = 9;
    /**
     * Last pool length index applied to the pace label. The pool length listener compares a new
     * value against it to tell whether the user stepped forward or backward.
     */
    private int poolLengthIndex = 0;

    /**
     * Set while the rows are built and read later inside listeners. Because the listeners only run
     * on user action, the order of the options in the device list does not decide whether these
     * fields are filled by then.
     */
    private SwitchItem reportPaceView;
    private SwitchItem swStrokeCount;
    private SwitchItem swStrokeRate;
    private View view;

    public AudioFeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Both factories store the device as a Parcelable, so what onCreate gets back is the object
     * rebuilt from the Bundle.
     */
    public static AudioFeedbackFragment newInstanceForPool(Marlin marlin) {
        AudioFeedbackFragment fragment = new AudioFeedbackFragment();
        Bundle args = new Bundle();
        args.putString(MODE_KEY, AUDIO_FEEDBACK_POOL_MODE_UI);
        args.putParcelable(DEVICE, marlin);
        fragment.setArguments(args);
        return fragment;
    }

    public static AudioFeedbackFragment newInstanceForOpen(Marlin marlin) {
        AudioFeedbackFragment fragment = new AudioFeedbackFragment();
        Bundle args = new Bundle();
        args.putString(MODE_KEY, AUDIO_FEEDBACK_OW_MODE_UI);
        args.putParcelable(DEVICE, marlin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mode stays null and onCreateView fails on mode.equals, so the
        // fragment has to be created through one of the two factories.
        if (getArguments() != null) {
            mode = getArguments().getString(MODE_KEY);
            mMarlin = getArguments().getParcelable(DEVICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pool layout with two sections: feedback options and pool setup options.
        if(mode.equals(AUDIO_FEEDBACK_POOL_MODE_UI)) {
            view = inflater.inflate(R.layout.fragment_audio_feedback_pool, container, false);

            LinearLayout pool_feedback_option = (LinearLayout) view.findViewById(R.id.pool_feedback_option);
            LinearLayout pool_config = (LinearLayout) view.findViewById(R.id.pool_config);

            ToggleButton feedBackSwitch = (ToggleButton)view.findViewById(R.id.feedback_switch_bn);
            // Firmware whose version value is below this threshold gets no master switch. The rows
            // below are still dimmed or enabled from isAudioFeedBackEnable.
            if(mMarlin.getFWVersionValue() < 132864)
                feedBackSwitch.setVisibility(View.GONE);

            // Sends the new state to the device, then walks both sections. It sets tagged rows to
            // full opacity and enables their controls, or sets them to half opacity and disables
            // them, following the switch.
            feedBackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("check change", isChecked ? "true" : "false");
                    mMarlin.isAudioFeedBackEnable(isChecked);
                    // Switch rows expose one toggle and select rows expose a plus and a minus
                    // button, so the tag decides which controls to look up.
                    for(int i = 0; i < pool_feedback_option.getChildCount(); i ++){
                        View view = pool_feedback_option.getChildAt(i);
                        if (view.getTag() != null){
                            Log.d("pool feed back tag", String.valueOf(i));
                            if(view.getTag().equals(SWITCH_ITEM_TAG)) {

                                view.setAlpha(isChecked ? 1f : 0.5f);
                                ToggleButton switchBtn = (ToggleButton) view.findViewById(R.id.switch_item_bn);
                                switchBtn.setEnabled(isChecked);

                            }
                            else if(view.getTag().equals(SELECT_ITEM_TAG)) {
                                view.setAlpha(isChecked ? 1f : 0.5f);

                                Button plusBn = (Button) view.findViewById(R.id.select_plus_button);
                                Button minusBn = (Button) view.findViewById(R.id.select_minus_button);
                                plusBn.setEnabled(isChecked);
                                minusBn.setEnabled(isChecked);

                            }
                        }

                    }
                    for(int i =0; i< pool_config.getChildCount();i++){
                        View view = pool_config.getChildAt(i);
                        if (view.getTag() != null) {
                            Log.d("pool config tag", String.valueOf(i));
                            if (view.getTag().equals(SWITCH_ITEM_TAG)) {
                                view.setAlpha(isChecked ? 1.0f : 0.5f);
                                ToggleButton switchBtn = (ToggleButton) view.findViewById(R.id.switch_item_bn);
                                switchBtn.setEnabled(isChecked);

                            } else if (view.getTag().equals(SELECT_ITEM_TAG)) {
                                view.setAlpha(isChecked ? 1.0f : 0.5f);

                                Button plusBn = (Button) view.findViewById(R.id.select_plus_button);
                                Button minusBn = (Button) view.findViewById(R.id.select_minus_button);
                                plusBn.setEnabled(isChecked);
                                minusBn.setEnabled(isChecked);

                            }
                        }
                    }
                }
            });
            // The listener is attached first, so this call fires it if it changes the state. At
            // that moment no option rows exist yet, which is why each row below applies the
            // enabled state itself when it is created.
            feedBackSwitch.setChecked(mMarlin.isAudioFeedBackEnable());


            // The list position i becomes the row id, and listeners pass that id to changeConfig.
            ArrayList<OnOffOption> device_onOffOptions = mMarlin.getDevicePoolModeConfig().getOnOffOptions();
            for(int i =0; i< device_onOffOptions.size(); i++) {
                OnOffOption option = device_onOffOptions.get(i);
                final SwitchItem item = new SwitchItem(getContext(), i, option);
                // A "Diagnostic Mode" option gets no row at all. Options of a type other than the
                // two boolean types are also not added.
                if(!option.getOptionName().equals("Diagnostic Mode")){
                    item.setTag(SWITCH_ITEM_TAG);
                    boolean enabled = mMarlin.isAudioFeedBackEnable();
                    item.findViewById(R.id.switch_item_bn).setEnabled(enabled);
                    item.setAlpha(enabled ? 1.0f : 0.5f);

                    if(option.getOptionName().equals("Report Pace in Time/100m"))
                        reportPaceView = item;
                    else if(option.getOptionName().equals("Stroke Count"))
                        swStrokeCount = item;
                    else if(option.getOptionName().equals("Stroke Rate"))
                        swStrokeRate = item;



                    // stroke count and stroke rate exclude each other
                    item.setOnCheckedChangeListener(new OnSwitchItemChangeListener() {
                        @Override
                        public void onSwitchItemChange(int id, boolean isChecked) {
                            // The user's change is written first. The exclusion below then only
                            // ever turns the other stroke option off, never on.
                            mMarlin.getDevicePoolModeConfig().changeConfig(id, isChecked);
                            if (item == swStrokeCount){
                                if(isChecked && swStrokeRate != null && swStrokeRate.isChecked()){
                                    swStrokeRate.setChecked(false);
                                    // Finds the list position of the other stroke option by name,
                                    // because that is the id its row was built with. If no option
                                    // has that name, no second config write happens.
                                    int i =0;
                                    while(i < device_onOffOptions.size() && !device_onOffOptions.get(i).getOptionName().equals("Stroke Rate")) i++;
                                    if(i<device_onOffOptions.size())
                                        mMarlin.getDevicePoolModeConfig().changeConfig(i, false);
                                }
                            }
                            else if(item == swStrokeRate){
                                if(isChecked){
                                    if(swStrokeCount !=null && swStrokeCount.isChecked()){
                                        swStrokeCount.setChecked(false);
                                        int i=0;
                                        while(i < device_onOffOptions.size() && !device_onOffOptions.get(i).getOptionName().equals("Stroke Count")) i++;
                                        if(i < device_onOffOptions.size())
                                            mMarlin.getDevicePoolModeConfig().changeConfig(i, false);
                                    }
                                }

                            }

                        }
                    });


                // Feedback-type booleans go into the feedback section and setup-type booleans into
                // the config section, each followed by a separator.
                if (option.getType().equals(firmware.BOOL_FEEDBACK_TYPE)) {
                    pool_feedback_option.addView(item);
                    SeparatorLine line = new SeparatorLine(getContext());
                    pool_feedback_option.addView(line);
                } else if (option.getType().equals(firmware.BOOL_SETUP_TYPE)) {
                    pool_config.addView(item);
                    SeparatorLine line = new SeparatorLine(getContext());
                    pool_config.addView(line);
                }
                }
            }

            // The on/off loop above runs first, so reportPaceView is already known here when the
            // stored pool length sets its label.
            ArrayList<NumberOption> device_numberOptions = mMarlin.getDevicePoolModeConfig().getNumberOptions();
            for(int i = 0; i < device_numberOptions.size(); i++){
                NumberOption option = device_numberOptions.get(i);
                // Only the three feedback number types get a select row; every other number option
                // is left out of the screen.
                if(option.getType().equals(firmware.FB_IDX_TYPE) || option.getType().equals(firmware.FB_VAL_TYPE) || option.getType().equals(firmware.FB_IDX_VAL_TYPE)){
                    final SelectItem select = new SelectItem(getActivity(), i, option);
                    select.setOnSelectItemChangeListener(new OnSelectItemChangeListener() {
                        @Override
                        public void onSelectItemChange(int id, int value) {
                            mMarlin.getDevicePoolModeConfig().changeConfig(id, value);
                            // poolLengthIndex takes the raw value before the wrap below, and the
                            // pace label is set from it. It is updated again only if a length is
                            // skipped.
                            if(option.getOptionName().equals("Set pool length")){
                                int previous = poolLengthIndex;
                                poolLengthIndex = value;
                                if(reportPaceView != null)
                                    reportPaceView.setText(PoolWorkout.getPoolLengthUnit(poolLengthIndex).equals("yard") ? R.string.Report_Pace_in_Time_100yd : R.string.Report_Pace_in_Time_100m);
                                // The count of pool lengths depends on the firmware version value.
                                // The modulo keeps the index inside that range, for example value
                                // 7 with 6 lengths gives 1.
                                int arrayLen = PoolLength.optionsForFirmware(mMarlin.getFWVersionValue()).length;
                                value %= arrayLen;

                                // outside English, step past pool lengths that are not in meters
                                if(!mMarlin.getCurrentLanguage().equals(SpeechLanguage.English.getBaseName())) {
                                    int add;
                                    // A drop in the index means the user stepped down, and adding
                                    // arrayLen - 1 modulo arrayLen is one step back. For example,
                                    // with 6 lengths going from 3 to 2 onto a non-meter length
                                    // gives (2 + 5) % 6 = 1, while going from 2 to 3 gives 4.
                                    if (previous > value) {
                                        add = arrayLen - 1;
                                    } else {
                                        add = 1;
                                    }
                                    // In English any length is kept. In other languages a length
                                    // whose unit is not meter is replaced.
                                    PoolLength len = PoolLength.getForFirmware(mMarlin.getFWVersionValue(), value);
                                    if (!len.getUnit().equals(PoolLength.Unit.meter)) {
                                        // Only one step is taken, and the result is pushed to the
                                        // option, the visible index, the stored index and the pace label.
                                        value = (value + add) % arrayLen;
                                        Log.d("len", String.valueOf(value));
                                        option.updateValue(value);
                                        select.updateIdx(value);
                                        poolLengthIndex = value;
                                        if(reportPaceView != null)
                                            reportPaceView.setText(PoolWorkout.getPoolLengthUnit(poolLengthIndex).equals("yard") ? R.string.Report_Pace_in_Time_100yd : R.string.Report_Pace_in_Time_100m);
                                    }
                                }
                            }

                        }
                    });
                    // The pool length select gets no tag, so the master switch never dims or
                    // disables it and it stays usable with feedback off.
                    if(!option.getOptionName().equals("Set pool length") ) {
                        select.setTag(SELECT_ITEM_TAG);
                        boolean enabled = mMarlin.isAudioFeedBackEnable();
                        select.findViewById(R.id.select_minus_button).setEnabled(enabled);
                        select.findViewById(R.id.select_plus_button).setEnabled(enabled);
                        select.setAlpha(enabled ? 1.0f : 0.5f);

                    }
                    else{
                        // Initial pass for the stored pool length. It uses the same skip rule as
                        // the listener but with no previous user step.
                        poolLengthIndex = option.getOptionValue();
                        if(reportPaceView != null) {
                            reportPaceView.setText(PoolWorkout.getPoolLengthUnit(poolLengthIndex).equals("yard") ? R.string.Report_Pace_in_Time_100yd : R.string.Report_Pace_in_Time_100m);
                        }
                        int arrayLen = PoolLength.optionsForFirmware(mMarlin.getFWVersionValue()).length;

                        int value = option.getOptionValue();
                        value %= arrayLen;

                        if(!mMarlin.getCurrentLanguage().equals(SpeechLanguage.English.getBaseName())) {
                            int add;
                            // Here poolLengthIndex is larger than value only when the stored value
                            // was at least arrayLen, so a stored value in range always steps
                            // forward. For example, with 6 lengths, stored 3 on a non-meter length
                            // becomes 4, while stored 7 wraps to 1 and then steps back to (1 + 5)
                            // % 6 = 0.
                            if (poolLengthIndex > value) {
                                add = arrayLen - 1;
                            } else {
                                add = 1;
                            }
                            PoolLength len = PoolLength.getForFirmware(mMarlin.getFWVersionValue(), value);
                            if (!len.getUnit().equals(PoolLength.Unit.meter)) {
                                value = (value + add) % arrayLen;
                                Log.d("len", String.valueOf(value));
                                option.updateValue(value);
                                select.updateIdx(value);
                                poolLengthIndex = value;
                                if(reportPaceView != null)
                                    reportPaceView.setText(PoolWorkout.getPoolLengthUnit(poolLengthIndex).equals("yard") ? R.string.Report_Pace_in_Time_100yd : R.string.Report_Pace_in_Time_100m);
                            }
                        }

                    }
                    // Only "Lengths per report" sits in the feedback section; every other shown
                    // number option goes into the pool config section.
                    if(option.getOptionName().equals("Lengths per report")){
                        pool_feedback_option.addView(select);
                        SeparatorLine line = new SeparatorLine(getContext());
                        pool_feedback_option.addView(line);
                    }
                    else{
                        pool_config.addView(select);
                        SeparatorLine line = new SeparatorLine(getContext());
                        pool_config.addView(line);
                    }
                }
            }

            return view;
        }
        else{

            // Open water layout, with all rows in a single section.
            view = inflater.inflate(R.layout.fragment_audio_feedback_ow,container, false);
            LinearLayout ow_feedback_option = (LinearLayout) view.findViewById(R.id.ow_feedback_option);

            ArrayList<OnOffOption> device_onOffOptions = mMarlin.getDeviceOpenWaterModeConfig().getOnOffOptions();
            // These two on/off options get no switch rows of their own. They are merged into the
            // single three-way navigation select built below.
            OnOffOption directionOn=null, absOn=null;

            for(int i =0; i< device_onOffOptions.size(); i++){

                if(device_onOffOptions.get(i).getOptionName().equals("Navigate by Direction")){
                    directionOn = device_onOffOptions.get(i);
                }
                else if(device_onOffOptions.get(i).getOptionName().equals("Report Absolute Direction")){
                    absOn = device_onOffOptions.get(i);
                }
                else {
                    final SwitchItem item = new SwitchItem(getContext(), i,device_onOffOptions.get(i));
                    item.setOnCheckedChangeListener(new OnSwitchItemChangeListener() {
                        @Override
                        public void onSwitchItemChange(int id, boolean isChecked) {
                            mMarlin.getDeviceOpenWaterModeConfig().changeConfig(id, isChecked);
                        }
                    });
                    if(device_onOffOptions.get(i).getOptionName().equals("Report Pace in Time/100m"))
                        reportPaceView = item;
                    ow_feedback_option.addView(item);
                    SeparatorLine line = new SeparatorLine(getContext());
                    ow_feedback_option.addView(line);
                }
            }

            // calculate current num idx of navigation mode
            int idx =2;
            // Direction wins if both flags are on. If neither is on, the select starts at 2, which
            // is By Waypoints.
            if(directionOn !=null && directionOn.getOnOffStatus())
                idx=0;
            else if(absOn != null && absOn.getOnOffStatus())
                idx =1;
            // A local option that is not part of the device's number list. Its initial value is
            // idx, and its three labels match indexes 0, 1 and 2.
            NumberOption option = new NumberOption(new String[]{"Navigation Mode", "0", "1", "9", firmware.FB_IDX_TYPE}, new byte[]{(byte)idx}, new String[]{"By Direction", "Report Absolute Direction", "By Waypoints"});
            final SelectItem direction = new SelectItem(getContext(), -1, option);
            final OnOffOption finalDirectionOn = directionOn;
            final OnOffOption finalAbsOn = absOn;
            // The row id is -1 and is ignored. Each choice writes both flags through their own
            // getIndex(): 0 turns direction on and absolute off, 1 turns absolute on and direction
            // off, and 2 turns both off. A flag missing from the device is skipped.
            direction.setOnSelectItemChangeListener((id, value) -> {
                if(finalDirectionOn != null)
                    mMarlin.getDeviceOpenWaterModeConfig().changeConfig(finalDirectionOn.getIndex(), value == 0);
                if(finalAbsOn != null)
                    mMarlin.getDeviceOpenWaterModeConfig().changeConfig(finalAbsOn.getIndex(),value == 1);
            });
            ow_feedback_option.addView(direction);



            // Number options are split three ways: plain selects, and the main and sub parts of
            // one two-level select.
            ArrayList<NumberOption> device_numberOptions = mMarlin.getDeviceOpenWaterModeConfig().getNumberOptions();

            final TwoLevelSelectItem subOption = new TwoLevelSelectItem(getContext());

            for(int i = 0; i < device_numberOptions.size(); i++){
                NumberOption numberOption = (NumberOption) device_numberOptions.get(i);
                // Plain index/value options get an ordinary select row whose listener only writes
                // the change.
                if(numberOption.getType().equals(firmware.FB_IDX_VAL_TYPE)){
                    final SelectItem item = new SelectItem(getContext(), i, numberOption);
                    item.setOnSelectItemChangeListener(new OnSelectItemChangeListener() {
                        @Override
                        public void onSelectItemChange(int id, int value) {
                            mMarlin.getDeviceOpenWaterModeConfig().changeConfig(id, value);
                        }
                    });
                    ow_feedback_option.addView(item);
                }
                else if(numberOption.getType().equals(firmware.FB_VAL_MAIN_TYPE)){
                    // Folds the stored report mode into range before the two-level row is built.
                    // For example, a stored 3 stays 3 in English but becomes 1 in other languages.
                    // A value above 1 selects the per-100yd pace label.
                    if(numberOption.getOptionName().equals("Report Mode")){

                        // English offers four report modes, other languages only the first two
                        numberOption.updateValue(numberOption.getOptionValue() % (mMarlin.getCurrentLanguage().equals(SpeechLanguage.English.getBaseName()) ? 4 : 2));

                        if(reportPaceView != null)
                            reportPaceView.setText(numberOption.getOptionValue() > 1 ? R.string.Report_Pace_in_Time_100yd : R.string.Report_Pace_in_Time_100m);
                    }

                    // The list position i is kept with each part so that the two-level row can
                    // report the right id to changeConfig.
                    subOption.setMainOption(numberOption, i);
                }
                else if(numberOption.getType().equals(firmware.FB_VAL_SUB_TYPE)){
                    subOption.setSubOption(numberOption, i);
                }
            }
            // The two-level row is built, added and given a listener only when gotTwoInputParam
            // returns true. Otherwise the main and sub options get no row.
            if(subOption.gotTwoInputParam()){
                subOption.init();
                ow_feedback_option.addView(subOption);
                subOption.setOnTwoLevelSelectItemListener(new OnTwoLevelSelectItemListener() {
                    @Override
                    public void onTwoLevelSelectItemLChange(int id, int value) {
                        mMarlin.getDeviceOpenWaterModeConfig().changeConfig(id, value );
                        // The pace label follows the main option after every change, whether the
                        // main or the sub level moved.
                        if(reportPaceView != null)
                            reportPaceView.setText(subOption.getMain_option().getOptionValue() > 1 ? R.string.Report_Pace_in_Time_100yd : R.string.Report_Pace_in_Time_100m);

                        int report_mode = subOption.getMain_option().getOptionValue();
                        // Outside English, a report mode above 1 is folded back into 0 or 1 and
                        // pushed to both the option and the visible index. The pace label is then
                        // set again from the folded value.
                        if(!mMarlin.getCurrentLanguage().equals(SpeechLanguage.English.getBaseName()) && report_mode > 1 ) {
                            report_mode %= 2;
                            subOption.getMain_option().updateValue(report_mode);
                            subOption.getMainItem().updateIdx(report_mode);
                            if(reportPaceView != null)
                                reportPaceView.setText(R.string.Report_Pace_in_Time_100m);
                        }


                    }
                });
            }

            // The host activity has to implement DrawerLocker, or this cast throws. Only the open
            // water branch locks the drawer.
            DrawerLocker controller = (DrawerLocker)getActivity();
            controller.setDrawerEnabled(false);



            return view;

        }
    }


}
