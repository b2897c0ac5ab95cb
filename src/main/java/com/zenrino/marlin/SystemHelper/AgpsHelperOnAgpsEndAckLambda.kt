/*
 * A shared no-op function object whose invoke does nothing at all.
 */
package com.zenrino.marlin.SystemHelper

@Suppress("MemberVisibilityCanBePrivate")
object AgpsHelperOnAgpsEndAckLambda : () -> Unit {
    override fun invoke() {
    }
}
