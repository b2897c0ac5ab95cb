/*
 * Starts the EPO transfer in GlobalScope and returns at once, so the caller gets no result; the
 * optional listener is passed to sendEPOtoMarlinSuspend.
 */
package com.zenrino.marlin.SystemHelper

import com.zenrino.platysensmarlin.Marlin
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

fun AgpsHelper.sendEPOtoMarlin(
    file: File,
    marlin: Marlin,
    listener: ((AgpsHelper.SendEPOStatus, Long, Long) -> Unit)? = null,
) {
    GlobalScope.launch {
        AgpsHelper.sendEPOtoMarlinSuspend(file, marlin, listener)
    }
}
