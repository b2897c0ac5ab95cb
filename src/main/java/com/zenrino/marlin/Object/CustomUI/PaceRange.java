/*
 * Builds a pace color legend by inflating color_pace_range into this view and appending seven
 * PaceRangeItem views to its pace_color_item_list container. Item n is labelled pace_start +
 * pace_diff*(n-1). For example, a pace_start of 90 with a pace_diff of 5 gives labels 90, 95, 100,
 * 105, 110, 115 and 120.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenrino.marlin.R;

public class PaceRange extends LinearLayout {
    public PaceRange(Context context,int pace_start,int pace_diff) {
        super(context);
        init(context,pace_start,pace_diff);
    }

    private void init(Context context, int pace_start,int pace_diff){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout here, so the findViewById call
        // below can reach the list container.
        inflater.inflate(R.layout.color_pace_range,this);

        LinearLayout pace_color_item_list = (LinearLayout) findViewById(R.id.pace_color_item_list);

        // The ids 1 to 7 passed to the items choose their color pairs; PaceRangeItem colors only
        // ids in that range.
        PaceRangeItem paceRangeItem1 = new PaceRangeItem(context,1,pace_start);
        pace_color_item_list.addView(paceRangeItem1);

        PaceRangeItem paceRangeItem2 = new PaceRangeItem(context,2,pace_start+pace_diff);
        pace_color_item_list.addView(paceRangeItem2);

        PaceRangeItem paceRangeItem3 = new PaceRangeItem(context,3,pace_start+pace_diff*2);
        pace_color_item_list.addView(paceRangeItem3);

        PaceRangeItem paceRangeItem4 = new PaceRangeItem(context,4,pace_start+pace_diff*3);
        pace_color_item_list.addView(paceRangeItem4);

        PaceRangeItem paceRangeItem5 = new PaceRangeItem(context,5,pace_start+pace_diff*4);
        pace_color_item_list.addView(paceRangeItem5);

        PaceRangeItem paceRangeItem6 = new PaceRangeItem(context,6,pace_start+pace_diff*5);
        pace_color_item_list.addView(paceRangeItem6);

        PaceRangeItem paceRangeItem7 = new PaceRangeItem(context,7,pace_start+pace_diff*6);
        pace_color_item_list.addView(paceRangeItem7);
    }


}
