package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zenrino.marlin.R;

/**
 * A thin horizontal divider, added between the rows of a vertical LinearLayout.
 */
public class SeparatorLine extends View {

    public SeparatorLine(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.one_dp)));
        setBackgroundColor(ContextCompat.getColor(context, R.color.separatorLine));
    }
}
