/*
 * Mutable report holder for one pool segment: a segment path plus totals for distance, time and
 * strokes, a style code, and the laps that make it up. The numeric fields start at 0 and the lap
 * list starts empty, so an unfilled segment reports zeros. lapsCount is stored separately and is
 * not derived from the laps list, so callers must keep the two consistent themselves when they set
 * either one.
 */
package com.zenrino.marlin.Object;

import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.CustomTypes.SegmentPath;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

/**
 * @Description Pool segment report item
 * containing segment distance, time, strokes and represented style( Marlin Style )
 */
public class PoolSegment {
    SegmentPath segPath;
    double distance = 0, time = 0;
    int strokes = 0, style = 0, lapsCount = 0;
    /**
     * Starts as an empty list rather than null, so getLaps is non-null unless setLaps is passed
     * null.
     */
    ArrayListEX<SwimLapResult> laps = new ArrayListEX<>();

    public PoolSegment(SegmentPath path) {
        segPath = path;
    }

    public SegmentPath getSegPath() {
        return segPath;
    }

    public void setSegPath(SegmentPath segPath) {
        this.segPath = segPath;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double  getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public int getStrokes() {
        return strokes;
    }

    public void setStrokes(int strokes) {
        this.strokes = strokes;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public ArrayListEX<SwimLapResult> getLaps() {
        return laps;
    }

    public void setLaps(ArrayListEX<SwimLapResult> laps) {
        this.laps = laps;
    }

    public int getLapsCount() {
        return lapsCount;
    }

    /**
     * Not checked against laps.size(); a value set here can differ from the stored list.
     */
    public void setLapsCount(int lapsCount) {
        this.lapsCount = lapsCount;
    }
}
