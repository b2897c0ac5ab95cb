// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Reads and fills the helper screens' text fields and shows their message dialogs.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    public static String getEditTextStringValue(final Activity activity, final int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    public static void setEditTextStringValue(final Activity activity, final int id, final String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    public static void showDialog(final Activity activity, final String title, final String body) {
        showDialog(activity, title, body, null);
    }

    public static void showDialog(final Activity activity, final String title, final String body,
                                  final DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    public static void showDialog(final Activity activity, final String title, final String body,
                                  final String positiveButton, final DialogInterface.OnClickListener positiveListener,
                                  final String negativeButton, final DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(positiveButton, positiveListener)
                .setNegativeButton(negativeButton, negativeListener)
                .show();
    }
}
