package com.zenrino.marlin.Object.CustomTypes

/**
 * A value with the time (ms since the epoch) it belongs to.
 */
data class TimestampedValue<T>(val timestampMillis: Long, val value: T)
