package com.zenrino.marlin.SystemHelper

import com.zenrino.platysensmarlin.Marlin
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun testwrite(marlin: Marlin){
    // Fire-and-forget: testwrite returns at once, before the bytes are sent.
    GlobalScope.launch {
        // raw test packet: 0x3D followed by nine zero bytes
        marlin.sendRawBytes(byteArrayOf(0x3D.toByte(),0x00.toByte(),0x00.toByte(), 0x00.toByte(),0x00.toByte(),0x00.toByte(), 0x00.toByte(),0x00.toByte(),0x00.toByte(),0x00.toByte()))
    }
}
