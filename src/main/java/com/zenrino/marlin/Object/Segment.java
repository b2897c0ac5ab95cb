/*
 * Accumulates swim time and lap count for one pool segment. addLap ignores laps whose style is
 * "Error" or "Rest", while setRest marks the segment as rest and overwrites any accumulated time.
 */
package com.zenrino.marlin.Object;

import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

/**
 * @Description Basic Pool Segmentation containing segment id, segment period, rest status and laps
 */
public class Segment {
    private boolean is_rest;
    private float seg_tim;
    private int seg_id, seg_laps;

    public Segment(int id) {
        seg_id = id;
        seg_laps = 0;
        seg_tim = 0.0f;
        is_rest = false;
    }

    public void addLap(SwimLapResult lap) {
        // Style names are compared exactly and case-sensitively.
        if(!lap.getSwimStyle().equals("Error") && !lap.getSwimStyle().equals("Rest")) {
            seg_tim += lap.getLap_time();
            seg_laps += 1;
        }
    }

    public void setRest(float rest_time) {
        is_rest = true;
        seg_tim = rest_time;
    }

    public void setSegmentId(int s_id) {
        seg_id = s_id;
    }

    public boolean getRest() {
        return is_rest;
    }

    public int getSegmentId() {
        return seg_id;
    }

    public int getSegmentTime() {
        // Truncates fractional seconds, so 12.9 reports as 12.
        return (int)seg_tim;
    }

    public int getSegmentLaps() {
        return seg_laps;
    }
}
