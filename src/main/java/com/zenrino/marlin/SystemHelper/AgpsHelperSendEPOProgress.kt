package com.zenrino.marlin.SystemHelper

internal fun epoChunkSent(
    sentBytes: Long,
    totalBytes: Long,
    @Suppress("UNUSED_PARAMETER") fileSize: Long,
    listener: ((AgpsHelper.SendEPOStatus, Long, Long) -> Unit)?
) {
    // Does nothing when listener is null. Otherwise it reports the current counter values.
    listener?.invoke(
        AgpsHelper.SendEPOStatus.DATA,
        sentBytes,
        totalBytes
    )
}
