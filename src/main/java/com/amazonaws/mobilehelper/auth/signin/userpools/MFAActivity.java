/*
 * Shows a single field for a multi-factor code; verify returns the field's text to the starting
 * activity under "verification_code" with RESULT_OK, then closes the screen.
 */
package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.util.ViewHelper;

public class MFAActivity extends Activity {

    private final static String LOG_TAG = MFAActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfa);
    }

    public void verify(final View view) {
        final String verificationCode = ViewHelper.getEditTextStringValue(
                this, R.id.mfa_code);

        Log.d(LOG_TAG, "verification code entered");

        // No check is made on the code, so an empty field is still returned as a successful
        // result.
        Intent intent = new Intent();
        intent.putExtra("verification_code", verificationCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
