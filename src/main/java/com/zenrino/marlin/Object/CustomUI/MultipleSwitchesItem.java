/*
 * Card with an image and a growing set of SwitchItem rows. addSwitch creates each row, wires its
 * change listener, places it in the switches container and appends it to switchItems, so getSwitch
 * indexes follow insertion order. isChecked reports whether any switch is on. A click on the whole
 * card reports mop_id, which nothing here assigns, so it stays 0.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrino.marlin.R;

import java.util.ArrayList;

public class MultipleSwitchesItem extends RelativeLayout{
    private int mdrawableID;
    private boolean mConnected;
    private String mLabel;
    private String mUrl;
    private View rootView;
    private Button platform_bn;
    private int mop_id;
    private OnClickItemListener listener;

    private ArrayList<SwitchItem> switchItems;
    public MultipleSwitchesItem (Context context,int drawableID,boolean connected) {
        super(context);
        mdrawableID=drawableID;
        mConnected=connected;
        switchItems=new ArrayList<SwitchItem>();
        init(context);
    }


    private void init(Context context) {
        rootView=inflate(context, R.layout.multiple_switches_item,this);
        ImageView iv_image=(ImageView)rootView.findViewById(R.id.platform_item_image);
        iv_image.setImageDrawable(ContextCompat.getDrawable(getContext(),mdrawableID));
        // As in PlatformItem, the listener is read at click time and a null one ignores clicks.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onClick(mop_id);
            }
        });
    }

    /**
     * Recomputes mConnected as the OR of all switch states and returns it, replacing any value
     * stored by setChecked. With no switches it returns false.
     */
    public boolean isChecked(){
        mConnected=false;
        for (SwitchItem switchItem : switchItems) {
            mConnected=mConnected||switchItem.isChecked();
        }
        return mConnected;
    }

    /**
     * Only stores the flag; nothing is redrawn, and the next isChecked call overwrites it.
     */
    public void setChecked (boolean checked){
        mConnected=checked;
        return;
    }

    public void addSwitch(String label,OnSwitchItemChangeListener listener) {
        // Each switch starts unchecked, and its label text is set to size 14 after creation.
        SwitchItem item =new SwitchItem(this.getContext(),label,0,0,false);
        item.setOnCheckedChangeListener(listener);
        TextView tv_label=(TextView)item.findViewById(R.id.switch_item_text);
        tv_label.setTextSize(14);
        // The container comes from the layout inflated in init. Adding the switch to both the view
        // and switchItems keeps getSwitch positions in step with the on-screen order.
        LinearLayout ll_switches = (LinearLayout)this.findViewById(R.id.switches);
        ll_switches.addView(item);
        switchItems.add(item);
    }

    public SwitchItem getSwitch(int i) {
        return switchItems.get(i);
    }

    /**
     * Returns the live list; adding to it does not add a view.
     */
    public ArrayList<SwitchItem> getSwitchItems(){
        return switchItems;
    }


    public void setOnClickListener(OnClickItemListener listener) {
        if(listener!=null) {
            this.listener = listener;
        }else {
            this.listener = null;
        }
    }
}
