/*
 * Labeled row that shows one entry of a string array. Tapping the value opens a dialog with a
 * NumberPicker over the same array; confirming writes the chosen string back to the row and
 * reports its position to the OnPickerItemChangeListener, while cancelling closes the dialog
 * without any change. The array is captured at construction and reused for every dialog. The
 * listener is read when Set is pressed, so it can be attached after construction.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrino.marlin.R;

public class PickerItem extends RelativeLayout{
    private TextView picker_value;

    private OnPickerItemChangeListener mListener;

    public PickerItem(Context context, String label, int init_value, String[] item) {
        super(context);
        init(context, label, init_value, item);
    }

    private void init (final Context context, String label, int init_value, final String[] item){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.picker_item,this);
        TextView picker_text = (TextView) rootView.findViewById(R.id.picker_item_text);
        picker_text.setText(label);
        picker_value = (TextView) rootView.findViewById(R.id.picker_item_value);
        // Only values 1 to 4 are shown as given. Any other value, including 0, shows item[0] and
        // logs an error, so the array needs at least one entry, and at least init_value+1 entries
        // for values 1 to 4.
        if(init_value<5 && init_value>0){
            picker_value.setText(item[init_value]);
        }else{
            picker_value.setText(item[0]);
            Log.e("PickerItem","Init value error");
        }

        picker_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, and its title is fixed text that does not
                // depend on the row label.
                final Dialog item_picker;
                item_picker = new Dialog(context);
                item_picker.setTitle("Set pool length");
                item_picker.setContentView(R.layout.dialog);

                Button cancel = (Button)item_picker.findViewById(R.id.button2);
                Button set = (Button)item_picker.findViewById(R.id.button1);
                final NumberPicker np_pool_length = (NumberPicker) item_picker.findViewById(R.id.numberPicker1);
                // The picker range 0 to item.length-1 matches the displayed values one for one, so
                // getValue is an index into item. Wrapping is off, so the wheel stops at both
                // ends.
                np_pool_length.setMaxValue(item.length-1);
                np_pool_length.setMinValue(0);
                np_pool_length.setWrapSelectorWheel(false);
                np_pool_length.setDisplayedValues(item);
                set.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row text is updated before the listener runs, and the dialog is
                        // dismissed after the listener returns.
                        int newVal = np_pool_length.getValue();
                        picker_value.setText(item[newVal]);
                        if(mListener!=null) mListener.onPickerItemChange(newVal);
                        item_picker.dismiss();
                    }
                });
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item_picker.dismiss();
                    }
                });
                item_picker.show();
            }
        });
    }

    /**
     * Passing null clears the listener, after which Set only updates the shown text.
     */
    public void setOnPickerItemChangeListener(OnPickerItemChangeListener listener){
        if(listener != null){
            mListener = listener;
        }else{
            mListener = null;
        }
    }

}
