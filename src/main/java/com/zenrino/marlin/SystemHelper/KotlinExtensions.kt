/*
 * Kotlin helpers for views, number formatting, byte decoding, files and dialogs. The dialog
 * helpers only forward: each Fragment form takes requireContext() and hands off to the Context
 * form, which calls SystemHelper, while the @JvmName top-level forms take the Fragment as first
 * argument for Java callers. numberPicker puts a NumberPicker in an AlertDialog, and
 * elapseTimePicker fills it with stepped second labels and turns the picked index back into hours,
 * minutes and seconds.
 */
package com.zenrino.marlin.SystemHelper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.format.DateUtils
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.NumberFormat

/**
 * Draws the view into a new mutable ARGB_8888 bitmap of the view's current size.
 */
fun View.toBitmap(): Bitmap {
    // createBitmap throws IllegalArgumentException on a zero width or height, as on a view not yet
    // laid out.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}

// Number in the default locale with between minFractionDigits and maxFractionDigits decimals.
fun stringFormat(value: Double, minFractionDigits: Int, maxFractionDigits: Int): String {
    // A fresh formatter per call; e.g. 3.14159 with 1 and 2 gives 3.14, and 2.0 gives 2.0, in an
    // English locale.
    val formatter = NumberFormat.getInstance()
    formatter.minimumFractionDigits = minFractionDigits
    formatter.maximumFractionDigits = maxFractionDigits
    return formatter.format(value)
}

/**
 * Least significant byte first: 01 00 00 00 gives 1. wrap throws IndexOutOfBoundsException when
 * fewer than four bytes follow offset.
 */
fun ByteArray.readIntLE(offset: Int): Int = ByteBuffer.wrap(this, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

/**
 * Same bits, read unsigned: FF FF FF FF gives 4294967295, not -1.
 */
fun ByteArray.readUIntLE(offset: Int): UInt = readIntLE(offset).toUInt()

fun ByteArray.readLongBE(offset: Int): Long = ByteBuffer.wrap(this, offset, 8).order(ByteOrder.BIG_ENDIAN).long

/**
 * False both for a missing file and for a failed delete; delete is only tried when the file
 * exists.
 */
fun File.deleteIfExists(): Boolean = exists() && delete()

// Dialogs, called on a Context or a Fragment, or with the Fragment as first argument.

fun Context.alert(title: String, message: String?, button: String, completion: (() -> Unit)? = null) =
    SystemHelper.alert(this, title, message, button) { completion?.invoke() }

fun Fragment.alert(title: String, message: String?, button: String, completion: (() -> Unit)? = null) =
    requireContext().alert(title, message, button, completion)

@JvmName("alertFragment")
fun alert(fragment: Fragment, title: String, message: String?, button: String, completion: (() -> Unit)? = null) =
    fragment.alert(title, message, button, completion)

fun Context.confirm(title: String, message: String, positive: String, negative: String, handler: (Boolean) -> Unit) =
    SystemHelper.confirm(this, title, message, positive, negative) { handler(it) }

fun Fragment.confirm(title: String, message: String, positive: String, negative: String, handler: (Boolean) -> Unit) =
    requireContext().confirm(title, message, positive, negative, handler)

@JvmName("confirmFragment")
fun confirm(fragment: Fragment, title: String, message: String, positive: String, negative: String, handler: (Boolean) -> Unit) =
    fragment.confirm(title, message, positive, negative, handler)

fun prompt(fragment: Fragment, title: String, message: String, positive: String, negative: String,
           inputType: Int?, presetText: String?, handler: (String) -> Unit) =
    SystemHelper.prompt(fragment.requireContext(), title, message, positive, negative, inputType, presetText) { handler(it) }

fun Context.showProgressDialog(message: String, cancelable: Boolean): AlertDialog =
    SystemHelper.showProgressDialog(this, message, cancelable)

/**
 * A wheel over values; handler gets the picked index. Cancel calls nothing.
 */
fun Fragment.numberPicker(title: String, positive: String, negative: String, values: Array<String>,
                          wrapSelectorWheel: Boolean, selected: Int, handler: (Int) -> Unit) {
    val picker = NumberPicker(requireContext())
    picker.minValue = 0
    picker.maxValue = values.size - 1
    picker.displayedValues = values
    picker.wrapSelectorWheel = wrapSelectorWheel
    // Set after the range and wrap flag, since NumberPicker clamps or wraps a value against the
    // current range; set earlier, any selected above 0 would land on 0.
    picker.value = selected
    AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setView(picker)
        .setNegativeButton(negative, null)
        .setPositiveButton(positive) { _, _ -> handler(picker.value) }
        .show()
}

@JvmName("numberPickerFragment")
fun numberPicker(fragment: Fragment, title: String, positive: String, negative: String, values: Array<String>,
                 wrapSelectorWheel: Boolean, selected: Int, handler: (Int) -> Unit) =
    fragment.numberPicker(title, positive, negative, values, wrapSelectorWheel, selected, handler)

/**
 * Picks a duration from 0 to max seconds in steps of step seconds (the device keeps some times in
 * minutes or half minutes), each shown as [prefix]h:mm:ss[suffix]; handler gets hours, minutes and
 * seconds.
 */
fun Fragment.elapseTimePicker(title: String, positive: String, negative: String, max: Int, current: Int, step: Int,
                              prefix: String? = null, suffix: String? = null, handler: (Int, Int, Int) -> Unit) {
    // step must be positive or Kotlin's step throws; e.g. max 100 and step 30 give 0, 30, 60, 90,
    // so a max off the grid is never offered.
    val seconds = (0..max step step).toList()
    val labels = seconds.map { (prefix ?: "") + DateUtils.formatElapsedTime(it.toLong()) + (suffix ?: "") }
    // current / step rounds down: current 75 with step 30 starts on index 2, the 60 s entry. The
    // handler splits the picked seconds, e.g. 3750 into 1, 2, 30.
    numberPicker(title, positive, negative, labels.toTypedArray(), false, current / step) { index ->
        handler(seconds[index] / 3600, seconds[index] % 3600 / 60, seconds[index] % 60)
    }
}

@JvmName("elapseTimePickerFragment")
fun elapseTimePicker(fragment: Fragment, title: String, positive: String, negative: String, max: Int, current: Int, step: Int,
                     prefix: String? = null, suffix: String? = null, handler: (Int, Int, Int) -> Unit) =
    fragment.elapseTimePicker(title, positive, negative, max, current, step, prefix, suffix, handler)
