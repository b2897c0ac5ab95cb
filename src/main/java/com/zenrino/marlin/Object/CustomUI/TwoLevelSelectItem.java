/*
 * Shows two stacked SelectItem rows where the choice in the first row decides which list the
 * second row offers. Callers must hand over both NumberOptions with setMainOption and setSubOption
 * before calling init, which builds both rows from those fields, and the sub row also reads the
 * main option's current value. Both rows report through the one OnTwoLevelSelectItemListener, told
 * apart by the option id passed along with the selection.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.zenrino.platysensmarlin.ParamSetting.NumberOption;

public class TwoLevelSelectItem extends LinearLayout {
    private NumberOption main_option;
    private NumberOption sub_option;
    private SelectItem main_item;
    private SelectItem sub_item;
    /**
     * -1 marks an option id not yet bound, and gotTwoInputParam checks both ids against it.
     */
    private int main_option_id=-1;
    private int sub_option_id=-1;
    private Context context;
    private OnTwoLevelSelectItemListener listener;

    public TwoLevelSelectItem(Context context) {
        super(context);
        this.context = context;
    }

    public void setMainOption(NumberOption main_option, int main_option_id){
        this.main_option = main_option;
        this.main_option_id = main_option_id;
    }
    public NumberOption getMain_option() {
        return main_option;
    }
    /**
     * Replaces the main option only; its id and any rows already built by init stay as they were.
     */
    public void setMain_option(NumberOption main_option) {
        this.main_option = main_option;
    }
    public void setSubOption(NumberOption sub_option, int sub_option_id){
        this.sub_option = sub_option;
        this.sub_option_id = sub_option_id;
    }

    /**
     * Return main SelectItem
     * @return main SelectItem
     */
    public SelectItem getMainItem(){
        return main_item;
    }

    /**
     *  Layout initialize method
     */
    public void init(){
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        /**standby ui items***/
        main_item = new SelectItem(context, main_option_id, main_option);
        main_item.setOnSelectItemChangeListener(new OnSelectItemChangeListener() {
            @Override
            public void onSelectItemChange(int optionID, int selected) {
                Log.e("TwoLevelSelectItem", "Item select " + String.valueOf(selected));
                // Refill the sub row with the entries that belong to the newly selected main index
                // before reporting, so the listener sees both rows in step.
                sub_item.changeOptionList(sub_option.getOptions(selected), sub_option.getOptions_int_value(selected));
                if(listener != null)
                    listener.onTwoLevelSelectItemLChange(optionID, selected);
            }
        });
        // Built from the main option's current value so the sub row starts with the list matching
        // the main row's initial selection.
        sub_item = new SelectItem(context, sub_option_id, sub_option, main_option.getOptionValue());
        sub_item.setOnSelectItemChangeListener(new OnSelectItemChangeListener() {
            @Override
            public void onSelectItemChange(int optionID, int selected) {
                if(listener != null)
                    listener.onTwoLevelSelectItemLChange(optionID, selected);
            }
        });
        addView(main_item);
        addView(sub_item);
    }

    /**
     * Check if the two params are bound successfully
     * @return whether if it got two params
     */
    public boolean gotTwoInputParam(){
        // True only when both setMainOption and setSubOption were given an id other than -1.
        return (sub_option_id != -1 && main_option_id != -1);
    }

    /**
     * Add an OnTwoLevelSelectItemListener to this View
     * @param listener the OnTwoLevelSelectItemListener report the change
     */
    public void setOnTwoLevelSelectItemListener(OnTwoLevelSelectItemListener listener){
        if(listener != null)
            this.listener = listener;
        else
            this.listener = null;
    }
}
