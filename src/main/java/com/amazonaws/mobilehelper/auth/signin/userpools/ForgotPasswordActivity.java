/*
 * Collects a new password, its confirmation and a verification code for a password reset, and
 * hands them back to the starting activity as a result. The forgotPassword handler checks the two
 * password fields. Only when both checks pass does it return RESULT_OK with the extras "password"
 * and "verification_code" and close. A failed check shows an error dialog and keeps the screen
 * open.
 */
package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.util.ViewHelper;

public class ForgotPasswordActivity extends Activity {

    private final static String LOG_TAG = ForgotPasswordActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        // Status bar colouring uses Window calls available from API level 21 on; older devices
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            // Gets access to the particular window you're working with
            Window window = this.getWindow();

            // update the window flags (clear semi-transparent status bar)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // set the status bar color
            window.setStatusBarColor(getResources().getColor(R.color.statusBar));
        }
    }

    /**
     * Takes a View so it fits Android's onClick handler signature; the view itself is not used.
     */
    public void forgotPassword(final View view) {
        final String password = ViewHelper.getEditTextStringValue(
                this, R.id.forgot_password_password);
        final String verificationCode = ViewHelper.getEditTextStringValue(
                this, R.id.forgot_password_verification_code);
        final String confirmPassword = ViewHelper.getEditTextStringValue(
                this, R.id.forgot_password_confirm_password);

        // Length is checked before the match, so a short password gets the length warning even
        // when both fields agree; a 7-character entry is rejected and an 8-character one passes.
        if (TextUtils.isEmpty(password) || password.length() < 8) {
            // Reject passwords that are too short
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.pw_length_warning));
            return;
        }

        // Check that the contents of the Password and Confirm Password fields match
        if (!password.equals(confirmPassword)) {
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.pw_mismatch_warning));
            return;
        }

        // The code itself is not checked here, so an empty code field is returned as it stands.
        Log.d(LOG_TAG, "verification code entered");

        // These extra keys are the contract with whatever reads this result; renaming them breaks
        // that reader.
        Intent intent = new Intent();
        intent.putExtra("password", password);
        intent.putExtra("verification_code", verificationCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
