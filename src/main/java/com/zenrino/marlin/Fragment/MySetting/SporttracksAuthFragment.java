package com.zenrino.marlin.Fragment.MySetting;

import androidx.fragment.app.Fragment;

// Authorizes or deauthorizes SportTracks: the web authorization screen for that platform.
public class SporttracksAuthFragment {

    public static Fragment newInstance(boolean authorize) {
        return GenericWebAuthFragment.newInstance(GenericWebAuthFragment.SPORTTRACKS, authorize);
    }
}
