/*
 * Shows one step of a swim program as a row of text fields and lets the user edit each field
 * through a picker dialog. The constructor inflates the step_item layout, and init binds every
 * field, renders it from the Step and attaches one shared click listener. A click builds a fresh
 * dialog for that field. Confirming writes the picked value into the Step, and most confirmations
 * then call renderText for the same field, so the text is redrawn from the Step rather than from
 * the picker. The pool-length index pl_idx decides units: pace and its labels switch to yards,
 * scaled by 0.9144, when the pool option's unit is "yard".
 */
package com.zenrino.marlin.Object.CustomUI;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrino.marlin.Fragment.Home.PLMode.ProgramsFragment;
import com.zenrino.marlin.Object.CustomTypes.PoolLength;
import com.zenrino.marlin.Object.Programs.Step;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * One editable step row. The Step passed in is kept by reference, so every confirmed dialog
 * changes that object directly and the caller sees the edits without any copy-back.
 */
public class StepView extends LinearLayout {
    View rootView;
    View additional_setting;
    Context mContext;
    MaterialIconView expand_more;
    /**
     * Tracks whether the additional-settings panel is treated as open; it starts equal to isEdit
     * and is flipped only by the chevron click.
     */
    Boolean additional_step_expand = false;
    /**
     * Index into the pool-length options; it selects the unit and length used for distance,
     * on-time and pace conversions.
     */
    int pl_idx;
    /**
     * When false, the chevron is disabled, so the additional panel cannot be toggled.
     */
    Boolean isEdit;
    TextView step_style;
    TextView step_on_time;
    TextView step_pace;
    TextView step_stroke_pace;
    /**
     * Holds the values being shown and edited; renderText reads it and the dialog confirm buttons
     * write to it.
     */
    private Step step = null;
    /**
     * Shown as the step number in the STEP_d label.
     */
    int id;
    TextView step_index;
    TextView step_distance;
    TextView step_rep_on_time;
    TextView step_plus_1;
    TextView step_plus_2;
    TextView step_plus_3;
    TextView step_plus_4;
    TextView step_plus_5;
    TextView step_plus_6;
    TextView step_plus_7;
    TextView step_plus_8;
    TextView step_plus_9;
    TextView step_plus_10;
    TextView step_plus_11;
    TextView step_plus_12;
    TextView step_plus_13;
    TextView step_plus_14;
    TextView step_plus_15;
    TextView step_plus_16;


    /**
     * The listener field is initialised before this body runs, because field initialisers run
     * first, so init can attach it safely.
     */
    public StepView(Context context, int id, Step step, int pl_idx, Boolean isEdit) {
        super(context);
        this.id = id;
        this.step = step;
        this.pl_idx = pl_idx;
        this.isEdit = isEdit;

        init(context);
    }

    /**
     * Redraws one field from the Step, choosing the branch by which TextView is passed. Each
     * branch treats a sentinel as "not set" and clears the text: -1 for style and distance, 0 for
     * the rest. Views that match none of the named fields fall through to the step-plus search at
     * the end.
     */
    private void renderText(Context context, TextView sender){
        if (sender == step_style) {
            // The stored style is an index into step_option_style, so it must lie inside that
            // array's range.
            if (step.get_step_style() != -1) {
                final String[] array_style = getResources().getStringArray(R.array.step_option_style);
                step_style.setText(array_style[step.get_step_style()]);
            } else
                step_style.setText(null);
            step_style.setOnClickListener(StepViewOnClickListener);
        } else if (sender == step_distance) {
            if (step.get_step_distance() != -1) {
                // The Step reconciles its distance and lap count against the pool length before
                // the distance is read, so the label reflects the reconciled value.
                double meter_val = ProgramsFragment.poolLength_Idx2Val_regardlessUnit(pl_idx);
                step.tidyDistanceAndLapCountWithLengthValue(meter_val);
                String unit = poolLengthUnit(pl_idx);
                String unit_display = SystemHelper.getDistanceUnitLabel(context, unit);
                step_distance.setText(context.getString(R.string.distance_with_unit_ss,
                        String.valueOf(step.get_step_distance()),
                        unit_display));
            } else
                step_distance.setText(null);
        } else if (sender == step_rep_on_time) {
            // A repetition of 0 means unset; the dialog can only pick 1 to 60, so a confirmed
            // value always shows.
            if (step.get_step_repetition() != 0)
                step_rep_on_time.setText(String.valueOf(step.get_step_repetition()));
            else
                step_rep_on_time.setText(null);
        } else if (sender == step_on_time) {
            if (step.getStep_on_time() != 0){
                // Rest mode stores plain seconds. For example, 95 is shown as 1 min 35 s.
                if (step.getRest_mode() == 1){
                    int on_time = (int)step.getStep_on_time();
                    int min = on_time / 60;
                    int sec = on_time % 60;
                    step_on_time.setText(context.getString(R.string.step_rest_time, min, sec));
                    // Writes back the mode that was just displayed, keeping the Step's rest flag
                    // in line with the text.
                    step.setRest_mode(true);
                }else{
                    // On-time outside rest mode is stored divided by the pool length's unit value,
                    // and multiplying here undoes that before splitting into minutes and seconds.
                    // For example, with a unit value of 1, a stored 90 shows as 1 min 30 s.
                    double unit = PoolLength.get(pl_idx).getUnit().getValue();
                    int on_time = (int) (step.getStep_on_time() * unit);
                    int min = on_time / 60;
                    int sec = on_time % 60;
                    step_on_time.setText(context.getString(R.string.step_on_time, min, sec));
                    step.setRest_mode(false);
                }
            }
            else
                step_on_time.setText(null);
        } else if (sender == step_pace) {
            // Pace is stored per 100 metres. For yard pools it is multiplied by 0.9144 for
            // display, which undoes the division done when it was saved.
            if (step.getStep_pace() != 0){
                double measured_by = step.getStep_pace();
                double unit = 1;
                if(poolLengthUnit(pl_idx).equals("yard"))
                    unit = 0.9144;
                double on_time = measured_by * unit;
                // Minutes are floored while seconds keep their fraction from the modulo. For
                // example, 75.5 gives 1 min and 15.5 s.
                int min = (int) Math.floor(on_time/60);
                double sec = on_time % 60;
                // The short label "yd" or "m" is passed through SystemHelper for a display form.
                String unit_display = poolLengthUnit(pl_idx).equals("yard") ? "yd" : "m";
                unit_display = SystemHelper.getDistanceUnitLabel(context, unit_display);
                step_pace.setText(context.getString(R.string.step_pace, min, sec, unit_display));
            }
            else
                step_pace.setText(null);
        } else if (sender == step_stroke_pace) {
            // The stored value is a picker index, and the shown rate is that index plus 29. For
            // example, index 31 shows 60; index 0 means off and clears the text.
            if (step.getStep_stroke_pace() != 0)
                step_stroke_pace.setText(String.valueOf((step.getStep_stroke_pace()+29)));
            else
                step_stroke_pace.setText(null);
        } else{
            // Finds which of the 16 step-plus slots is the sender; target stays 16 when the sender
            // is none of them, and nothing is drawn.
            TextView [] la_step = {step_plus_1, step_plus_2, step_plus_3, step_plus_4,step_plus_5, step_plus_6, step_plus_7, step_plus_8,
                                step_plus_9, step_plus_10, step_plus_11, step_plus_12,step_plus_13, step_plus_14, step_plus_15, step_plus_16
                                    };
            int target = 16;
            for (int i = 0; i< 16; i++) {
                if (sender == la_step[i]) {
                    target = i;
                    break;
                }
            }
            // A slot index of 0 means empty. That case leaves the text as it was, which is why the
            // clear path in the dialog blanks the text itself.
            if (target < 16) {
                // The stored slot value is an index into step_option_additional2.
                final String[] array_add_step = getResources().getStringArray(R.array.step_option_additional2);
                // step plus slots are numbered from 1
                if (step.getStepPlusIndex(target + 1) != 0)
                    sender.setText(array_add_step[step.getStepPlusIndex(target + 1)]);
            }
        }
    }

    /**
     * Binds every view, then renders and wires each field in one pass. The fields must be found
     * before the loop, because the arrays below capture their current references.
     */
    private void init(Context context) {
        mContext = context;
        rootView = inflate(context, R.layout.step_item, this);

        step_index = (TextView) rootView.findViewById(R.id.step_index);
        // The step number shown comes from the id passed to the constructor, not from the Step
        // itself.
        step_index.setText(context.getString(R.string.STEP_d, id));
        expand_more = (MaterialIconView) rootView.findViewById(R.id.chevron_double_down_icon);
        // The panel's initial visibility comes from the layout; only the chevron handler below
        // changes it.
        expand_more.setEnabled(isEdit);
        additional_step_expand = isEdit;
        additional_setting = rootView.findViewById(R.id.additional_step_setting);
        expand_more.setOnClickListener(StepViewOnClickListener);

        step_style = (TextView) rootView.findViewById(R.id.spinner_step_style);
        step_distance = (TextView) rootView.findViewById(R.id.spinner_step_dis);
        step_rep_on_time = (TextView) rootView.findViewById(R.id.step_repontime);
        step_on_time = (TextView) rootView.findViewById(R.id.step_ontime);
        step_pace = (TextView) rootView.findViewById(R.id.step_pace);
        step_stroke_pace = (TextView) rootView.findViewById(R.id.step_stroke_pace);

        step_plus_1 = (TextView) rootView.findViewById(R.id.spinner_step_additional_1);
        step_plus_2 = (TextView) rootView.findViewById(R.id.spinner_step_additional_2);
        step_plus_3 = (TextView) rootView.findViewById(R.id.spinner_step_additional_3);
        step_plus_4 = (TextView) rootView.findViewById(R.id.spinner_step_additional_4);
        step_plus_5 = (TextView) rootView.findViewById(R.id.spinner_step_additional_5);
        step_plus_6 = (TextView) rootView.findViewById(R.id.spinner_step_additional_6);
        step_plus_7 = (TextView) rootView.findViewById(R.id.spinner_step_additional_7);
        step_plus_8 = (TextView) rootView.findViewById(R.id.spinner_step_additional_8);
        step_plus_9 = (TextView) rootView.findViewById(R.id.spinner_step_additional_9);
        step_plus_10 = (TextView) rootView.findViewById(R.id.spinner_step_additional_10);
        step_plus_11 = (TextView) rootView.findViewById(R.id.spinner_step_additional_11);
        step_plus_12 = (TextView) rootView.findViewById(R.id.spinner_step_additional_12);
        step_plus_13 = (TextView) rootView.findViewById(R.id.spinner_step_additional_13);
        step_plus_14 = (TextView) rootView.findViewById(R.id.spinner_step_additional_14);
        step_plus_15 = (TextView) rootView.findViewById(R.id.spinner_step_additional_15);
        step_plus_16 = (TextView) rootView.findViewById(R.id.spinner_step_additional_16);

        // Lists the six main fields followed by the 16 step-plus slots. Every one is rendered and
        // then given the shared listener.
        TextView [] textViews = {
                step_style, step_distance, step_rep_on_time,step_on_time, step_pace,step_stroke_pace,
                step_plus_1, step_plus_2, step_plus_3, step_plus_4,step_plus_5, step_plus_6, step_plus_7, step_plus_8,
                step_plus_9, step_plus_10, step_plus_11, step_plus_12,step_plus_13, step_plus_14, step_plus_15, step_plus_16
        };

        for(TextView textView:textViews){
            renderText(context, textView);
            textView.setOnClickListener(StepViewOnClickListener);
        }
    }

    /**
     * Returns the unit word of the pool-length option at pl_idx, taken from the firmware config's
     * "Set pool length" options. Each option is split on whitespace and its second token is used,
     * so an option with fewer than two tokens would fail. An index out of range falls back to "m".
     */
    private String poolLengthUnit(int pl_idx) {
        firmwareConfig config = new firmwareConfig(133888, "pl_mode");
        String[] pl_mode_options = config.getIdOptions("Set pool length");

        if (pl_idx >= 0 && pl_idx < pl_mode_options.length) {
            String[] str = pl_mode_options[pl_idx].split("\\s+");
            return str[1];
        } else {
            return "m";
        }
    }

    /**
     * Parses the pool-length option's first token as a number and its second as the unit,
     * converting yards to metres. For example, "25 yard" gives 22.86. An out-of-range index yields
     * 25.0 in metres.
     */
    private double poolLength_Idx2Val_meter(int pl_idx) {
        firmwareConfig config = new firmwareConfig(133888, "pl_mode");
        String[] pl_mode_options = config.getIdOptions("Set pool length");

        String unit = "m";
        double result = 25.0;
        if (pl_idx >= 0 && pl_idx < pl_mode_options.length) {
            String[] str = pl_mode_options[pl_idx].split("\\s+");
            result = Double.parseDouble(str[0]);
            unit = str[1];
        }

        if (unit.equals("yard"))
            result = result * 0.9144;
        return result;
    }

    /**
     * One listener serves every field, dispatching on view id. Each case builds a new Dialog in
     * which button1 applies the picked value and button2 only dismisses, so cancelling never
     * touches the Step.
     */
    View.OnClickListener StepViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View sender) {
            switch(sender.getId()){

                case R.id.spinner_step_style :
                    final Dialog d_style = new Dialog(mContext);
                    d_style.setContentView(R.layout.dialog);
                    final Button button_style_1 = (Button) d_style.findViewById(R.id.button1);
                    final Button button_style_2 = (Button) d_style.findViewById(R.id.button2);
                    final NumberPicker np_style = (NumberPicker) d_style.findViewById(R.id.numberPicker1);

                    // Picker indices map one-to-one onto step_option_style, so the confirmed value
                    // can be stored directly as the style index.
                    final String[] arrayString_style = getResources().getStringArray(R.array.step_option_style);
                    np_style.setMaxValue(arrayString_style.length - 1);
                    np_style.setMinValue(0);
                    np_style.setWrapSelectorWheel(false);
                    np_style.setDisplayedValues(arrayString_style);

                    int default_style_index = 0;
                    // Preselects the picker by matching the current label against the option
                    // strings. If the field is blank or nothing matches, the picker keeps its
                    // default.
                    while (default_style_index < arrayString_style.length && !step_style.getText().equals(arrayString_style[default_style_index])) {
                        default_style_index++;
                    }
                    if (default_style_index < arrayString_style.length)
                        np_style.setValue(default_style_index);

                    button_style_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The style is saved as both the index and its label.
                            step.set_step_style(np_style.getValue(), arrayString_style[np_style.getValue()]);
                            renderText(mContext, (TextView) sender);
                            d_style.dismiss();
                        }
                    });
                    button_style_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d_style.dismiss();
                        }
                    });
                    d_style.show();
                    break;

                case R.id.spinner_step_dis :
                    final Dialog d_distance = new Dialog(mContext);
                    d_distance.setContentView(R.layout.dialog);
                    final Button button_dis_1 = (Button) d_distance.findViewById(R.id.button1);
                    final Button button_dis_2 = (Button) d_distance.findViewById(R.id.button2);
                    final NumberPicker np_dis = (NumberPicker) d_distance.findViewById(R.id.numberPicker1);

                    // Displayed options come from Step for this pool. Their positions line up with
                    // Step.dis_idx_array, which gives the lap count for each option.
                    final String[] arrayString_dis = Step.getPoolOptions(mContext, pl_idx);
                    np_dis.setMaxValue(arrayString_dis.length - 1);
                    np_dis.setMinValue(0);
                    np_dis.setWrapSelectorWheel(false);
                    np_dis.setDisplayedValues(arrayString_dis);

                    int default_dis_index = 0;
                    // Preselects the option whose lap count equals the step's current lap count.
                    while (default_dis_index < Step.dis_idx_array.length && Step.dis_idx_array[default_dis_index] != step.get_lap_count()) {
                        default_dis_index++;
                    }
                    // The search runs over dis_idx_array, so the index is checked against the
                    // displayed options before use.
                    if (default_dis_index < arrayString_dis.length)
                        np_dis.setValue(default_dis_index);

                    button_dis_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            arrayString_dis[np_dis.getValue()].split(" = ");
                            // Distance is the option's lap count times the pool length for pl_idx,
                            // cast to int, and it is saved as both a number and a string. For
                            // example, an entry of 4 with a length of 25 gives 100.
                            step.set_step_distance(
                                    (int)(Step.dis_idx_array[np_dis.getValue()] * ProgramsFragment.poolLength_Idx2Val_regardlessUnit(pl_idx)),
                                    String.valueOf((int)(Step.dis_idx_array[np_dis.getValue()] * ProgramsFragment.poolLength_Idx2Val_regardlessUnit(pl_idx)))
                            );
                            renderText(mContext, (TextView) sender);
                            d_distance.dismiss();
                        }
                    });
                    button_dis_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d_distance.dismiss();
                        }
                    });
                    d_distance.show();
                    break;

                case R.id.spinner_step_additional_1 :
                case R.id.spinner_step_additional_2 :
                case R.id.spinner_step_additional_3 :
                case R.id.spinner_step_additional_4 :
                case R.id.spinner_step_additional_5 :
                case R.id.spinner_step_additional_6 :
                case R.id.spinner_step_additional_7 :
                case R.id.spinner_step_additional_8 :
                case R.id.spinner_step_additional_9 :
                case R.id.spinner_step_additional_10 :
                case R.id.spinner_step_additional_11 :
                case R.id.spinner_step_additional_12 :
                case R.id.spinner_step_additional_13 :
                case R.id.spinner_step_additional_14 :
                case R.id.spinner_step_additional_15 :
                case R.id.spinner_step_additional_16 :
                    final Dialog d_step_plus = new Dialog(mContext);
                    d_step_plus.setContentView(R.layout.dialog);
                    final Button button_plus_1 = (Button) d_step_plus.findViewById(R.id.button1);
                    final Button button_plus_2 = (Button) d_step_plus.findViewById(R.id.button2);
                    final NumberPicker np_step_plus = (NumberPicker) d_step_plus.findViewById(R.id.numberPicker1);
                    final String[] arrayString_step_plus = getResources().getStringArray(R.array.step_option_additional2);
                    np_step_plus.setMaxValue(arrayString_step_plus.length - 1);
                    np_step_plus.setMinValue(0);
                    np_step_plus.setWrapSelectorWheel(false);
                    np_step_plus.setDisplayedValues(arrayString_step_plus);
                    // Maps the clicked view back to its slot position, because all 16 ids share
                    // this case.
                    final TextView [] step_plus_index = {step_plus_1, step_plus_2, step_plus_3, step_plus_4,step_plus_5, step_plus_6, step_plus_7, step_plus_8,
                            step_plus_9, step_plus_10, step_plus_11, step_plus_12,step_plus_13, step_plus_14, step_plus_15, step_plus_16
                    };
                    button_plus_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int target = step_plus_index.length;
                            for (int i = 0; i < step_plus_index.length; i++) {
                                if (step_plus_index[i] == sender) {
                                    target = i;
                                    break;
                                }
                            }
                            if (target < step_plus_index.length) {

                                // Choosing option 0 clears the slot. The count is decreased only
                                // when the slot had a value, so clearing an empty slot twice does
                                // not undercount.
                                if (np_step_plus.getValue() == 0){
                                    ((TextView) sender).setText("");
                                    if (step.getStepPlusIndex(target + 1) != 0){
                                        step.setStepPlus(target+1, 0, "NA");
                                        step.decreaseStepPlusCount();
                                    }
                                }
                                else{
                                    // The count grows only when an empty slot is filled; replacing
                                    // one option with another leaves the count unchanged, so it
                                    // tracks filled slots.
                                    if (step.getStepPlusIndex(target + 1) == 0)
                                        step.increaseStepPlusCount();
                                    step.setStepPlus(target+1, np_step_plus.getValue(), arrayString_step_plus[np_step_plus.getValue()]);
                                    renderText(mContext, (TextView) sender);
                                }
                            }
                            d_step_plus.dismiss();
                        }
                    });
                    button_plus_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d_step_plus.dismiss();
                        }
                    });
                    d_step_plus.show();
                    break;

                case R.id.step_repontime :
                    final Dialog dialog_rep = new Dialog(mContext);
                    dialog_rep.setContentView(R.layout.dialog);
                    final Button button1 = (Button) dialog_rep.findViewById(R.id.button1);
                    final Button button2 = (Button) dialog_rep.findViewById(R.id.button2);
                    final NumberPicker np1 = (NumberPicker) dialog_rep.findViewById(R.id.numberPicker1);
                    // Repetitions range from 1 to 60. The current text is parsed only when it is
                    // non-empty, and renderText fills it only with the repetition number.
                    np1.setMaxValue(60);
                    np1.setMinValue(1);
                    if(!TextUtils.isEmpty(step_rep_on_time.getText()))
                        np1.setValue(Integer.parseInt(step_rep_on_time.getText().toString()));
                    np1.setWrapSelectorWheel(false);

                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            step.set_step_repetition(np1.getValue());
                            renderText(mContext, (TextView) sender);
                            dialog_rep.dismiss();
                        }
                    });
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_rep.dismiss();
                        }
                    });
                    dialog_rep.show();
                    break;

                // Toggles the additional-settings panel and swaps the chevron between down and up
                // to match the new state.
                case R.id.chevron_double_down_icon:
                    if (additional_step_expand) {
                        expand_more.setIcon(MaterialDrawableBuilder.IconValue.CHEVRON_DOUBLE_DOWN);
                        additional_step_expand = false;
                        additional_setting.setVisibility(GONE);
                    } else {
                        expand_more.setIcon(MaterialDrawableBuilder.IconValue.CHEVRON_DOUBLE_UP);
                        additional_step_expand = true;
                        additional_setting.setVisibility(VISIBLE);
                    }
                    break;

                case R.id.step_ontime :
                    final Dialog d_step = new Dialog(mContext);
                    // This dialog layout has two pickers and a radio group, and the group is shown
                    // here so the user can choose on-time or rest time.
                    d_step.setContentView(R.layout.dialog2);
                    final Button button_1 = (Button) d_step.findViewById(R.id.button1);
                    final Button button_2 = (Button) d_step.findViewById(R.id.button2);
                    final TextView set_time_unit= (TextView) d_step.findViewById(R.id.set_time_unit);
                    set_time_unit.setText(mContext.getString(R.string.time_unit_s));

                    final NumberPicker np_step_min = (NumberPicker) d_step.findViewById(R.id.numberPicker1);
                    RadioGroup radioGroup = (RadioGroup) d_step.findViewById(R.id.radioType) ;
                    radioGroup.setVisibility(View.VISIBLE);
                    final RadioButton radio_on_time = (RadioButton) d_step.findViewById(R.id.radio_bn_on_time);
                    final RadioButton radio_rest_time = (RadioButton) d_step.findViewById(R.id.radio_rest_time);

                    // The radios start from the Step's rest flag, where 1 means rest.
                    radio_on_time.setChecked(step.getRest_mode() != 1);
                    radio_rest_time.setChecked(step.getRest_mode() == 1);

                    // Minutes range from 0 to 16 and seconds from 0 to 59; a total beyond that
                    // range cannot be entered.
                    np_step_min.setMaxValue(16);
                    np_step_min.setMinValue(0);
                    np_step_min.setWrapSelectorWheel(false);
                    final NumberPicker np_step_sec = (NumberPicker) d_step.findViewById(R.id.numberPicker2);
                    np_step_sec.setMaxValue(59);
                    np_step_sec.setMinValue(0);
                    np_step_sec.setWrapSelectorWheel(false);

                    step_on_time.getText().toString();
                    double unit = 1;
                    double measured_by = step.getStep_on_time();
                    // Preselection scales by 0.9144 only for a non-rest time in a yard pool; rest
                    // times are plain seconds.
                    if(step.getRest_mode() != 1 && poolLengthUnit(pl_idx).equals("yard"))
                        unit = 0.9144;
                    int value = (int)(measured_by * unit);
                    int min = value/60;
                    int sec = value%60;
                    np_step_min.setValue(min);
                    np_step_sec.setValue(sec);

                    button_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (radio_on_time.isChecked()){
                                // On-time is saved as the total seconds divided by the pool
                                // length's unit value, the inverse of the multiply in renderText.
                                // For example, 1:30 with a unit value of 1 saves 90.
                                step.setStep_on_time(
                                        (np_step_min.getValue()*60+np_step_sec.getValue()) / PoolLength.get(pl_idx).getUnit().getValue()
                                );
                                step.setRest_mode(false);
                                renderText(mContext, (TextView) sender);
                            }else{
                                // Rest time is saved as plain total seconds. For example, 2:05
                                // saves 125.
                                step.setStep_on_time(
                                        (np_step_min.getValue()*60+np_step_sec.getValue())
                                );
                                step.setRest_mode(true);
                                renderText(mContext, (TextView) sender);
                            }

                            d_step.dismiss();
                        }
                    });
                    button_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d_step.dismiss();
                        }
                    });
                    d_step.show();
                    break;

                case R.id.step_pace :
                    final Dialog d_pace = new Dialog(mContext);
                    d_pace.setContentView(R.layout.dialog2);
                    final Button button_pace_1 = (Button) d_pace.findViewById(R.id.button1);
                    final Button button_pace_2 = (Button) d_pace.findViewById(R.id.button2);
                    final TextView set_time_unit_2= (TextView) d_pace.findViewById(R.id.set_time_unit);
                    // The unit word is passed through SystemHelper so the dialog reads "s / 100"
                    // followed by the pool's unit.
                    String unit_label = "meter";
                    if(poolLengthUnit(pl_idx).equals("yard"))
                        unit_label = "yard";
                    set_time_unit_2.setText(mContext.getString(R.string.time_unit_s)
                            + " / 100 "
                            + SystemHelper.getDistanceUnitLabel(mContext, unit_label));

                    RadioGroup radioGroup_2 = (RadioGroup) d_pace.findViewById(R.id.radioType) ;
                    // Pace has no rest option, so the shared dialog2 radio group is hidden.
                    radioGroup_2.setVisibility(View.GONE);

                    final NumberPicker np_pace_min = (NumberPicker) d_pace.findViewById(R.id.numberPicker1);
                    // Pace minutes range from 0 to 3, so the longest pace that can be entered is
                    // 3:59 per 100.
                    np_pace_min.setMaxValue(3);
                    np_pace_min.setMinValue(0);
                    np_pace_min.setWrapSelectorWheel(false);
                    final NumberPicker np_pace_sec = (NumberPicker) d_pace.findViewById(R.id.numberPicker2);
                    np_pace_sec.setMaxValue(59);
                    np_pace_sec.setMinValue(0);
                    np_pace_sec.setWrapSelectorWheel(false);

                    step_pace.getText().toString();
                    // These reuse the locals declared in the on-time case, which is legal because
                    // the switch body is one scope.
                    unit = 1;
                    measured_by = step.getStep_pace();

                    if(poolLengthUnit(pl_idx).equals("yard"))
                        unit = 0.9144;
                    value = (int)(measured_by * unit);

                    min = value/60;
                    sec = value%60;

                    np_pace_min.setValue(min);
                    np_pace_sec.setValue(sec);
                    button_pace_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For yard pools the entered time is divided by 0.9144 before saving.
                            // For example, a metre pool saves 1:30 as 90.
                            double pace_unit = 1;
                            if(poolLengthUnit(pl_idx).equals("yard"))
                                pace_unit = 0.9144;
                            step.setStep_pace(
                                    (float) ((np_pace_min.getValue()*60+np_pace_sec.getValue()) / pace_unit )
                            );
                            renderText(mContext, (TextView) sender);
                            d_pace.dismiss();
                        }
                    });
                    button_pace_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d_pace.dismiss();
                        }
                    });
                    d_pace.show();
                    break;

                case R.id.step_stroke_pace :
                    final Dialog d_stroke_pace = new Dialog(mContext);
                    d_stroke_pace.setContentView(R.layout.dialog);
                    final Button button_stroke_pace_1 = (Button) d_stroke_pace.findViewById(R.id.button1);
                    final Button button_stroke_pace_2 = (Button) d_stroke_pace.findViewById(R.id.button2);
                    final NumberPicker np_str = (NumberPicker) d_stroke_pace.findViewById(R.id.numberPicker1);
                    // index 0 is "off", index i shows a rate of i + 29
                    final String[] array_str = new String[102];
                    array_str[0] = mContext.getString(R.string.SPM_OFF);
                    for(int i = 1; i < 102; i++)
                        array_str[i] = String.valueOf(i+29);
                    np_str.setMaxValue(array_str.length - 1);
                    np_str.setMinValue(0);
                    np_str.setWrapSelectorWheel(false);
                    np_str.setDisplayedValues(array_str);

                    int default_index = 0;
                    // Preselects by matching the field's text against these labels. A blank field
                    // matches nothing, so the picker stays at index 0, which is off.
                    while (default_index < array_str.length && !step_stroke_pace.getText().equals(array_str[default_index])) {
                        default_index++;
                    }
                    if (default_index < array_str.length)
                        np_str.setValue(default_index);

                    button_stroke_pace_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker index, not the displayed rate, is stored, so renderText
                            // adds 29 back when drawing.
                            step.setStep_stroke_pace((np_str.getValue()));
                            renderText(mContext, (TextView) sender);
                            d_stroke_pace.dismiss();
                        }
                    });
                    button_stroke_pace_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d_stroke_pace.dismiss();
                        }
                    });
                    d_stroke_pace.show();
                    break;
                // Views with other ids, such as the step index label, do nothing when clicked.
                default:
                    break;

            }

        }
    };
}
