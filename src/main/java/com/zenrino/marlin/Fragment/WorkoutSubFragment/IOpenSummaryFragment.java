/*
 * Declares one callback, clearMap, which asks the implementing fragment to clear its map.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

public interface IOpenSummaryFragment {
    void clearMap();
}
