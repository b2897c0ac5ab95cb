// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.auth.IdentityProviderType;
import com.amazonaws.mobilehelper.marlinL.MarlinLSignInActivity;

/**
 * The sign-in screen: e-mail (or user name) and password for the user pool, with its sign-up and
 * forgot-password links, and the way to the swim-club sign-in. Outcomes go to the app's
 * DefaultSignInResultHandler with this screen as the calling activity.
 */
public class SignInActivity extends AppCompatActivity {

    private SignInManager signInManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        signInManager = SignInManager.getInstance();
        signInManager.setProviderResultsHandler(this, new SignInProviderResultHandlerImpl());

        final View signInButton = findViewById(R.id.userpool_button_signIn);
        final View.OnClickListener onSignInClick =
                signInManager.initializeSignInButton(IdentityProviderType.COGNITO_USER_POOL, signInButton);
        signInButton.setOnClickListener(view -> {
            onSignInClick.onClick(view);
            showProgress(true);
        });

        findViewById(R.id.userpool_button_swimClub).setOnClickListener(view -> {
            startActivity(new Intent(this, MarlinLSignInActivity.class));
            finish();
        });
    }

    /**
     * The form shows again whenever a started screen comes back. A new account's sign-up form goes
     * to the app's check first (which passes it on to the provider); a legacy account's verified
     * e-mail (it carries old_email) goes straight on.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showProgress(false);
        if (requestCode == CognitoUserPoolsSignInProvider.getSignUpRequestCode() && resultCode == Activity.RESULT_OK
                && !data.hasExtra("old_email")) {
            showProgress(true);
            signInManager.getResultHandler().onSignUpRequest(this, requestCode, resultCode, data, signInManager);
        } else {
            signInManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (signInManager.getResultHandler().onCancel(this)) {
            super.onBackPressed();
        }
    }

    /**
     * @param show true to show the spinner and hide the form, false for the other way round
     */
    public void showProgress(final boolean show) {
        findViewById(R.id.signIn_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.signIn_form).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /** Starts the password reset again for the user pool user name found for the typed e-mail. */
    public void retryForgetPasswordWithCognitoID(final String cognitoID) {
        ((CognitoUserPoolsSignInProvider) signInManager.getProvider(IdentityProviderType.COGNITO_USER_POOL))
                .forgotPassword(cognitoID);
    }

    private class SignInProviderResultHandlerImpl implements SignInProviderResultHandler {

        @Override
        public void onSuccess(final IdentityProvider provider) {
            signInManager.getIdentityManager().loadUserIdentityProfile(provider,
                    () -> signInManager.getResultHandler().onSuccess(SignInActivity.this, provider));
        }

        @Override
        public void onCancel(final IdentityProvider provider) {
            showProgress(false);
            signInManager.getResultHandler().onIntermediateProviderCancel(SignInActivity.this, provider);
        }

        @Override
        public void onError(final IdentityProvider provider, final Exception ex) {
            signInManager.getResultHandler().onIntermediateProviderError(SignInActivity.this, provider, ex);
        }
    }
}
