/*
 * Drives the mobile helper's sign-in, sign-up and confirmation activities under Robolectric
 * against a local user pool service. Each step's result intent is handed back to SignInActivity,
 * as the platform would do. The Recorder result handler stores every outcome in the events map,
 * and await polls that map while it runs the main looper. The order is fixed: @Before takes a
 * fresh, signed-out client, opens the sign-in screen from a host activity, then signs up and
 * confirms a new user with the code read from the service's JSON db. Each test then signs in and
 * checks either the session and the stored attributes or the refusal.
 */
package com.zenrino.platysensaws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.auth.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.SignInManager;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.amazonaws.regions.Region;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user pool sign-up, confirmation and sign-in screens against cognito-local and the identity stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserPoolSignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is a concurrent map because SDK callbacks can write from background threads while await
     * reads it on the test thread.
     */
    private final Map<String, Object> events = new ConcurrentHashMap<>();
    /**
     * The nanoTime suffix gives every test a user name the user pool has not seen, since its db is
     * on disk.
     */
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";
    private IdentityManager identityManager;
    private SignInActivity signIn;

    /**
     * CloudStorageTest uses this helper too. It waits up to 20 seconds and runs queued main-looper
     * tasks every 10 ms so that callbacks posted there can set the condition.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks queued just before the loop stopped. The assertion then
        // fails with "timed out" if the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void openSignInScreen() throws Exception {
        // Starting from a new, signed-out client means a session or identity id left by an earlier
        // test cannot let the sign-in pass.
        identityManager = CloudStorageTest.freshMobileClient(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        identityManager.signInOrSignUp(host, new Recorder());
        // signInOrSignUp only starts SignInActivity from the host, so the test builds that
        // activity itself from the started intent.
        signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        signUpAndConfirm();
    }

    /** The sign-up form and the confirmation screen, answered with the code the user pool wrote to its db. */
    private void signUpAndConfirm() throws Exception {
        // The sign-up link makes SignInActivity start the form for a result. The form is then
        // built from that request intent.
        signIn.findViewById(R.id.userpool_text_signUp).performClick();
        Intent formRequest = shadowOf(signIn).getNextStartedActivityForResult().intent;
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, formRequest).setup().get();
        ViewHelper.setEditTextStringValue(form, R.id.signup_username, user);
        ViewHelper.setEditTextStringValue(form, R.id.signup_nickname, "Swimmer");
        ViewHelper.setEditTextStringValue(form, R.id.signup_password, "Secret-pass1");
        ViewHelper.setEditTextStringValue(form, R.id.confirm_password, "Secret-pass1");
        ViewHelper.setEditTextStringValue(form, R.id.signup_email, email);
        ViewHelper.setEditTextStringValue(form, R.id.signup_yob, "1990");
        // Null is passed where a view would come in from a click. The dialog that follows must be
        // accepted before the form sets its result.
        form.signUp(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering the form's result reaches Recorder.onSignUpRequest. That forwards it to the
        // SignInManager, whose provider performs the sign-up and reports back through
        // onSignUpResult.
        shadowOf(signIn).receiveResult(formRequest, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Waiting for "error" as well lets the assertion below show a failure at once, without
        // waiting out the full 20 seconds.
        await(() -> events.containsKey("signUp") || events.containsKey("error"));
        assertEquals(user + " " + email, events.get("signUp"));

        // After a successful sign-up, SignInActivity starts the confirmation screen for a result.
        Intent confirmRequest = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(SignUpConfirmActivity.class.getName(), confirmRequest.getComponent().getClassName());
        String db = System.getenv().getOrDefault("STUBS_RUN_DIR", "/tmp/marlin-stubs") + "/cognito/.cognito/db/us-west-2_marlin.json";
        // The confirmation code is read from the user's entry under "Users" in the service's db
        // file, where no mail would be sent.
        String code = new JSONObject(new String(Files.readAllBytes(Paths.get(db)))).getJSONObject("Users")
                .getJSONObject(user).getString("ConfirmationCode");
        SignUpConfirmActivity confirm = Robolectric.buildActivity(SignUpConfirmActivity.class, confirmRequest).setup().get();
        ViewHelper.setEditTextStringValue(confirm, R.id.confirm_account_confirmation_code, code);
        confirm.confirmAccount(null);
        // Handing back the confirmation result triggers Recorder.onConfirmationSuccess, which
        // records the user name.
        shadowOf(signIn).receiveResult(confirmRequest, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        await(() -> events.containsKey("confirmed") || events.containsKey("error"));
        assertEquals(user, events.get("confirmed"));
    }

    private void signInWith(String password) throws Exception {
        ViewHelper.setEditTextStringValue(signIn, R.id.userpool_editText_username, user);
        ViewHelper.setEditTextStringValue(signIn, R.id.userpool_editText_password, password);
        signIn.findViewById(R.id.userpool_button_signIn).performClick();
        // The test then reads "signedIn" or "error", whichever the sign-in produced.
        await(() -> events.containsKey("signedIn") || events.containsKey("error"));
    }

    @Test
    public void signedUpUserSignsInAndReadsDetails() throws Exception {
        signInWith("Secret-pass1");
        assertTrue(String.valueOf(events), events.get("signedIn") instanceof CognitoUserPoolsSignInProvider);
        assertTrue(identityManager.isUserSignedIn());
        // The identity id carries the region prefix, which shows the user pool login was traded
        // for an identity.
        assertTrue(identityManager.getUnderlyingProvider().getIdentityId().startsWith("us-west-2:"));

        // The signed-in user's attributes, read as SplashActivity.preGoMain does, with the provider's endpoint.
        AmazonCognitoIdentityProviderClient client =
                new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        // The region alone would point at the public service, so the endpoint from the app's
        // resources overrides it.
        client.setRegion(Region.getRegion(AWSConfiguration.AMAZON_COGNITO_REGION));
        client.setEndpoint(app.getString(R.string.cognito_user_pool_endpoint));
        // getCurrentUser works from the user the sign-in left cached in the app's storage, so no
        // credentials are passed here.
        CognitoUserPool pool = new CognitoUserPool(app, AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID,
                AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID, AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET, client);
        pool.getCurrentUser().getDetails(new GetDetailsHandler() {
            public void onSuccess(CognitoUserDetails details) { events.put("details", details.getAttributes().getAttributes()); }
            public void onFailure(Exception e) { events.put("details", e); }
        });
        Map<?, ?> attributes = (Map<?, ?>) events.get("details");
        assertEquals(email, attributes.get("email"));
        // The nickname typed into the sign-up form is stored as the given_name attribute.
        assertEquals("Swimmer", attributes.get("given_name"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signInWith("Wrong-pass1");
        // Refused by the user pool itself (cognito-local answers InvalidPasswordException where Cognito says NotAuthorizedException).
        AmazonServiceException refused = (AmazonServiceException) events.get("error");
        assertEquals("AmazonCognitoIdentityProvider", refused.getServiceName());
        // 400 is the status code for a client error, the class of answer a wrong password gets.
        assertEquals(400, refused.getStatusCode());
        assertFalse(events.containsKey("signedIn"));
        assertFalse(identityManager.isUserSignedIn());
    }

    /** The app's side of the sign-in screens, reduced to recording; a sign-up form goes on to the provider as the app's does. */
    private class Recorder extends DefaultSignInResultHandler {
        /**
         * The provider stored here is what the sign-in test checks against
         * CognitoUserPoolsSignInProvider.
         */
        public void onSuccess(Activity a, IdentityProvider provider) { events.put("signedIn", provider); }
        /**
         * Returning true accepts a cancel without any further handling.
         */
        public boolean onCancel(Activity a) { return true; }
        public void onSignUpRequest(Activity a, int requestCode, int resultCode, Intent data, SignInManager manager) {
            // Without this forwarding the sign-up form's data would never reach the provider, and
            // no sign-up would happen.
            manager.handleActivityResult(requestCode, resultCode, data);
        }
        public void onSignUpResult(Activity a, String email, String username, String nickname, String oldEmail, Integer yob, Boolean gdprValid) {
            events.put("signUp", username + " " + email);
        }
        public void onForgotPasswordFail(Activity a, Exception e, String username) { events.put("error", e); }
        public void onConfirmationSuccess(Activity a, String username, String oldEmail, String email) { events.put("confirmed", username); }
        public void onIntermediateProviderError(Activity a, IdentityProvider provider, Exception ex) { events.put("error", ex); }
    }
}
