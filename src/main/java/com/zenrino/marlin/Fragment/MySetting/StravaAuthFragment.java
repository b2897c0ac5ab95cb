package com.zenrino.marlin.Fragment.MySetting;

import androidx.fragment.app.Fragment;

// Authorizes or deauthorizes Strava: the web authorization screen for that platform.
public class StravaAuthFragment {

    public static Fragment newInstance(boolean authorize) {
        return GenericWebAuthFragment.newInstance(GenericWebAuthFragment.STRAVA, authorize);
    }
}
