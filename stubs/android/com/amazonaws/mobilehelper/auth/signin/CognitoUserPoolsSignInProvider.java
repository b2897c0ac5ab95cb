// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoServiceConstants;
import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.auth.IdentityProviderType;
import com.amazonaws.mobilehelper.auth.signin.userpools.ForgotPasswordActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.MFAActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.auth.user.AbstractIdentityProfile;
import com.amazonaws.mobilehelper.auth.user.IdentityProfile;
import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.amazonaws.regions.Region;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;

/**
 * Sign-in with user name (or e-mail) and password against the Cognito user pool, plus its sign-up,
 * confirmation-code, forgot-password and MFA screens, whose results come back through
 * handleActivityResult.
 */
public class CognitoUserPoolsSignInProvider implements SignInProvider {

    private static final String LOG_TAG = CognitoUserPoolsSignInProvider.class.getSimpleName();

    private static final int SIGN_UP_REQUEST_CODE = 0x2f01;
    private static final int VERIFICATION_REQUEST_CODE = 0x2f02;
    private static final int FORGOT_PASSWORD_REQUEST_CODE = 0x2f03;
    private static final int MFA_REQUEST_CODE = 0x2f04;

    private CognitoUserPool userPool;
    private String cognitoLoginKey;
    private Activity activity;
    private SignInProviderResultHandler resultsHandler;
    private DefaultSignInResultHandler signInResultHandler;
    private String username = "";
    private String password = "";
    private volatile CognitoUserSession userSession;
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private MultiFactorAuthenticationContinuation mfaContinuation;

    public static int getSignUpRequestCode() {
        return SIGN_UP_REQUEST_CODE;
    }

    public static int getVerificationRequestCode() {
        return VERIFICATION_REQUEST_CODE;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void initialize(final Context context, final AWSMobileHelperConfiguration configuration) {
        final AmazonCognitoIdentityProviderClient client =
                new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        client.setRegion(Region.getRegion(configuration.getCognitoRegion()));
        // The user pool is reached at the configured endpoint.
        client.setEndpoint(context.getString(R.string.cognito_user_pool_endpoint));
        userPool = new CognitoUserPool(context, configuration.getCognitoUserPoolId(),
                configuration.getCognitoUserPoolClientId(), configuration.getCognitoUserPoolClientSecret(), client);
        cognitoLoginKey = "cognito-idp." + configuration.getCognitoRegion().getName() + ".amazonaws.com/"
                + configuration.getCognitoUserPoolId();
    }

    @Override
    public IdentityProviderType getProviderType() {
        return IdentityProviderType.COGNITO_USER_POOL;
    }

    @Override
    public String getDisplayName() {
        return "Cognito User Pool";
    }

    @Override
    public String getCognitoLoginKey() {
        return cognitoLoginKey;
    }

    /** Reads the cached session of the last user (renewing it with the refresh token if needed). */
    @Override
    public boolean refreshUserSignInState() {
        userSession = null;
        userPool.getCurrentUser().getSession(new AuthenticationHandler() {
            @Override
            public void onSuccess(final CognitoUserSession session, final CognitoDevice device) {
                userSession = session;
            }

            @Override
            public void getAuthenticationDetails(final AuthenticationContinuation continuation, final String userId) {
                Log.d(LOG_TAG, "No cached sign-in for " + userId);
            }

            @Override
            public void getMFACode(final MultiFactorAuthenticationContinuation continuation) {
            }

            @Override
            public void authenticationChallenge(final ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(final Exception exception) {
                Log.e(LOG_TAG, "Cannot refresh the user pool session.", exception);
            }
        });
        return userSession != null;
    }

    @Override
    public String getToken() {
        final CognitoUserSession session = userSession;
        return session == null ? "" : session.getIdToken().getJWTToken();
    }

    @Override
    public String refreshToken() {
        final CognitoUserSession session = userSession;
        if (session == null || !session.isValidForThreshold()) {
            refreshUserSignInState();
        }
        return getToken();
    }

    @Override
    public void signOut() {
        userPool.getCurrentUser().signOut();
        userSession = null;
    }

    @Override
    public Class<? extends IdentityProfile> getIdentityProfileClass() {
        return UserPoolIdentityProfile.class;
    }

    @Override
    public boolean isRequestCodeOurs(final int requestCode) {
        return requestCode == SIGN_UP_REQUEST_CODE || requestCode == VERIFICATION_REQUEST_CODE
                || requestCode == FORGOT_PASSWORD_REQUEST_CODE || requestCode == MFA_REQUEST_CODE;
    }

    /**
     * Sets up the sign-in button with the user name and password fields of the sign-in screen, and
     * its "create account" and "forgot password" links.
     */
    @Override
    public View.OnClickListener initializeSignInButton(final Activity signInActivity, final View buttonView,
                                                       final SignInProviderResultHandler resultsHandler) {
        this.activity = signInActivity;
        this.resultsHandler = resultsHandler;
        this.signInResultHandler = SignInManager.getInstance().getResultHandler();

        signInActivity.findViewById(R.id.userpool_text_signUp).setOnClickListener(view ->
                signInActivity.startActivityForResult(new Intent(signInActivity, SignUpActivity.class), SIGN_UP_REQUEST_CODE));
        signInActivity.findViewById(R.id.userpool_text_forgotPassword).setOnClickListener(view ->
                forgotPassword(ViewHelper.getEditTextStringValue(signInActivity, R.id.userpool_editText_username)));

        final View.OnClickListener listener = view -> {
            username = ViewHelper.getEditTextStringValue(signInActivity, R.id.userpool_editText_username);
            password = ViewHelper.getEditTextStringValue(signInActivity, R.id.userpool_editText_password);
            userPool.getUser(username).getSessionInBackground(authenticationHandler);
        };
        buttonView.setOnClickListener(listener);
        return listener;
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == MFA_REQUEST_CODE) {
                resultsHandler.onCancel(this);
            }
            return;
        }
        if (requestCode == SIGN_UP_REQUEST_CODE) {
            signUp(data);
        } else if (requestCode == VERIFICATION_REQUEST_CODE) {
            confirmSignUp(data);
        } else if (requestCode == FORGOT_PASSWORD_REQUEST_CODE) {
            forgotPasswordContinuation.setPassword(data.getStringExtra("password"));
            forgotPasswordContinuation.setVerificationCode(data.getStringExtra("verification_code"));
            forgotPasswordContinuation.continueTask();
        } else if (requestCode == MFA_REQUEST_CODE) {
            mfaContinuation.setMfaCode(data.getStringExtra("verification_code"));
            mfaContinuation.continueTask();
        }
    }

    /** Starts the password reset of the given user; the code and new password come from ForgotPasswordActivity. */
    void forgotPassword(final String forgotUsername) {
        if (TextUtils.isEmpty(forgotUsername)) {
            ViewHelper.showDialog(activity, activity.getString(R.string.auth_forgot_password_title), activity.getString(R.string.auth_forgot_password_username_needed));
            return;
        }
        userPool.getUser(forgotUsername).forgotPasswordInBackground(new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                ViewHelper.showDialog(activity, activity.getString(R.string.auth_forgot_password_title), activity.getString(R.string.auth_password_changed));
            }

            @Override
            public void getResetCode(final ForgotPasswordContinuation continuation) {
                forgotPasswordContinuation = continuation;
                activity.startActivityForResult(new Intent(activity, ForgotPasswordActivity.class),
                        FORGOT_PASSWORD_REQUEST_CODE);
            }

            @Override
            public void onFailure(final Exception exception) {
                signInResultHandler.onForgotPasswordFail(activity, exception, forgotUsername);
            }
        });
    }

    private void signUp(final Intent data) {
        final String signUpUsername = data.getStringExtra("username");
        final String nickname = data.getStringExtra("given_name");
        final String email = data.getStringExtra("email");
        final String oldEmail = data.getStringExtra("old_email");
        final Integer yob = data.hasExtra(SignUpActivity.YOB) ? data.getIntExtra(SignUpActivity.YOB, 0) : null;
        // The form says "GDPR invalid" for an under-16 user whose parental consent came back.
        final Boolean gdprValid = data.hasExtra(SignUpActivity.SET_GDPR_INVALID)
                ? !data.getBooleanExtra(SignUpActivity.SET_GDPR_INVALID, false) : null;

        final CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        attributes.addAttribute("given_name", nickname);
        userPool.signUpInBackground(signUpUsername, data.getStringExtra("password"), attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(final CognitoUser user, final SignUpResult signUpResult) {
                signInResultHandler.onSignUpResult(activity, email, signUpUsername, nickname, oldEmail, yob, gdprValid);
                if (Boolean.TRUE.equals(signUpResult.getUserConfirmed())) {
                    ViewHelper.showDialog(activity, activity.getString(R.string.auth_sign_up_confirmed_title), activity.getString(R.string.auth_sign_up_confirmed_message));
                    return;
                }
                final Intent intent = new Intent(activity, SignUpConfirmActivity.class)
                        .putExtra("username", signUpUsername)
                        .putExtra("email", email);
                if (oldEmail != null) {
                    intent.putExtra("old_email", oldEmail);
                }
                activity.startActivityForResult(intent, VERIFICATION_REQUEST_CODE);
            }

            @Override
            public void onFailure(final Exception exception) {
                resultsHandler.onError(CognitoUserPoolsSignInProvider.this, exception);
            }
        });
    }

    private void confirmSignUp(final Intent data) {
        final String confirmUsername = data.getStringExtra("username");
        final String email = data.getStringExtra("email");
        final String oldEmail = data.getStringExtra("old_email");
        userPool.getUser(confirmUsername).confirmSignUpInBackground(data.getStringExtra("verification_code"), true,
                new GenericHandler() {
                    @Override
                    public void onSuccess() {
                        signInResultHandler.onConfirmationSuccess(activity, confirmUsername, oldEmail, email);
                        ViewHelper.showDialog(activity, activity.getString(R.string.auth_sign_up_confirmed_title), activity.getString(R.string.auth_sign_up_confirmed_message));
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                        resultsHandler.onError(CognitoUserPoolsSignInProvider.this, exception);
                    }
                });
    }

    private final AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(final CognitoUserSession session, final CognitoDevice device) {
            userSession = session;
            resultsHandler.onSuccess(CognitoUserPoolsSignInProvider.this);
        }

        @Override
        public void getAuthenticationDetails(final AuthenticationContinuation continuation, final String userId) {
            final AuthenticationDetails details = new AuthenticationDetails(username, password, null);
            // Plain password sign-in (InitiateAuth USER_PASSWORD_AUTH), not SRP.
            details.setAuthenticationType(CognitoServiceConstants.CHLG_TYPE_USER_PASSWORD);
            continuation.setAuthenticationDetails(details);
            continuation.continueTask();
        }

        @Override
        public void getMFACode(final MultiFactorAuthenticationContinuation continuation) {
            mfaContinuation = continuation;
            activity.startActivityForResult(new Intent(activity, MFAActivity.class), MFA_REQUEST_CODE);
        }

        @Override
        public void authenticationChallenge(final ChallengeContinuation continuation) {
            resultsHandler.onError(CognitoUserPoolsSignInProvider.this,
                    new UnsupportedOperationException("Sign-in challenge " + continuation.getChallengeName()));
        }

        @Override
        public void onFailure(final Exception exception) {
            resultsHandler.onError(CognitoUserPoolsSignInProvider.this, exception);
        }
    };

    /** Profile of a user pool sign-in: the user name signed in with. */
    public static class UserPoolIdentityProfile extends AbstractIdentityProfile {
        private String userName;

        @Override
        public IdentityProfile loadProfileInfo(final IdentityProvider provider) {
            userName = ((CognitoUserPoolsSignInProvider) provider).getUsername();
            return this;
        }
    }
}
