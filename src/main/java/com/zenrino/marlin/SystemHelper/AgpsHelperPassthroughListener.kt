/*
 * Formats one byte as two uppercase hex digits: 0x3B gives "3B" and -1 gives "FF".
 */
package com.zenrino.marlin.SystemHelper

internal object AgpsHelperPassthroughListener : (Byte) -> String {
    override fun invoke(b: Byte): String {
        val hex = String.format("%02X", b)
        return hex
    }
}
