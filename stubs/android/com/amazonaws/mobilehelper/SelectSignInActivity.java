// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.marlinL.MarlinLSignInActivity;

/**
 * Chooser between the sign-in screens: e-mail and password, or swim club.
 */
public class SelectSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sign_in);

        findViewById(R.id.select_button_email).setOnClickListener(view -> {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
        });
        findViewById(R.id.select_button_swimClub).setOnClickListener(view -> {
            startActivity(new Intent(this, MarlinLSignInActivity.class));
            finish();
        });
    }
}
