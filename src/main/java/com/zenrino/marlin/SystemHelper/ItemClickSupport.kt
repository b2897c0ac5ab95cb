package com.zenrino.marlin.SystemHelper

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Attaches through addTo, runs configuration on that support object, then returns it for further
 * setup.
 */
fun RecyclerView.addItemClickSupport(
    configuration: ItemClickSupport.() -> Unit = {}
) : ItemClickSupport {
    return ItemClickSupport.addTo(this).apply { configuration() }
}

fun RecyclerView.removeItemClickSupport() : ItemClickSupport {
    return ItemClickSupport.removeFrom(this)
}

fun RecyclerView.onItemClick(
    onClick: ( RecyclerView, Int, View) -> Unit
) {
    // Returns nothing; call addItemClickSupport directly when the support object is needed.
    addItemClickSupport { onItemClick(onClick) }
}

fun RecyclerView.onItemLongClick(
    onLongClick: ( RecyclerView, Int, View) -> Boolean
) {
    addItemClickSupport { onItemLongClick(onLongClick) }
}
