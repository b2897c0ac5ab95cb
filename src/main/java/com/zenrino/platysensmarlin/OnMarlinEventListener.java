package com.zenrino.platysensmarlin;

import com.zenrino.platysensmarlin.Debug.InvalidSummary;
import com.zenrino.platysensmarlin.Debug.SyncDebugReport;
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary;
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary;

/**
 * Listen to app behaviors and data updates
 */
public interface OnMarlinEventListener {

    void onBleServiceEvent(String event);


    void onMarlinsEvent(String name, String address);

    /**
     * Counts are long while progress is an int. A debug report comes with each update.
     */
    void onSyncDataProgress(String type, int progress, long currentCount, long totalCount, SyncDebugReport debugReport);

    void onOpenWaterWorkoutUpdate(OpenWaterSummary summary);

    /**
     * Called when pool workout data has been synced or updated
     */
    void onPoolWorkoutUpdate(PoolSummary summary);

    /**
     * This is separate from the pool and open-water callbacks and takes an InvalidSummary.
     */
    void onInvalidWorkoutUpload(InvalidSummary summary);
}
