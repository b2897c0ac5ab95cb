package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zenrino.marlin.R;

/**
 * A thin full-width line drawn between the rows of a settings list.
 */
public class SeparatorLine extends View {

    public SeparatorLine(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) context.getResources().getDimension(R.dimen.one_dp)));
        setBackgroundColor(ContextCompat.getColor(context, R.color.separator_line));
    }
}
