package com.zenrino.marlin.Object.CustomUI;

/**
 * Callback that receives a switch id and its new on or off state.
 */
public interface OnSwitchItemChangeListener {
    void onSwitchItemChange(int switch_id, boolean onOff);
}
