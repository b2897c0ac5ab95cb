/*
 * Builds and shows a modal AlertDialog that lays out a message above an indeterminate horizontal
 * progress bar, entirely in code. The constructor is private, so show() is the only way to get an
 * instance: it assembles the views, shows the dialog and then shrinks its window to fit its
 * content. The accessors find the text view and progress bar by their ids each time they are
 * called. When a view is not found, the setters do nothing and the getters fall back to fixed
 * defaults.
 */
package com.zenrino.marlin.Object.CustomUI

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenrino.marlin.R

class MarlinProgressDialog private constructor(context: Context) : AlertDialog(context) {

    companion object{
        @JvmStatic
        fun show(context: Context, message: String, cancellable: Boolean): MarlinProgressDialog {
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(30, 30, 30, 30)
            layout.gravity = Gravity.CENTER
            var layoutParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParam.gravity = Gravity.CENTER
            layout.layoutParams = layoutParam

            // The horizontal style draws a bar rather than a spinner, and the id set below is what
            // the accessors use to find it.
            var progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            progressBar.id = R.id.progressBar
            progressBar.isIndeterminate = true
            progressBar.setPadding(0, 0, 30, 0)
            progressBar.layoutParams = layoutParam

            val textViewParam =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            textViewParam.gravity = Gravity.CENTER

            val textView = TextView(context)
            textView.id = R.id.textView
            textView.text = message
            textView.setTextColor(Color.parseColor("#000000"))
            textView.textSize = 20f
            textView.layoutParams = textViewParam

            // The text is added first, so the message sits above the bar.
            layout.addView(textView)
            layout.addView(progressBar)

            val dialog = MarlinProgressDialog(context)
            dialog.setCancelable(cancellable)
            dialog.setView(layout)
            dialog.show()

            // The window is resized only after show(), once it exists with its attributes; copying
            // those attributes first means only the width and height change.
            if (dialog.window != null) {
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(dialog.window?.attributes)
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                dialog.window?.attributes = layoutParams
            }
            return dialog
        }
    }

    fun getText(): String {
        return findViewById<TextView>(R.id.textView)?.text.toString()
    }

    fun setText(value: String){
        findViewById<TextView>(R.id.textView)?.text = value
    }

    fun setText(resid: Int){
        findViewById<TextView>(R.id.textView)?.setText(resid)
    }

    /**
     * If the bar is not found, this reports true, matching how show() creates it.
     */
    fun isIndeterminate(): Boolean{
        return findViewById<ProgressBar>(R.id.progressBar)?.isIndeterminate ?: true
    }

    fun setIndeterminate(value: Boolean){
        findViewById<ProgressBar>(R.id.progressBar)?.isIndeterminate = value
    }

    /**
     * The progress, max and min getters return 0 when the bar is not found.
     */
    fun getProgress(): Int {
        return findViewById<ProgressBar>(R.id.progressBar)?.progress ?: 0
    }

    fun setProgress(value: Int){
        findViewById<ProgressBar>(R.id.progressBar)?.progress = value
    }

    fun getMax(): Int{
        return findViewById<ProgressBar>(R.id.progressBar)?.max ?: 0
    }

    fun setMax(value: Int){
        findViewById<ProgressBar>(R.id.progressBar)?.max = value
    }

    /**
     * ProgressBar.min only exists from API 26 (O), so older devices always read 0 here and setMin
     * ignores its value.
     */
    fun getMin(): Int{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<ProgressBar>(R.id.progressBar)?.min ?: 0
        } else {
            0
        }
    }

    fun setMin(value: Int){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<ProgressBar>(R.id.progressBar)?.min = value
        }
    }

}
