/*
 * Shows the message at once in an alert with a single OK button; its null listener means a tap
 * only dismisses it.
 */
package com.zenrino.marlin.SystemHelper;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zenrino.marlin.R;

/**
 * A message with an OK button.
 */
public class AppDialog {

    public static void CreateDialogBox(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.OK), null);
        builder.create().show();
    }
}
