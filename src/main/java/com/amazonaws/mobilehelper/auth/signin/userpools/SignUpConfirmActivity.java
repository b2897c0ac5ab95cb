/*
 * Lets a newly registered user enter the confirmation code for their account and returns it to the
 * starting activity. onCreate reads "username", "email" and an optional "old_email" from the
 * starting intent, prefills the editable username field and focuses the code field. confirmAccount
 * checks that the username and code are not empty, then returns them with the stored email values
 * under RESULT_OK.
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

public class SignUpConfirmActivity extends Activity {

    private final static String LOG_TAG = SignUpConfirmActivity.class.getSimpleName();

    private String email;
    private String old_email;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_confirm);

        if (Build.VERSION.SDK_INT >= 21) {
            // Gets access to the particular window you're working with
            Window window = this.getWindow();

            // update the window flags (clear semi-transparent status bar)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // set the status bar color
            window.setStatusBarColor(getResources().getColor(R.color.statusBar2));
        }

        // null marks that no old email was passed, and confirmAccount then leaves that extra out
        // of the result.
        old_email = getIntent().hasExtra("old_email")
                ? getIntent().getStringExtra("old_email")
                : null;

        // Kept as read so it can be passed back unchanged; it is neither shown nor edited on this
        // screen.
        email = getIntent().getStringExtra("email");
        final String username = getIntent().getStringExtra("username");
        // Prefilled, but confirmAccount reads the field again, so any edit the user makes is what
        // gets returned.
        ViewHelper.setEditTextStringValue(this, R.id.confirm_account_username, username);

        // request focus on code box
        findViewById(R.id.confirm_account_confirmation_code).setFocusableInTouchMode(true);
        // Touch-mode focusability is enabled first so that this focus request also takes effect in
        // touch mode.
        findViewById(R.id.confirm_account_confirmation_code).requestFocus();
    }

    public void confirmAccount(final View view) {
        final String username = ViewHelper.getEditTextStringValue(
                this, R.id.confirm_account_username);
        final String verificationCode = ViewHelper.getEditTextStringValue(
                this, R.id.confirm_account_confirmation_code);

        // Each check returns early after its dialog, so an empty username is reported before the
        // code is looked at.
        if (TextUtils.isEmpty(username)) {
            ViewHelper.showDialog(this, getString(R.string.username_missing),
                    getString(R.string.username_missing_message));
            return;
        }

        if (TextUtils.isEmpty(verificationCode)) {
            ViewHelper.showDialog(this, getString(R.string.code_missing),
                    getString(R.string.code_missing_message));
            return;
        }

        Log.d(LOG_TAG, "username = " + username);
        Log.d(LOG_TAG, "verification code entered");

        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("email", email);
        if (old_email != null) {
            intent.putExtra("old_email", old_email);
        }
        intent.putExtra("verification_code", verificationCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
