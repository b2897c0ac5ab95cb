/*
 * Contract for single-service uploaders: each method takes a context, one workout and whether to
 * show a success dialog.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;

import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;

public interface IExtSportsAppUploader {
    void uploadPoolWorkout(Context mContext,  PoolWorkout poolWorkout, boolean showOkDiag);

    void uploadOWWorkout(Context mContext , OpenWaterWorkout openWaterWorkout, boolean showOkDiag);
}
