/*
 * Option row that cycles through a list of values with plus and minus buttons and reports each
 * change to an OnSelectItemChangeListener. The option type decides what is reported. For
 * FB_IDX_VAL_TYPE the list holds numbers as strings and the parsed string is reported. For
 * FB_VAL_SUB_TYPE int_list supplies the value for each position. For any other type the position
 * itself is reported. The constructors store their raw inputs, then init turns idx into a valid
 * position and shows that entry.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.ParamSetting.NumberOption;
import com.zenrino.platysensmarlin.VersionConfig.firmware;

import java.util.Arrays;

public class SelectItem extends LinearLayout{
    private int op_id;
    private TextView tv_value;
    private OnSelectItemChangeListener listener;
    private int idx;
    private int[] int_list;
    private String[] list;
    private Context context;
    private String option_type;

    public SelectItem(Context context,String label, int optionID, int idx,String[] select_list, String option_type) {
        super(context);
        this.context = context;
        this.idx=idx;
        this.list=select_list;
        this.op_id = optionID;
        this.option_type = option_type;
        init(context,label);
    }

    public SelectItem(Context context, int optionID, NumberOption numberOption) {
        super(context);
        this.context=context;
        this.list=numberOption.getOptions();
        this.op_id = optionID;
        this.option_type=numberOption.getType();
        // Here the option value is a number to look up in the list; indexOf returns -1 when it is
        // absent, and init clamps that to 0.
        if (option_type.equals(firmware.FB_IDX_VAL_TYPE))
            this.idx = Arrays.asList(list).indexOf(String.valueOf(numberOption.getOptionValue()));
        else
            this.idx = numberOption.getOptionValue();
        init(context,numberOption.getOptionName());
        Log.e("SelectItem", numberOption.getOptionName()+" :"+String.valueOf(numberOption.getOptionValue()));

    }

    /**
     * The list and int_list are the sub-options for mainOptionValue, and idx starts as a raw value
     * that init looks up in int_list.
     */
    public SelectItem(Context context,int optionID, NumberOption numberOption, int mainOptionValue) {
        super(context);
        this.context = context;
        this.idx = numberOption.getOptionValue();
        this.op_id = optionID;
        this.option_type=numberOption.getType();
        this.list = numberOption.getOptions(mainOptionValue);
        this.int_list=numberOption.getOptions_int_value(mainOptionValue);
        init(context,numberOption.getOptionName());
    }


    private void init(final Context context, String label) {
        final View rootView=inflate(context, R.layout.select_item,this);
        TextView tv_label=(TextView)rootView.findViewById(R.id.select_item_label);
        tv_label.setText(SystemHelper.getStringByName(context ,label));
        tv_value=(TextView)rootView.findViewById(R.id.select_item_value);
        if (option_type.equals(firmware.FB_IDX_VAL_TYPE)) {
            // Clamps idx into 0..length-1: with 4 entries, -1 becomes 0 and 7 becomes 3. An empty
            // list has no valid position.
            idx=(idx<0)?0:(idx>list.length-1)?(list.length-1):idx;
            tv_value.setText(String.valueOf(list[idx]));
        } else if (option_type.equals(firmware.FB_VAL_SUB_TYPE)) {
            boolean find_idx=false;
            // Converts a value into its position: with int_list {10,20,30} and idx 20, idx becomes
            // 1. The loop does not stop at a match, so with duplicates the last one wins; with no
            // match the first entry is shown.
            for(int i=0;i<int_list.length;i++) {
                if (int_list[i]==idx) {
                    find_idx=true;
                    tv_value.setText(SystemHelper.getStringByName(context,list[i]));
                    idx=i;
                }
            }
            if (!find_idx) {
                idx=0;
                tv_value.setText(SystemHelper.getStringByName(context,list[0]));
            }
        } else {
            idx=(idx<0)?0:(idx>list.length-1)?(list.length-1):idx;
            tv_value.setText(SystemHelper.getStringByName(context,list[idx]));
        }

        Button select_plus=(Button)rootView.findViewById(R.id.select_plus_button);
        Button select_minus=(Button)rootView.findViewById(R.id.select_minus_button);

        select_plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("SelectItem", "idx_before="+idx);
                // Wraps forward, so with 4 entries position 3 goes to 0.
                updateIdx((idx+1)%list.length);
            }
        });

        select_minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("SelectItem", "idx_before="+idx);
                // Adding the length before the modulo keeps the result non-negative, so from 0
                // with 4 entries it goes to 3.
                updateIdx((idx+list.length-1)%list.length);
            }
        });
    }

    public void setOnSelectItemChangeListener(OnSelectItemChangeListener listener) {
        if(listener!=null) {
            this.listener = listener;
        }else {
            this.listener = null;
        }
    }

    /**
     * Replaces both lists, resets to the first entry and reports int_list[0], so int_list must be
     * non-null and non-empty here.
     */
    public void changeOptionList(String[] list, int [] int_list) {
        this.list = list;
        this.int_list= int_list;
        idx=0;
        tv_value.setText(SystemHelper.getStringByName(context,list[0]));
        if (listener!=null) listener.onSelectItemChange(op_id,int_list[idx]);
    }

    /**
     * Shows list[idx] and reports the value for the option type; for example, list {"25","50"} at
     * position 1 reports 50 for FB_IDX_VAL_TYPE. idx must already be a valid position, since no
     * bounds check is made.
     */
    public void updateIdx(int idx) {
        this.idx = idx;
        tv_value.setText( SystemHelper.getStringByName(context,list[idx]));
        if (listener!=null) {
            if (option_type.equals(firmware.FB_IDX_VAL_TYPE)) {
                listener.onSelectItemChange(op_id,Integer.parseInt(list[idx]));
            } else if (option_type.equals(firmware.FB_VAL_SUB_TYPE)) {
                listener.onSelectItemChange(op_id,int_list[idx]);
            } else {
                listener.onSelectItemChange(op_id,idx);
            }
        }
    }

    /**
     * Changes only the shown text; idx and the listener are untouched, so the next plus or minus
     * press shows a list entry again.
     */
    public void setText(int resid) {
        tv_value.setText(resid);
    }

    public void setText(String str) {
        tv_value.setText(str);
    }

}
