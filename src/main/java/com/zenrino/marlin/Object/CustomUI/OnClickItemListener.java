package com.zenrino.marlin.Object.CustomUI;

/**
 * Callback that receives the stored option id of a clicked item.
 */
public interface OnClickItemListener {
    void onClick(int accessory_id);
}
