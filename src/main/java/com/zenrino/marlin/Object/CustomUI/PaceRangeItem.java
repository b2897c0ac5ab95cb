/*
 * One step of the pace legend. It inflates color_pace_item, colors its left and right swatches
 * from the pace_color resources according to id, and shows the pace value as text. Across ids 1 to
 * 7 the colors run through pace_color_1 to pace_color_13 in order. The first item hides its left
 * swatch, and the last item hides its right one.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrino.marlin.R;

public class PaceRangeItem extends LinearLayout {

    public PaceRangeItem(Context context,int id,int pace_value) {
        super(context);
        initItems(context, id, pace_value);
    }

    private  void initItems(Context context,int id,int pace_value){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.color_pace_item,this);
        View pace_left_color = (View)findViewById(R.id.left_color);
        View pace_right_color = (View)findViewById(R.id.right_color);
        TextView pace_value_text = (TextView)findViewById(R.id.textV_pace);

        // For ids 2 to 7, id n gets pace_color_(2n-2) on the left and pace_color_(2n-1) on the
        // right; id 3, for example, gets colors 4 and 5. Id 1 only gets color 1 on the right. Any
        // other id leaves both swatches at their layout defaults.
        switch(id){
            case 1:
                // Hiding the left swatch means the legend begins with the first value rather than
                // a color.
                pace_left_color.setVisibility(View.INVISIBLE);
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_1));
                break;
            case 2:
                pace_left_color.setBackgroundColor(getResources().getColor(R.color.pace_color_2));
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_3));
                break;
            case 3:
                pace_left_color.setBackgroundColor(getResources().getColor(R.color.pace_color_4));
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_5));
                break;
            case 4:
                pace_left_color.setBackgroundColor(getResources().getColor(R.color.pace_color_6));
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_7));
                break;
            case 5:
                pace_left_color.setBackgroundColor(getResources().getColor(R.color.pace_color_8));
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_9));
                break;
            case 6:
                pace_left_color.setBackgroundColor(getResources().getColor(R.color.pace_color_10));
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_11));
                break;
            case 7:
                pace_left_color.setBackgroundColor(getResources().getColor(R.color.pace_color_12));
                pace_right_color.setBackgroundColor(getResources().getColor(R.color.pace_color_13));
                // The last item has color 13 assigned but then hidden, which leaves only its left
                // swatch visible. Control then falls into default, which just breaks.
                pace_right_color.setVisibility(View.INVISIBLE);
            default:
                break;
        }
        // The value is shown as a plain integer with no unit or formatting.
        pace_value_text.setText(String.valueOf(pace_value));
    }
}
