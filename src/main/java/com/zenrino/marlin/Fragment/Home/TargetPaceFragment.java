/*
 * Shows and edits a Marlin device's target stroke pace and lap pace, using either its pool mode or
 * its open water mode config. newInstance packs the device and the mode flag into the arguments,
 * and onCreate unpacks them. onCreateView finds where the relevant options sit in the chosen
 * config's NumberOption list, shows their current values and wires toggle switches that open an
 * input dialog. A confirmed dialog writes its values back through changeConfig at those indices,
 * and turning a switch off writes zero to both the pace and its sound index. Lap pace exists only
 * in pool mode at or above a firmware version threshold, and the host activity's drawer is
 * disabled while this view is built.
 */
package com.zenrino.marlin.Fragment.Home;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.ParamSetting.NumberOption;
import com.zenrino.platysensmarlin.VersionConfig.firmware;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TargetPaceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TargetPaceFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * The key names are used crosswise: ARG_PARAM2 carries the Marlin device and ARG_PARAM1
     * carries the pool mode flag. newInstance and onCreate use the same pairing, so a change to
     * one must be made in both.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * This is the device whose config is read and changed. It is set only in onCreate from the
     * arguments, so onCreateView needs the fragment to have been made through newInstance, or it
     * dereferences null.
     */
    private Marlin mMarlin;
    /**
     * True selects the pool mode config and keeps the lap pace row. False selects the open water
     * config and hides that row.
     */
    private Boolean pool_mode = false;

    private ToggleButton switch_stroke_pace, switch_lap_pace;

    private TextView stroke_pace_value,stroke_pace_sound, lap_pace_value, lap_pace_sound;

    /**
     * These inclusive bounds are checked by the stroke pace dialog and shown in its range label,
     * so both 30 and 130 are accepted.
     */
    private int spm_upper = 130, spm_lower = 30;   // Range of valid stroke pace


    /**
     * These are positions in the config's NumberOption list, found by scanning in onCreateView and
     * passed to changeConfig as the option index. Each stays 0 when no matching option exists, so
     * it then points at the first entry of the list.
     */
    private int stroke_id = 0;
    private int tempo_sound_id = 0;
    private int beat_period_id = 0;
    private int pace_sound_id = 0;

    public TargetPaceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * Target Pace Fragment
     * @param param1 the Marlin device whose settings are edited.
     * @param param2 whether the pool mode settings are edited.
     * @return A new instance of fragment TargetPaceFragment.
     */
    public static TargetPaceFragment newInstance(Marlin param1, boolean param2) {
        TargetPaceFragment fragment = new TargetPaceFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM2, param1);
        args.putBoolean(ARG_PARAM1, param2);
        // Setting the arguments before the fragment is attached lets onCreate read them back,
        // including when the system recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their defaults: mMarlin stays null and pool_mode
        // stays false.
        if (getArguments() != null) {
            this.mMarlin = getArguments().getParcelable(ARG_PARAM2);
            this.pool_mode = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_target_pace, container, false);

        // The views of both rows are looked up in either mode, but the lap row is used only in
        // pool mode. In open water mode its layout is hidden instead.
        stroke_pace_value = (TextView) rootView.findViewById(R.id.stroke_pace_value);
        stroke_pace_sound = (TextView) rootView.findViewById(R.id.stroke_pace_sound);
        switch_stroke_pace = (ToggleButton) rootView.findViewById(R.id.switch_stroke_pace);

        lap_pace_value = (TextView) rootView.findViewById(R.id.lap_pace_value);
        lap_pace_sound = (TextView) rootView.findViewById(R.id.lap_pace_sound);
        switch_lap_pace = (ToggleButton) rootView.findViewById(R.id.switch_lap_pace);

        if(pool_mode) {
            final String[] stroke_pace_sound_name = getResources().getStringArray(R.array.tempo_sound);
            final String[] lap_pace_sound_name = getResources().getStringArray(R.array.pace_sound);

            // The list is read once here to find indices and starting values. Later dialog
            // handlers write through a fresh getDevicePoolModeConfig() call, using the indices
            // found from this list.
            ArrayList<NumberOption> numberOptions = mMarlin.getDevicePoolModeConfig().getNumberOptions();

            // Each option is sorted by type, then by name. Among sound index options, "pace_sound"
            // goes to lap pace and any other name to stroke tempo. Among value options,
            // "beat_period" goes to lap pace and any other name to stroke pace. When several
            // options fall into one slot, the last one wins.
            for(int i = 0; i< numberOptions.size(); i++){
                NumberOption option = numberOptions.get(i);
                if(option.getType().equals(firmware.TP_IDX_TYPE)){    // sound index options
                    if(option.getOptionName().equals("pace_sound")){
                        pace_sound_id = i;
                    }else
                        tempo_sound_id = i;
                }else if(option.getType().equals(firmware.TP_VAL_TYPE)){   // pace value options
                    if(option.getOptionName().equals("beat_period"))
                        beat_period_id = i;
                    else
                        stroke_id = i;
                }
            }

            // A stored pace of zero means the feature is off. The switch is set here before its
            // listener is attached, so this starting state neither opens the dialog nor writes to
            // the config.
            if(numberOptions.get(stroke_id).getOptionValue()!=0) {
                switch_stroke_pace.setChecked(true);
                stroke_pace_value.setText(getString(R.string.stroke_rate_dspm, numberOptions.get(stroke_id).getOptionValue()));
                int tempo_sound_value = numberOptions.get(tempo_sound_id).getOptionValue();
                // The stored sound index is shown only when it lies inside the name array.
                // Otherwise the sound label keeps the text from the layout.
                if(tempo_sound_value>=0 && tempo_sound_value < stroke_pace_sound_name.length)
                    stroke_pace_sound.setText(stroke_pace_sound_name[tempo_sound_value]);
            }
            else {
                switch_stroke_pace.setChecked(false);
                stroke_pace_value.setText("");
                stroke_pace_sound.setText("");
            }
            // Turning the switch on opens the input dialog. Turning it off writes 0 to both stroke
            // pace and tempo sound and clears both labels, whether the user did it or the dialog's
            // cancel and invalid paths did.
            switch_stroke_pace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        final Dialog set_stroke_pace = new Dialog(getContext());
                        set_stroke_pace.setTitle(getString(R.string.Set_Stroke_Pace));
                        set_stroke_pace.setContentView(R.layout.dialog4);
                        final Button positive = (Button) set_stroke_pace.findViewById(R.id.button1);
                        final Button negative = (Button) set_stroke_pace.findViewById(R.id.button2);
                        TextView val_label = (TextView) set_stroke_pace.findViewById(R.id.label_1);
                        TextView range = (TextView) set_stroke_pace.findViewById(R.id.label_2);
                        val_label.setText(getString(R.string.target_pace_value_label));
                        range.setText(getString(R.string.spm_range, spm_lower , spm_upper));
                        final NumberPicker sound = (NumberPicker) set_stroke_pace.findViewById(R.id.numberPicker1);
                        final EditText input = (EditText) set_stroke_pace.findViewById(R.id.value);

                        // Picker values run from 0 to length - 1 of stroke_pace_sound_name.
                        // sound.getValue() can therefore index that array directly, and the same
                        // number is stored as the tempo sound.
                        sound.setMaxValue(stroke_pace_sound_name.length - 1);
                        sound.setMinValue(0);
                        sound.setWrapSelectorWheel(false);
                        sound.setDisplayedValues(stroke_pace_sound_name);

                        positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String input_txt = input.getText().toString();
                                // Empty text and text that fails to parse both end with the switch
                                // turned back off. Text that fails to parse becomes -1, which is
                                // below the range.
                                if (input_txt.length() != 0) {
                                    int user_input;
                                    try {
                                        user_input = Integer.parseInt(input_txt);
                                    } catch (NumberFormatException e) {
                                        user_input = -1;
                                    }
                                    // For example, "45" lies inside 30..130 and is stored as 45
                                    // together with the picked sound index. "140", "20" or "abc"
                                    // shows the invalid value toast instead.
                                    if (user_input >= spm_lower && user_input <= spm_upper) {
                                        stroke_pace_value.setText(getString(R.string.stroke_rate_dspm, user_input));
                                        stroke_pace_sound.setText(stroke_pace_sound_name[sound.getValue()]);
                                        mMarlin.getDevicePoolModeConfig().changeConfig(stroke_id, user_input);
                                        Log.e("Dialog value", "bpm = " + String.valueOf(user_input));
                                        mMarlin.getDevicePoolModeConfig().changeConfig(tempo_sound_id, sound.getValue());
                                        Log.e("Dialog value", "bpm sound id = " + String.valueOf(sound.getValue()));
                                    } else { // Invalid input value
                                        Toast.makeText(getActivity(),getString(R.string.Invalid_stroke_pace_value), Toast.LENGTH_SHORT).show();
                                        // Unchecking here runs the listener's off branch, which
                                        // writes zeros to stroke pace and tempo sound and clears
                                        // both labels.
                                        switch_stroke_pace.setChecked(false);
                                    }
                                } else { // When empty
                                    Toast.makeText(getActivity(), getString(R.string.Please_enter_stroke_pace_value), Toast.LENGTH_SHORT).show();
                                    switch_stroke_pace.setChecked(false);
                                }
                                // This line is reached on every path, so one tap on the positive
                                // button always closes the dialog.
                                set_stroke_pace.dismiss();
                            }
                        });
                        negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch_stroke_pace.setChecked(false);
                                set_stroke_pace.dismiss();
                            }
                        });
                        // The dialog is not cancelable, so the back button and taps outside it
                        // cannot close it. One of the two buttons must decide, which keeps the
                        // switch state in step with the config.
                        set_stroke_pace.setCancelable(false);
                        set_stroke_pace.show();
                    } else {
                        // Zero is the same value that startup reads as off, so after reopening the
                        // screen the switch shows unchecked.
                        mMarlin.getDevicePoolModeConfig().changeConfig(stroke_id, 0);
                        mMarlin.getDevicePoolModeConfig().changeConfig(tempo_sound_id, 0);
                        stroke_pace_value.setText("");
                        stroke_pace_sound.setText("");
                    }
                }
            });

            // Lap pace is offered only when the device's reported firmware version value is at
            // least 131089. Below that, the switch is shown off and disabled.
            if(mMarlin.getFWVersionValue() >= 131089) {
                if (numberOptions.get(beat_period_id).getOptionValue() != 0) {
                    switch_lap_pace.setChecked(true);
                    // beat_period is kept in tenths of a second, so a stored 455 shows as 45.5.
                    lap_pace_value.setText(getString(R.string.time_1fs, (double) numberOptions.get(beat_period_id).getOptionValue() / 10));
                    int pace_sound_value = numberOptions.get(pace_sound_id).getOptionValue();
                    if (pace_sound_value >= 0 && pace_sound_value < lap_pace_sound_name.length)
                        lap_pace_sound.setText(lap_pace_sound_name[pace_sound_value]);
                } else {
                    lap_pace_value.setText("");
                    lap_pace_sound.setText("");
                    switch_lap_pace.setChecked(false);
                }
                // This switch follows the stroke pace switch, but for beat period and pace sound,
                // and it takes a decimal input with its own range.
                switch_lap_pace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            final Dialog set_lap_pace = new Dialog(getContext());
                            set_lap_pace.setTitle(getString(R.string.Set_Lap_Pace));
                            set_lap_pace.setContentView(R.layout.dialog4);
                            final Button positive = (Button) set_lap_pace.findViewById(R.id.button1);
                            final Button negative = (Button) set_lap_pace.findViewById(R.id.button2);
                            TextView val_label = (TextView) set_lap_pace.findViewById(R.id.label_1);
                            TextView range = (TextView) set_lap_pace.findViewById(R.id.label_2);
                            val_label.setText(getString(R.string.target_pace_value_label));
                            range.setText(getString(R.string.lap_pace_range));
                            final NumberPicker sound = (NumberPicker) set_lap_pace.findViewById(R.id.numberPicker1);
                            final EditText input = (EditText) set_lap_pace.findViewById(R.id.value);

                            // The picker shows lap_pace_sound_name, so the picked position is
                            // stored as the pace sound index.
                            sound.setMaxValue(lap_pace_sound_name.length - 1);
                            sound.setMinValue(0);
                            sound.setWrapSelectorWheel(false);
                            sound.setDisplayedValues(lap_pace_sound_name);

                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String input_txt = input.getText().toString();
                                    if (input_txt.length() != 0) {
                                        double user_input;
                                        try {
                                            // The input is rounded to one decimal place: "45.46"
                                            // gives round(454.6) = 455, then 455 / 10.0 = 45.5.
                                            user_input = Math.round(Double.parseDouble(input_txt) * 10) / 10.0 ;
                                        } catch (NumberFormatException e) {
                                            user_input = -1;
                                        }
                                        // Values from 10.0 to 360.0 are accepted, both ends
                                        // included. A parse failure gives -1 and fails this check.
                                        if (user_input >= 10.0 && user_input <= 360.0) {
                                            lap_pace_value.setText(getString(R.string.time_1fs, user_input));
                                            lap_pace_sound.setText(lap_pace_sound_name[sound.getValue()]);
                                            // The value is stored as an int in tenths, so 45.5
                                            // becomes 455, the scale that the startup display
                                            // divides by 10.
                                            mMarlin.getDevicePoolModeConfig().changeConfig(beat_period_id, (int)(user_input*10));
                                            Log.e("Dialog value", "lap pace = " + String.valueOf(user_input));
                                            mMarlin.getDevicePoolModeConfig().changeConfig(pace_sound_id, sound.getValue());
                                            Log.e("Dialog value", "lap pace sound id = " + String.valueOf(sound.getValue()));
                                        } else { // Invalid input value
                                            Toast.makeText(getActivity(), getString(R.string.Invalid_lap_pace_value), Toast.LENGTH_SHORT).show();
                                            // As with stroke pace, unchecking runs the off branch,
                                            // which zeroes beat period and pace sound and clears
                                            // the labels.
                                            switch_lap_pace.setChecked(false);
                                        }
                                    } else { // When empty
                                        Toast.makeText(getActivity(), getString(R.string.Please_enter_lap_pace_value), Toast.LENGTH_SHORT).show();
                                        switch_lap_pace.setChecked(false);
                                    }
                                    set_lap_pace.dismiss();
                                }
                            });
                            negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch_lap_pace.setChecked(false);
                                    set_lap_pace.dismiss();
                                }
                            });
                            // Only the two buttons can close this dialog, so the switch always
                            // ends either confirmed or turned back off.
                            set_lap_pace.setCancelable(false);
                            set_lap_pace.show();
                        } else {
                            // Both the period and its sound are zeroed together, matching the
                            // startup rule that a zero period means lap pace is off.
                            mMarlin.getDevicePoolModeConfig().changeConfig(beat_period_id, 0);
                            mMarlin.getDevicePoolModeConfig().changeConfig(pace_sound_id, 0);
                            lap_pace_value.setText("");
                            lap_pace_sound.setText("");
                        }

                    }
                });
            }else{
                // No listener is attached on this path, so setChecked(false) writes nothing to the
                // config. setEnabled(false) stops the user from toggling the switch.
                lap_pace_value.setText("");
                lap_pace_sound.setText("");
                switch_lap_pace.setChecked(false);
                switch_lap_pace.setEnabled(false);
            }
        }else{
            // Open water mode has no lap pace. Its row is disabled and set to GONE, so it takes no
            // space in the layout.
            RelativeLayout lap_pace_layout = (RelativeLayout)rootView.findViewById(R.id.lap_pace_layout);
            lap_pace_layout.setEnabled(false);
            lap_pace_layout.setVisibility(View.GONE);

            final String[] stroke_pace_sound_name = getResources().getStringArray(R.array.tempo_sound);

            // Open water options are matched by type alone: the last sound index option becomes
            // tempo_sound_id and the last value option becomes stroke_id. beat_period_id and
            // pace_sound_id stay 0 and are not used in this mode.
            ArrayList<NumberOption> numberOptions = mMarlin.getDeviceOpenWaterModeConfig().getNumberOptions();

            for(int i = 0; i< numberOptions.size(); i++){
                NumberOption option = numberOptions.get(i);
                if(option.getType().equals(firmware.TP_IDX_TYPE)){    // sound index option
                    tempo_sound_id = i;
                }else if(option.getType().equals(firmware.TP_VAL_TYPE)){   // pace value option
                    stroke_id = i;
                }
            }

            // The startup rule is the same as in pool mode: nonzero means on. The switch is set
            // before the listener exists, so no dialog opens here.
            if(numberOptions.get(stroke_id).getOptionValue()!=0) {
                switch_stroke_pace.setChecked(true);
                stroke_pace_value.setText(getString(R.string.stroke_rate_dspm, numberOptions.get(stroke_id).getOptionValue()));
                int tempo_sound_value = numberOptions.get(tempo_sound_id).getOptionValue();
                if(tempo_sound_value>=0 && tempo_sound_value < stroke_pace_sound_name.length)
                    stroke_pace_sound.setText(stroke_pace_sound_name[tempo_sound_value]);
            }
            else {
                switch_stroke_pace.setChecked(false);
                stroke_pace_value.setText("");
                stroke_pace_sound.setText("");
            }
            // The flow matches the pool mode stroke switch, except that all reads and writes go to
            // the open water config.
            switch_stroke_pace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        final Dialog set_stroke_pace = new Dialog(getContext());
                        set_stroke_pace.setTitle(getString(R.string.Set_Stroke_Pace));
                        set_stroke_pace.setContentView(R.layout.dialog4);
                        final Button positive = (Button) set_stroke_pace.findViewById(R.id.button1);
                        final Button negative = (Button) set_stroke_pace.findViewById(R.id.button2);
                        TextView val_label = (TextView) set_stroke_pace.findViewById(R.id.label_1);
                        TextView range = (TextView) set_stroke_pace.findViewById(R.id.label_2);
                        val_label.setText(getString(R.string.target_pace_value_label));
                        range.setText(getString(R.string.spm_range, spm_lower , spm_upper));
                        final NumberPicker sound = (NumberPicker) set_stroke_pace.findViewById(R.id.numberPicker1);
                        final EditText input = (EditText) set_stroke_pace.findViewById(R.id.value);

                        sound.setMaxValue(stroke_pace_sound_name.length - 1);
                        sound.setMinValue(0);
                        sound.setWrapSelectorWheel(false);
                        sound.setDisplayedValues(stroke_pace_sound_name);

                        positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String input_txt = input.getText().toString();
                                if (input_txt.length() != 0) {
                                    int user_input;
                                    try {
                                        user_input = Integer.parseInt(input_txt);
                                    } catch (NumberFormatException e) {
                                        user_input = -1;
                                    }
                                    // The same 30..130 check applies. Invalid or empty input
                                    // unchecks the switch, which zeroes stroke pace and tempo
                                    // sound in the open water config.
                                    if (user_input >= spm_lower && user_input <= spm_upper) {
                                        stroke_pace_value.setText(getString(R.string.stroke_rate_dspm, user_input));
                                        stroke_pace_sound.setText(stroke_pace_sound_name[sound.getValue()]);
                                        mMarlin.getDeviceOpenWaterModeConfig().changeConfig(stroke_id, user_input);
                                        Log.e("Dialog value", "bpm = " + String.valueOf(user_input));
                                        mMarlin.getDeviceOpenWaterModeConfig().changeConfig(tempo_sound_id, sound.getValue());
                                        Log.e("Dialog value", "bpm sound id = " + String.valueOf(sound.getValue()));
                                    } else { // Invalid input value
                                        Toast.makeText(getActivity(),getString(R.string.Invalid_stroke_pace_value), Toast.LENGTH_SHORT).show();
                                        switch_stroke_pace.setChecked(false);
                                    }
                                } else { // When empty
                                    Toast.makeText(getActivity(), getString(R.string.Please_enter_stroke_pace_value), Toast.LENGTH_SHORT).show();
                                    switch_stroke_pace.setChecked(false);
                                }
                                set_stroke_pace.dismiss();
                            }
                        });
                        negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch_stroke_pace.setChecked(false);
                                set_stroke_pace.dismiss();
                            }
                        });
                        // The dialog is not cancelable, so only the two buttons can close it and
                        // the switch and config stay consistent.
                        set_stroke_pace.setCancelable(false);
                        set_stroke_pace.show();
                    } else {
                        // Zero matches the startup check, so this mode's stroke pace reads as off
                        // the next time the view is built.
                        mMarlin.getDeviceOpenWaterModeConfig().changeConfig(stroke_id, 0);
                        mMarlin.getDeviceOpenWaterModeConfig().changeConfig(tempo_sound_id, 0);
                        stroke_pace_value.setText("");
                        stroke_pace_sound.setText("");
                    }
                }
            });
        }
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        // rootView is returned in both modes. Just before this, the host activity is cast to
        // DrawerLocker to disable its drawer, so that activity must implement DrawerLocker or the
        // cast throws ClassCastException.
        return rootView;
    }

}
