package com.zenrino.marlin.Object.CustomUI;

/**
 * Callback that receives an option id and a new value whose meaning depends on the option type.
 */
public interface OnSelectItemChangeListener {
    void onSelectItemChange(int option_id, int idx);
}
