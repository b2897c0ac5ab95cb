// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.util.ViewHelper;

/**
 * Moves an account that predates the user pool into it: the user picks a user name and confirms
 * (or changes) the e-mail; the result is a sign-up with the old password, the old e-mail under
 * old_email.
 */
public class VerifyEmailActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        ViewHelper.setEditTextStringValue(this, R.id.verify_email_email, getIntent().getStringExtra("email"));
    }

    public void verifyEmail(final View view) {
        final String username = ViewHelper.getEditTextStringValue(this, R.id.verify_email_username);
        final String email = ViewHelper.getEditTextStringValue(this, R.id.verify_email_email);

        if (TextUtils.isEmpty(username)) {
            ViewHelper.showDialog(this, getString(R.string.username_missing), getString(R.string.username_missing_message));
            return;
        }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ViewHelper.showDialog(this, getString(R.string.Error), getString(R.string.email_invalid));
            return;
        }

        final Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("given_name", getIntent().getStringExtra("givenName"));
        intent.putExtra("password", getIntent().getStringExtra("password"));
        intent.putExtra("email", email);
        intent.putExtra("old_email", getIntent().getStringExtra("email"));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
