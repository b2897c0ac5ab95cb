/*
 * Robolectric tests that work the account flows through the real screens with the AppRun rule:
 * they type into the sign-in, sign-up, code and password forms, hand results between activities,
 * answer dialogs by their message, then check the drawer's nickname or the user's DynamoDB row.
 * Codes the Cognito user pool sent are read back with AppRun.userPoolCode, keyed by the user name.
 * Setup saves rows with the DynamoDBMapper, posts JSON to a relay hook or changes pool settings
 * directly.
 */
package com.zenrino.marlin;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSettings;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.ForgotPasswordActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.MFAActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.ParentalConsentActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.VerifyEmailActivity;
import com.amazonaws.mobilehelper.marlinL.MarlinLSignInActivity;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.platysensaws.AWSConfiguration;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The account jobs from the sign-in screen and the account settings, against the stand-ins: forgot password, the swim-club
 * sign-in, parental consent, a legacy account, a multi-factor code and a password change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AccountTest {

    /**
     * Resets the app before each test (signed out, a new WorkManager, an empty screenshot folder)
     * and destroys its activities and services after.
     */
    @Rule
    public final AppRun run = new AppRun();
    /**
     * System.nanoTime() gives each test its own pool user, e-mail and rows; the e-mail also serves
     * as the row key (UserID).
     */
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";

    /** Sends a JSON body to a test hook of the relay stand-in, at the relay root the app names. */
    static JSONObject relay(String hook, JSONObject body) throws Exception {
        // The address is the app's aws_server string with the hook appended; the reply must be a
        // JSON object or the JSONObject constructor throws.
        return new JSONObject(AppRun.http(RuntimeEnvironment.getApplication().getString(R.string.aws_server) + hook, body.toString()));
    }

    /**
     * Presses Sign in without waiting; callers wait for the outcome with answerDialog, forResult
     * or follow.
     */
    private void typeSignIn(SignInActivity signIn, String name, String password) {
        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_username, name);
        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_password, password);
        signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_button_signIn).performClick();
    }

    private String drawerName(MainActivity main) {
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_name))
                .getText().toString();
    }

    /**
     * Forgot password for a user who left sign-up before the code: Yes has the code sent again, which confirms the account.
     * Then with the e-mail typed (found through the user's row), then with the user name; the last one signs in.
     */
    @Test
    public void forgotPasswordByEmailAndByUserName() {
        // Accepts the form's dialog; registerUntilCode stops once the code screen is requested, so
        // the account stays unconfirmed.
        SignInActivity signIn = run.registerUntilCode(user, "1990", form -> run.clickDialog(BUTTON_POSITIVE));
        run.forResult(signIn, SignUpConfirmActivity.class); // left without typing the code
        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_username, user);
        // Forgot password on an unconfirmed user first asks whether to send the code again.
        signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_text_forgotPassword).performClick();
        run.answerDialog(signIn, R.string.email_not_confirmed_short); // Yes
        // Typing the resent code confirms the account before the resets.
        confirmWithCode(signIn);
        // Each reset sets "Reset-" plus what was typed, so after the loop only "Reset-" + user is
        // valid.
        for (String typed : new String[] {email, user}) {
            ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_username, typed);
            signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_text_forgotPassword).performClick();
            ForgotPasswordActivity reset = run.forResult(signIn, ForgotPasswordActivity.class);
            // The code is looked up under the user name, whichever identifier was typed.
            ViewHelper.setEditTextStringValue(reset, com.amazonaws.mobilehelper.R.id.forgot_password_verification_code,
                    AppRun.userPoolCode(user, "ConfirmationCode"));
            ViewHelper.setEditTextStringValue(reset, com.amazonaws.mobilehelper.R.id.forgot_password_password, "Reset-" + typed);
            ViewHelper.setEditTextStringValue(reset, com.amazonaws.mobilehelper.R.id.forgot_password_confirm_password, "Reset-" + typed);
            // forgotPassword submits the form; once its result is handed back, signIn shows the
            // password-changed dialog.
            reset.forgotPassword(null);
            run.returnResult(signIn, reset);
            run.answerDialog(signIn, com.amazonaws.mobilehelper.R.string.auth_password_changed);
        }
        // The first reset's password, replaced by the second, must be refused.
        typeSignIn(signIn, user, "Reset-" + email);
        run.answerDialog(signIn, R.string.incorrect_username_pw);
        assertEquals("Swimmer " + user, drawerName(run.signIn(signIn, user, "Reset-" + user)));
    }

    /** A club member set up at the club's API signs in with the club ID; a wrong password is refused first. */
    @Test
    public void swimClubMemberSignsIn() throws Exception {
        // The member's data row, keyed by e-mail; its user name is what the drawer must show after
        // the club sign-in.
        MarlinUserTable row = new MarlinUserTable();
        row.setUserID(email);
        row.setUserName("Club " + user);
        row.setUserDOB("1990");
        AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(row);
        String club = "club" + System.nanoTime();
        // Registers the member at the hook under a club name unique to this run, with
        // UnderlyingUserID pointing at the row's key.
        relay("__clubusers", new JSONObject().put("club", club).put("username", user).put("password", AppRun.PASSWORD)
                .put("attributes", new JSONObject().put("UnderlyingUserID", email)));

        // start() ends on the sign-in screen; the swim-club button starts the club sign-in
        // activity that follow() builds.
        run.start().findViewById(com.amazonaws.mobilehelper.R.id.userpool_button_swimClub).performClick();
        MarlinLSignInActivity signIn = run.follow(MarlinLSignInActivity.class);
        // Wrong then right password over the same form, so a refusal must leave the form usable.
        for (String password : new String[] {"Wrong-pass1", AppRun.PASSWORD}) {
            ((EditText) signIn.findViewById(com.amazonaws.mobilehelper.R.id.signIn_editText_club)).setText(club);
            ((EditText) signIn.findViewById(com.amazonaws.mobilehelper.R.id.signIn_editText_username)).setText(user);
            ((EditText) signIn.findViewById(com.amazonaws.mobilehelper.R.id.signIn_editText_password)).setText(password);
            signIn.findViewById(com.amazonaws.mobilehelper.R.id.signIn_button_login).performClick();
            if (!password.equals(AppRun.PASSWORD)) run.answerDialog(signIn, R.string.error_incorrect_password);
        }
        // "Club " + user is set only on the row, so this shows the member was mapped to it.
        assertEquals("Club " + user, drawerName(run.follow(MainActivity.class)));
    }

    /** Under 16 in the EU: no sign-up without a parent's agreement, then no sign-in until it is given; outside: signed in. */
    @Test
    public void parentalConsentForAChild() {
        // Born ten years before the current year, so nine or ten years old whatever the date.
        String yob = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 10);
        SignInActivity signIn = run.register(user, yob, form -> {
            // First the parent disagrees, then agrees; the first round answers the signUp made in
            // registerUntilCode, the second a new signUp.
            for (int agree : new int[] {R.id.btnDisagree, R.id.btnAgree}) {
                if (agree == R.id.btnAgree) form.signUp(null);
                run.clickDialog(BUTTON_POSITIVE); // "Do you live in the European Union?" Yes
                // Consent is a separate activity started for a result by the form; its result is
                // handed back by hand.
                ParentalConsentActivity consent = run.forResult(form, ParentalConsentActivity.class);
                consent.findViewById(agree).performClick();
                run.returnResult(form, consent);
                if (agree == R.id.btnDisagree) assertNull("no sign-up without consent", AppRun.dialogMessage());
            }
            run.clickDialog(BUTTON_POSITIVE); // the e-mail is right
        });
        // The account is confirmed, yet sign-in is refused with the consent message while the
        // row's GDPRValid is false.
        typeSignIn(signIn, user, AppRun.PASSWORD);
        run.answerDialog(signIn, R.string.gdpr_invlid_message);
        assertFalse(AWSMobileClient.defaultMobileClient().getIdentityManager().isUserSignedIn());

        // A second child of the same age who answers No to the EU question signs in without a
        // consent step.
        String other = "outside" + System.nanoTime();
        run.signIn(run.register(other, yob, form -> {
            run.clickDialog(BUTTON_NEGATIVE); // not in the EU
            run.clickDialog(BUTTON_POSITIVE);
        }), other, AppRun.PASSWORD);

        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // The first child's row records the missing consent as GDPRValid false; setting it true
        // lets the next sign-in through.
        MarlinUserTable child = mapper.load(MarlinUserTable.class, email);
        assertEquals(Boolean.FALSE, child.getGDPRValid());
        child.setGDPRValid(true); // the parent agreed
        mapper.save(child);
        // startSignedOut first signs the second child out, so this sign-in is the first child's.
        assertEquals("Swimmer " + user, drawerName(run.signIn(run.startSignedOut(), user, AppRun.PASSWORD)));
    }

    /** A row from before the user pool (e-mail and password) signs in: a user name and a new e-mail, confirmed, keep its data. */
    @Test
    public void legacyAccountMovesIntoTheUserPool() {
        // An old e-mail different from the new one, so the row has to move to a new key.
        String oldEmail = "legacy" + System.nanoTime() + "@example.com";
        DynamoDBMapper mapper = legacyRow(oldEmail);
        SignInActivity signIn = run.start();
        typeSignIn(signIn, oldEmail, "Legacy-pass1");
        // Legacy credentials open the verify-email screen, pre-filled with the typed e-mail, where
        // a pool user name is picked and the e-mail may change.
        VerifyEmailActivity verify = run.forResult(signIn, VerifyEmailActivity.class);
        assertEquals(oldEmail, ViewHelper.getEditTextStringValue(verify, com.amazonaws.mobilehelper.R.id.verify_email_email));
        ViewHelper.setEditTextStringValue(verify, com.amazonaws.mobilehelper.R.id.verify_email_username, user);
        ViewHelper.setEditTextStringValue(verify, com.amazonaws.mobilehelper.R.id.verify_email_email, email);
        verify.verifyEmail(null);
        run.returnResult(signIn, verify);
        SignUpConfirmActivity confirm = run.forResult(signIn, SignUpConfirmActivity.class);
        ViewHelper.setEditTextStringValue(confirm, com.amazonaws.mobilehelper.R.id.confirm_account_confirmation_code,
                AppRun.userPoolCode(user, "ConfirmationCode"));
        confirm.confirmAccount(null);
        run.returnResult(signIn, confirm);
        // The move completes asynchronously; steps for up to 30 seconds until the old key holds no
        // row.
        run.idleUntil(() -> mapper.load(MarlinUserTable.class, oldEmail) == null, 30); // moved by the relay's changeemail

        // Under the new e-mail the row carries the chosen user name as CognitoID and keeps old
        // data such as the gender.
        MarlinUserTable moved = mapper.load(MarlinUserTable.class, email);
        assertEquals(user, moved.getCognitoID());
        assertEquals("female", moved.getUserGender());
        // Clicks the positive button of the dialog on top; the legacy password then signs in the
        // new pool user.
        run.clickDialog(BUTTON_POSITIVE);
        assertEquals("Legacy " + user, drawerName(run.signIn(signIn, user, "Legacy-pass1")));
    }

    /** A move begun with the same e-mail and left before its code: the next sign-in has the code sent again, which ends it. */
    @Test
    public void legacyMoveResumedWithTheResentCode() {
        // The row key is the e-mail that is kept, so only a user name is typed on the verify
        // screen.
        DynamoDBMapper mapper = legacyRow(email);
        SignInActivity signIn = run.start();
        typeSignIn(signIn, email, "Legacy-pass1");
        VerifyEmailActivity verify = run.forResult(signIn, VerifyEmailActivity.class);
        ViewHelper.setEditTextStringValue(verify, com.amazonaws.mobilehelper.R.id.verify_email_username, user);
        verify.verifyEmail(null);
        run.returnResult(signIn, verify);
        // The code screen is opened and abandoned with Back, and its result handed back to signIn.
        SignUpConfirmActivity left = run.forResult(signIn, SignUpConfirmActivity.class);
        left.onBackPressed(); // left without typing the code
        run.returnResult(signIn, left);
        assertEquals("form after Back", View.VISIBLE, signIn.findViewById(com.amazonaws.mobilehelper.R.id.signIn_form).getVisibility());
        // Waits up to 30 seconds for the row to carry the chosen user name as CognitoID before
        // signing in again.
        run.idleUntil(() -> user.equals(mapper.load(MarlinUserTable.class, email).getCognitoID()), 30);

        // The same credentials now lead to the code screen with a resent code, which
        // confirmWithCode fills in.
        typeSignIn(signIn, email, "Legacy-pass1");
        confirmWithCode(signIn);
        assertEquals("form after OK", View.VISIBLE, signIn.findViewById(com.amazonaws.mobilehelper.R.id.signIn_form).getVisibility());
        assertEquals("Legacy " + user, drawerName(run.signIn(signIn, user, "Legacy-pass1")));
    }

    /** The code screen started, with the code the pool sent typed, and "Your account is ready" answered. */
    private void confirmWithCode(SignInActivity signIn) {
        // Types the ConfirmationCode the pool holds for the field user, so it fits only flows for
        // that user.
        SignUpConfirmActivity confirm = run.forResult(signIn, SignUpConfirmActivity.class);
        ViewHelper.setEditTextStringValue(confirm, com.amazonaws.mobilehelper.R.id.confirm_account_confirmation_code,
                AppRun.userPoolCode(user, "ConfirmationCode"));
        confirm.confirmAccount(null);
        run.returnResult(signIn, confirm);
        run.answerDialog(signIn, R.string.auth_sign_up_confirmed_message);
    }

    /** A row from before the user pool, keyed by the e-mail, with a password and the user's data. */
    private DynamoDBMapper legacyRow(String email) {
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        MarlinUserTable legacy = new MarlinUserTable();
        legacy.setUserID(email);
        legacy.setUserPassword("Legacy-pass1");
        legacy.setUserName("Legacy " + user);
        legacy.setUserDOB("1985");
        legacy.setUserGender("female");
        mapper.save(legacy);
        return mapper;
    }

    /** A user with SMS multi-factor sign-in types the code the pool sent. */
    @Test
    public void multiFactorCodeSignsIn() {
        // signUp leaves the app signed in as user, so getCurrentUser below returns that user.
        run.signUp(user);
        CognitoUser me = new CognitoUserPool(run.app, AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID,
                AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID, AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET,
                AWSMobileClient.getUserPoolClient(run.app)).getCurrentUser();
        CognitoUserAttributes phone = new CognitoUserAttributes();
        // SMS as the multi-factor method needs a phone number on the user first.
        phone.addAttribute("phone_number", "+15550100");
        // A one-slot array lets the anonymous handlers record a failure for the assert after both
        // calls.
        Exception[] failed = new Exception[1];
        me.updateAttributes(phone, new UpdateAttributesHandler() {
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> details) { }
            public void onFailure(Exception e) { failed[0] = e; }
        });
        CognitoUserSettings sms = new CognitoUserSettings();
        sms.setSettings("phone_number", "SMS");
        me.setUserSettings(sms, new GenericHandler() {
            public void onSuccess() { }
            public void onFailure(Exception e) { failed[0] = e; }
        });
        assertNull(failed[0]);

        // Restarted signed out, sign-in now asks for the SMS code before MainActivity.
        SignInActivity signIn = run.startSignedOut();
        typeSignIn(signIn, user, AppRun.PASSWORD);
        MFAActivity mfa = run.forResult(signIn, MFAActivity.class);
        ViewHelper.setEditTextStringValue(mfa, com.amazonaws.mobilehelper.R.id.mfa_code, AppRun.userPoolCode(user, "MFACode"));
        mfa.verify(null);
        run.returnResult(signIn, mfa);
        assertEquals("Swimmer " + user, drawerName(run.follow(MainActivity.class)));
    }

    /** Account settings: the password is changed, and the next sign-in takes the new one. */
    @Test
    public void passwordChangeThenSignIn() {
        MainActivity main = run.signUp(user);
        // The first row of the settings screen opens the account list, whose first item is the
        // password form.
        ViewGroup rows = run.open(main, R.id.my_setting).getView().findViewById(R.id.options);
        rows.getChildAt(0).performClick();
        ListView account = run.shotContent(main).getView().findViewById(R.id.profile_list);
        shadowOf(account).performItemClick(0);
        android.view.View form = run.shotContent(main).getView();
        ((EditText) form.findViewById(R.id.old_password)).setText(AppRun.PASSWORD);
        ((EditText) form.findViewById(R.id.new_password)).setText("Changed-pass1");
        ((EditText) form.findViewById(R.id.confirm_password)).setText("Changed-pass1");
        form.findViewById(R.id.change_password_button).performClick();
        run.answerDialog(main, R.string.password_changed);

        // The old PASSWORD must now be refused and the new one reach MainActivity with its content
        // frame shown.
        SignInActivity signIn = run.startSignedOut();
        typeSignIn(signIn, user, AppRun.PASSWORD);
        run.answerDialog(signIn, R.string.incorrect_username_pw);
        assertTrue(run.signIn(signIn, user, "Changed-pass1").findViewById(R.id.content_frame).isShown());
    }
}
