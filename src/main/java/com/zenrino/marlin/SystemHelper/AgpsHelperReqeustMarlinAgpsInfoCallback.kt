/*
 * A no-op callback that accepts an AgpsInfo and simply discards it.
 */
package com.zenrino.marlin.SystemHelper

@Suppress("MemberVisibilityCanBePrivate")
object AgpsHelperReqeustMarlinAgpsInfoCallback : (AgpsHelper.AgpsInfo) -> Unit {
    override fun invoke(info: AgpsHelper.AgpsInfo) {
    }
}
