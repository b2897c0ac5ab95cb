package com.zenrino.marlin.SystemHelper

import kotlin.jvm.internal.Ref

internal fun AgpsHelper.reportEpoProgress(
    listener: ((AgpsHelper.SendEPOStatus, Long, Long) -> Unit)?,
    sentBytes: Ref.LongRef,
    totalBytes: Ref.LongRef
) {
    // Does nothing when listener is null. Otherwise it reads the current counter values.
    listener?.invoke(
        AgpsHelper.SendEPOStatus.DATA,
        sentBytes.element,
        totalBytes.element
    )
}
