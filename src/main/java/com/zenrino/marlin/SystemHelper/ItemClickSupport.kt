/*
 * Gives a RecyclerView's items click and long-click callbacks through one helper kept in the
 * view's tag, so every extension call reuses it via addTo. Creating the helper registers a
 * child-attach listener that puts listeners on each item view as it is attached. Those listeners
 * read the current callbacks at click time, so callbacks set later still apply. removeFrom
 * unregisters the attach listener, clears the current children's listeners and drops the tag.
 */
package com.zenrino.marlin.SystemHelper

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zenrino.marlin.R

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
    // Replaces any click callback set earlier, since the helper holds only one.
    addItemClickSupport { onItemClick(onClick) }
}

fun RecyclerView.onItemLongClick(
    onLongClick: ( RecyclerView, Int, View) -> Boolean
) {
    addItemClickSupport { onItemLongClick(onLongClick) }
}

/**
 * Click and long-click listeners for the items of a RecyclerView, one instance per RecyclerView (kept
 * in its tags). A holder that is an ItemClickSupportViewHolder can opt out of either.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClickListener: ((RecyclerView, Int, View) -> Unit)? = null
    private var onItemLongClickListener: ((RecyclerView, Int, View) -> Boolean)? = null

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // Null when the holder does not implement ItemClickSupportViewHolder; the != false
            // checks below then treat the item as clickable and long-clickable.
            val holder = recyclerView.getChildViewHolder(view) as? ItemClickSupportViewHolder
            if (holder?.isClickable() != false) view.setOnClickListener { v ->
                onItemClickListener?.invoke(recyclerView, recyclerView.getChildViewHolder(v).adapterPosition, v)
            }
            if (holder?.isLongClickable() != false) view.setOnLongClickListener { v ->
                onItemLongClickListener?.invoke(recyclerView, recyclerView.getChildViewHolder(v).adapterPosition, v) ?: false
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    init {
        // The tag lets addTo find this instance later instead of registering a second attach
        // listener.
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    fun onItemClick(listener: (RecyclerView, Int, View) -> Unit) {
        onItemClickListener = listener
    }

    fun onItemLongClick(listener: (RecyclerView, Int, View) -> Boolean) {
        onItemLongClickListener = listener
    }

    companion object {
        fun addTo(view: RecyclerView): ItemClickSupport =
            view.getTag(R.id.item_click_support) as? ItemClickSupport ?: ItemClickSupport(view)

        /**
         * Goes through addTo, so with no helper present one is created and then torn down.
         */
        fun removeFrom(view: RecyclerView): ItemClickSupport = addTo(view).apply {
            view.removeOnChildAttachStateChangeListener(attachListener)
            for (i in 0 until view.childCount) {
                view.getChildAt(i).setOnClickListener(null)
                view.getChildAt(i).setOnLongClickListener(null)
            }
            view.setTag(R.id.item_click_support, null)
        }
    }
}
