package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.ParamSetting.OnOffOption;

/**
 * A toggle row bound to one option id. Only toggles made by the user are passed on to the
 * listener, together with that id.
 */
public class SwitchItem extends RelativeLayout {
    private View rootView;
    private int drawable_id;
    private ToggleButton switch_bn;

    private int op_id;
    private OnSwitchItemChangeListener listener;

    /**
     * A non-zero drawableID shows that icon instead of the text label. op_id and drawable_id are
     * set before init() because init() reads drawable_id to choose between them.
     */
    public SwitchItem(Context context, String text, int drawableID, int optionID, Boolean isActive) {
        super(context);
        op_id = optionID;
        drawable_id = drawableID;
        init(context, text, isActive);
    }

    /**
     * This constructor leaves drawable_id at 0, so the row always shows the option name as text.
     */
    public SwitchItem(Context context, int option_id, OnOffOption option){
        super(context);
        op_id = option_id;
        init(context, option.getOptionName(), option.getOnOffStatus());
    }

    private void init(Context context, String text, Boolean isActive){
        rootView = inflate(context, R.layout.switch_item,this);
        TextView text_ui;
        if(drawable_id == 0) {//if no fancy icon is needed
            text_ui = rootView.findViewById(R.id.switch_item_text);
            // The text is used as the name of a string resource and looked up, not shown as given.
            text_ui.setText(SystemHelper.getStringByName(context, text));
        }
        else{
            ImageView icon_ui = rootView.findViewById(R.id.switch_item_image);
            icon_ui.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable_id));
        }

        switch_bn = rootView.findViewById(R.id.switch_item_bn);
        switch_bn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean active)   {
                // only report changes made by the user, not ones set programmatically
                if(listener != null && compoundButton.isPressed())
                    listener.onSwitchItemChange(op_id, active);
            }
        });
        // The initial state is set after the listener is attached; the isPressed() check keeps
        // this call from being reported. isActive must not be null, because unboxing it to boolean
        // throws.
        setChecked(isActive);
    }

    public void setChecked(boolean isActive){
        switch_bn.setChecked(isActive);
    }

    /**Return the checked status
     * @return true if checked, else false*/
    public boolean isChecked(){
        return switch_bn.isChecked();
    }

    /**
     * Change the enable status of the switch button
     * @param enable enable status
     */
    public void setEnable(boolean enable){
        switch_bn.setEnabled(enable);
    }

    /**
     * Add an OnSwitchItemChangeListener to SwitchItem
     * @param listener The listener to be add
     */
    public void setOnCheckedChangeListener(OnSwitchItemChangeListener listener){
        if(listener != null)
            this.listener = listener;
        else
            this.listener = null;
    }

    /**
     * Change the text size of the switch item
     * @param unit the unit of size
     * @param size The value of the size
     */
    public void setTextSize(int unit, float size){
        TextView text_ui = rootView.findViewById(R.id.switch_item_text);
        text_ui.setTextSize(unit, size);
    }

    /**
     * Change the text size of the switch item
     * @param size the text size of the text item (Unit: sp)
     */
    public void setTextSize(float size){
        TextView text_ui = rootView.findViewById(R.id.switch_item_text);
        text_ui.setTextSize(size);
    }

    public ToggleButton getSwitch_bn() {
        return switch_bn;
    }

    /**
     * Shows the resource text directly, with no name lookup as in init().
     */
    public void setText(int resid){
        ((TextView)rootView.findViewById(R.id.switch_item_text)).setText(resid);
    }

    /**
     * Shows the string as given, unlike init(), which treats it as a resource name.
     */
    public void setText(String text){
        ((TextView)rootView.findViewById(R.id.switch_item_text)).setText(text);
    }

}
