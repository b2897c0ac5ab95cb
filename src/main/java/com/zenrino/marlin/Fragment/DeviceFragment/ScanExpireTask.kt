/*
 * Every timer tick, switches to the main thread and removes every scan result whose age exceeds
 * expireInterval from the fragment's list. If the selected device expires, it clears the selection
 * and disables Pair.
 */
package com.zenrino.marlin.Fragment.DeviceFragment

import android.os.SystemClock
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ScanExpireTask(private val fragment: OH1Fragment):TimerTask() {
    override fun run() {
        GlobalScope.launch (Dispatchers.Main){
            // expireInterval is in milliseconds, scan timestamps are in nanoseconds
            var index=fragment.scanResults.indexOfFirst{
                val lastScanned=
                    SystemClock.elapsedRealtimeNanos() - it.timestampNanos
                // With 5000 ms, the limit is 5,000,000,000 ns of elapsed realtime since the
                // advertisement.
                lastScanned>fragment.expireInterval * 1000000
            }
            // Searches again from the start after each removal, because removeAt shifts later
            // indices; each removal is notified at the index it had.
            while (index>=0){
                val device=fragment.scanResults.removeAt(index)
                if (device.device.address==fragment.recyclerViewAdapter.selectedDevice?.address){
                    fragment.recyclerViewAdapter.selectedDevice=null
                    fragment.btnPair.isEnabled=fragment.recyclerViewAdapter.selectedDevice!=null
                }
                fragment.recyclerViewAdapter.notifyItemRemoved(index)
                index=fragment.scanResults.indexOfFirst{
                    val lastScanned=
                        SystemClock.elapsedRealtimeNanos() - it.timestampNanos
                    lastScanned>fragment.expireInterval * 1000000
                }
            }

        }
    }
}
