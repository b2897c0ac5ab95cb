/*
 * A shared no-op function object; invoking it performs no work.
 */
package com.zenrino.marlin.SystemHelper

@Suppress("MemberVisibilityCanBePrivate")
object AgpsHelperOnAgpsStartAckLambda : () -> Unit {
    override fun invoke() {
    }
}
