/*
 * Gathers sign-up details, validates them in a fixed order and returns them to the starting
 * activity once the user confirms their email address in a dialog. signUp stops at the first
 * failing check and shows an error dialog. For users under 16 by year of birth, a dialog first
 * asks whether to open ParentalConsentActivity, and that screen's result arrives in
 * onActivityResult. The confirmEmailAlert builder and the kidParentalConsent flag link signUp to
 * onActivityResult, so signUp must have run before a consent result is handled.
 */
package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.util.ViewHelper;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends AppCompatActivity {

    private final static String LOG_TAG = SignUpActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult uses to recognise the ParentalConsentActivity result.
     */
    public static final int REQ_GDPR = 0;

    public static final String YOB = "year_of_birth";
    /**
     * Extra key for a boolean that is true only when the user is under 16 and parental consent was
     * given in this activity.
     */
    public static final String SET_GDPR_INVALID = "parental_consent_key";
    private AlertDialog.Builder confirmEmailAlert;
    private static boolean doubleSignUpPress = false;

    /**
     * Lets the anonymous dialog listener pass this activity as the Intent's Context, since this
     * inside the listener refers to the listener.
     */
    private SignUpActivity self = this;

    /**
     * Set once a consent result other than RESULT_CANCELED arrives. It stays true for the life of
     * this instance, so later presses of sign up skip the consent question.
     */
    private boolean kidParentalConsent = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up2);

        if (Build.VERSION.SDK_INT >= 21) {
            // Gets access to the particular window you're working with
            Window window = this.getWindow();

            // update the window flags (clear semi-transparent status bar)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // set the status bar color
            window.setStatusBarColor(getResources().getColor(R.color.statusBar2));
        }
    }

    public void signUp(final View view) {

        final String username = ViewHelper.getEditTextStringValue(this, R.id.signup_username);
        final String nickname = ViewHelper.getEditTextStringValue(this, R.id.signup_nickname);
        final String password = ViewHelper.getEditTextStringValue(this, R.id.signup_password);
        final String confirmPw = ViewHelper.getEditTextStringValue(this, R.id.confirm_password);
        final String email = ViewHelper.getEditTextStringValue(this, R.id.signup_email);
        final String yobStr = ViewHelper.getEditTextStringValue(this, R.id.signup_yob);

        Log.d(LOG_TAG, "username = " + username);
        Log.d(LOG_TAG, "email = " + email);

        // validate username
        Pattern pattern = Pattern.compile("[\\p{L}\\p{M}\\p{S}\\p{N}\\p{P}]+");
        // Accepts one or more letters, marks, symbols, digits or punctuation. Any whitespace or
        // control character fails the whole match, and an empty name fails because the plus needs
        // at least one character.
        Matcher matcher = pattern.matcher(username);

        if(!matcher.matches()) {
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.username_invalid));
            return;
        }

        // validate password
        if(TextUtils.isEmpty(password) || password.length() < 8) {
            // Reject passwords that are too short
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.pw_length_warning));
            return;
        }

        // Check that the contents of the Password and Confirm Password fields match
        if(!password.equals(confirmPw)) {
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.pw_mismatch_warning));
            return;
        }

        // validate nickname
        if(TextUtils.isEmpty(nickname)) {
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.nickname_missing));
            return;
        }
        // validate email
        if(TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.email_invalid));
            return;
        }

        // validate yob
        if (TextUtils.isEmpty(yobStr) || !yobStr.matches("[0-9]+")) {
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.yob_invalid));
            return;
        }

        // The string is known to be all digits here, but a number too large for int, such as
        // eleven nines, still throws. That is only logged, and the same parse in the next block
        // then shows the error dialog. The range check rejects years after the current one and
        // years before 1900.
        try {
            int yob = Integer.parseInt(yobStr);
            Calendar c = Calendar.getInstance();
            if (yob > c.get(Calendar.YEAR) || yob < 1900) {
                ViewHelper.showDialog(this,
                        getString(R.string.Error),
                        getString(R.string.yob_invalid));
                return;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        try {
            final int yob = Integer.parseInt(yobStr);

            // Kept in a field so onActivityResult can show the same confirmation after the consent
            // screen returns.
            confirmEmailAlert = new AlertDialog.Builder(this);
            confirmEmailAlert.setMessage(getString(R.string.email_confirm_message_s, email))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // all valid, fire callbacks
                            Intent intent = new Intent();
                            intent.putExtra("username", username);
                            intent.putExtra("given_name", nickname);
                            intent.putExtra("password", password);
                            intent.putExtra("email", email);
                            intent.putExtra(YOB, yob);
                            Calendar c = Calendar.getInstance();
                            // Evaluated when Yes is pressed, so it sees kidParentalConsent as it
                            // stands by then. Taking the current year as Y, a birth year of Y-15
                            // counts as under 16 and Y-16 does not.
                            intent.putExtra(SET_GDPR_INVALID, (yob > (c.get(Calendar.YEAR) - 16)) && kidParentalConsent);
                            setResult(Activity.RESULT_OK, intent);
                            finish();

                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Same under-16 test as the result extra. If consent has not yet been given, a yes/no
            // question comes first: No goes straight to the email confirmation and Yes opens
            // ParentalConsentActivity.
            Calendar c = Calendar.getInstance();
            if (yob > (c.get(Calendar.YEAR) - 16) && !kidParentalConsent) {

                AlertDialog.Builder consentDialog = new AlertDialog.Builder(this);
                consentDialog.setTitle(R.string.parent_consent_agreement_title)
                        .setMessage(R.string.ask_is_eu)
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                confirmEmailAlert.create().show();
                            }
                        })
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(self, ParentalConsentActivity.class);
                                // The email confirmation is not shown until onActivityResult
                                // handles this request.
                                startActivityForResult(intent, REQ_GDPR);
                            }
                        });

                consentDialog.create().show();
            } else {
                confirmEmailAlert.create().show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            ViewHelper.showDialog(this,
                    getString(R.string.Error),
                    getString(R.string.yob_invalid));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ParentalConsentActivity returns 1 for agree and 0 for disagree. Since 0 equals
        // RESULT_CANCELED, as does leaving with back, only agreeing sets the flag and shows the
        // email confirmation.
        if (requestCode == REQ_GDPR && resultCode != Activity.RESULT_CANCELED) {
            // forward signup call
            kidParentalConsent = true;
            confirmEmailAlert.create().show();
        }
    }
}
