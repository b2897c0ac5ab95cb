/*
 * A shared no-op function object; calling it has no effect.
 */
package com.zenrino.marlin.SystemHelper

@Suppress("MemberVisibilityCanBePrivate")
object AgpsHelperOnAgpsDataAckLambda : () -> Unit {
    override fun invoke() {
    }
}
