/*
 * Sends one fixed ten-byte raw command through the given Marlin instance.
 */
package com.zenrino.marlin.SystemHelper

import com.zenrino.platysensmarlin.Marlin

class AgpsHelperEraseLambda(private val marlin: Marlin) {
    suspend operator fun invoke() {
        marlin.sendRawBytes(byteArrayOf(0x3c,0,0,0,0,0,0,0,0,0))
    }
}
