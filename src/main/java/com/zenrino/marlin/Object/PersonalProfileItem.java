/*
 * Pairs a profile label with its value, both as plain strings. getProfile_label(Context) turns the
 * year-of-birth, gender and weight keys into localized resource text, and any other label,
 * including NAME, comes back unchanged. The no-argument constructor leaves both fields null until
 * the setters run.
 */
package com.zenrino.marlin.Object;

import android.content.Context;

import com.zenrino.marlin.R;

/**
 * @Description Item to be stored in the personal profile
 */
public class PersonalProfileItem {
    private String profile_label, profile_val;

    public final static String NAME = "NAME";
    public final static String YEAR_OF_BIRTH = "YEAR OF BIRTH";
    public final static String GENDER = "GENDER";
    public final static String WEIGHT = "WEIGHT";

    public PersonalProfileItem(String lab, String val) {
        this.profile_label = lab;
        this.profile_val   = val;
    }

    public PersonalProfileItem() {

    }

    public void setProfile_label(String lab) {
        profile_label = lab;
    }
    public void setProfile_val(String val) {
        profile_val = val;
    }

    public String getProfile_label() {
        return profile_label;
    }

    public String getProfile_label(Context context) {
        // Switching on a null String throws NullPointerException, so the label must be set first,
        // for example after using the no-argument constructor.
        switch (profile_label) {
            case YEAR_OF_BIRTH: {
                return context.getString(R.string.setting_YOB);
            }
            case GENDER: {
                return context.getString(R.string.setting_GENDER);
            }
            case WEIGHT: {
                return context.getString(R.string.setting_WEIGHT);
            }
            default: {
                // Labels outside the three keys, such as NAME or free text, are shown unchanged.
                return profile_label;
            }
        }
    }

    public String getProfile_val() {
        return profile_val;
    }
}
