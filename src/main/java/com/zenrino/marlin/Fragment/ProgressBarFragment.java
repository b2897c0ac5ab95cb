/*
 * Builds its view in code, with no layout file: a full-size frame holding a centered indeterminate
 * spinner.
 */
package com.zenrino.marlin.Fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Placeholder shown in a content frame while the real screen is loading: an indeterminate spinner
 * in the middle.
 */
public class ProgressBarFragment extends Fragment {

    public ProgressBarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both views use the inflater's context, so they take the host's theme.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        ProgressBar progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        // Wrap-content size with CENTER gravity keeps the spinner at its natural size in the
        // middle of the frame.
        frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }
}
