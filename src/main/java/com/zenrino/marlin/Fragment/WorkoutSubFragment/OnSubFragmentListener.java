/*
 * Receives a pool or open-water workout; which overload runs is chosen by the argument's static
 * type at compile time.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;

public interface OnSubFragmentListener {
    void onSubFragment(PoolWorkout object);
    void onSubFragment(OpenWaterWorkout object);
}
