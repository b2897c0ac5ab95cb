/*
 * Lets a view holder opt out of item click or long-click listeners.
 */
package com.zenrino.marlin.SystemHelper

interface ItemClickSupportViewHolder {
    fun isClickable(): Boolean = true
    fun isLongClickable(): Boolean = true
}
