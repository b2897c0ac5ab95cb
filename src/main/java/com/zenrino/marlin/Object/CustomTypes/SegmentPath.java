/*
 * Mutable pair that addresses one segment by the index of its set and its index inside that set.
 * Neither value is range-checked.
 */
package com.zenrino.marlin.Object.CustomTypes;

public class SegmentPath {
    int setIndex;
    int segIndex;

    public SegmentPath(int setIndex, int segIndex) {
        this.setIndex = setIndex;
        this.segIndex = segIndex;
    }

    public int getSetIndex() {
        return setIndex;
    }

    public void setSetIndex(int setIndex) {
        this.setIndex = setIndex;
    }

    public int getSegIndex() {
        return segIndex;
    }

    public void setSegIndex(int segIndex) {
        this.segIndex = segIndex;
    }
}
