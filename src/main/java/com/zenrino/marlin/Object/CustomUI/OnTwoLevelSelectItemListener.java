package com.zenrino.marlin.Object.CustomUI;

/**
 * Callback that receives a main selection index and a sub selection index.
 */
public interface OnTwoLevelSelectItemListener {
    void onTwoLevelSelectItemLChange(int mainSelectIdx, int subSelectIdx);
}
