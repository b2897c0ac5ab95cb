package com.zenrino.marlin.Object.CustomUI;

/**
 * Callback that PickerItem fires with the chosen position after the user confirms.
 */
public interface OnPickerItemChangeListener {
    void onPickerItemChange(int index);
}
