/*
 * Runs the login screen: it fades in the logos, then either opens MainActivity at once when
 * UserSetting reports a stored login, or reveals the email and password form. A submitted form is
 * checked locally and then handed to AWS_login, whose outcome arrives as broadcasts on two actions
 * handled by myReceiver and myErrorReceiver. On success the user's profile fields and service
 * tokens are copied into UserSetting before MainActivity starts. A storage-permission check
 * started in onCreate may show a dialog. The flags isDialogShown and isLoginSuccess, shared with
 * the permission callbacks, decide whether the stored-login path navigates at once or waits until
 * the dialog is closed.
 */
package com.zenrino.marlin.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zenrino.marlin.LocalDatabaseHelper.AccountDatabaseHelper;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWS_login;

import org.json.JSONObject;

/**
 * The receivers registered in onCreate must stay registered until onDestroy, because login results
 * from AWS_login come back only as broadcasts.
 */
public class LoginActivity extends Activity{
    private UserSetting mUserSetting;
    private AccountDatabaseHelper myDB;
    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window closes the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Keys read from the TrainingPeaks token, which is parsed as JSON on login success; each flag
     * defaults to false when its key is absent.
     */
    private final String SYNC_WORKOUTS = "sync_workouts";
    private final String SYNC_PROGRAMS = "sync_programs";

    private AWS_login aws_login;
    private String email;
    private String password;
    /**
     * True while a storage-permission dialog is showing; while it is true, the stored-login branch
     * in onResume does not navigate and leaves that to the dialog and permission callbacks.
     */
    private boolean isDialogShown=false;
    /**
     * focusView and errorMessage are set by attemptLogin or by the receivers and are read by
     * showError, which acts only when both are non-null.
     */
    private EditText focusView= null;
    private EditText mEmailView;
    private EditText mPasswordView;
    private TextView forget_password= null;
    private String errorMessage= null;
    /**
     * Set only when UserSetting already reports a login; the permission callbacks read it to
     * decide whether to go on to MainActivity once the dialog is dealt with.
     */
    private boolean isLoginSuccess = false;

    private View mProgressView;
    private View mLoginFormView;
    private View mProductLogo;
    private Button mEmailSignInButton,signUpButton;
    private static final String TAG = "LoginActivity";
    private Intent intent;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Matched in onRequestPermissionsResult for the request made from the OK button of the denial
     * dialog.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_CONTACT = 3;

    private RelativeLayout mLoginFrame;
    private View mCompanyLogo;
    private static final int TOTAL_DISPLAY_TIME = 1500;
    /**
     * onResume waits BACKGROUND_DISPLAY_TIME (300 ms) and then fades the logos over
     * LOGO_DISPLAY_TIME (1200 ms), so they are fully visible about 1500 ms after the screen
     * resumes.
     */
    private static final int LOGO_DISPLAY_TIME = 1200;
    private static final int BACKGROUND_DISPLAY_TIME = 300;

    /**
     * Applied only to a non-empty password; an empty password passes local validation.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Counts the ends of the company-logo fade; only the first end (count 0) runs the
     * login-or-form logic.
     */
    private int animationEndCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On API 21 and later the window draws its own system bar background, so the status bar
        // can take the app's colour.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBar));
        }

        // On API 33 and later both receivers are registered as not exported, so only broadcasts
        // sent from within the app reach them; older versions use the two-argument form. Each
        // registration is paired with an unregister in onDestroy.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(myReceiver, new IntentFilter("com.zenrino.marlin.AWS_login_intent"), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(myReceiver, new IntentFilter("com.zenrino.marlin.AWS_login_intent"));
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(myErrorReceiver, new IntentFilter("com.zenrino.marlin.AWS_login_error"), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(myErrorReceiver, new IntentFilter("com.zenrino.marlin.AWS_login_error"));
        myDB = new AccountDatabaseHelper(this);
        // Set up the login form.
        mEmailView =  findViewById(R.id.email);
        mPasswordView =  findViewById(R.id.password);
        mEmailSignInButton =  findViewById(R.id.login_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                account_check_process();
            }
        });
        signUpButton =  findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(LoginActivity.this,SignUpActivity.class);
                startActivity(intent);
            }
        });

        mProductLogo = findViewById(R.id.seal_logo);
        mCompanyLogo = findViewById(R.id.zenrino_logo);
        mLoginFormView = findViewById(R.id.login_form);
        mLoginFrame = (RelativeLayout) findViewById(R.id.login_frame);
        mProgressView = findViewById(R.id.login_progress);
        // A zero-length animation to alpha 0 hides the logos and the form right away, so the fade
        // in onResume starts from invisible.
        mProductLogo.animate().alpha(0f).setDuration(0);
        mCompanyLogo.animate().alpha(0f).setDuration(0);
        mLoginFormView.animate().alpha(0f).setDuration(0);
        mUserSetting = new UserSetting(this);
        // A cached email, if any, pre-fills the field so a returning user types only the password.
        String user_email = mUserSetting.getCacheUserEmail();
        aws_login = new AWS_login(this);

        if(user_email!=null){
            // display the cached email
            mEmailView.setText(user_email);
        }

        // Reset here so that the first fade end in this activity instance acts, and any later end
        // does not.
        animationEndCount = 0;
        // Started before the fade begins, so the permission dialog can already be showing when the
        // fade ends; isDialogShown covers that case.
        checkStorage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fade starts BACKGROUND_DISPLAY_TIME (300 ms) after each resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProductLogo.animate().alpha(1f).setDuration(LOGO_DISPLAY_TIME);
                // Only the company logo gets a listener; both logos share the same duration, so
                // its end marks the end of both fades.
                mCompanyLogo.animate().alpha(1f).setDuration(LOGO_DISPLAY_TIME).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        //to avoid close from background cause animationEnd multiple times.
                        if ( animationEndCount == 0 ) {

                            //if the user has already logged in.
                            if (mUserSetting.isLoggedIn()) {
                                Log.e(TAG, "mUserSetting.isLoggedIn()");

                                isLoginSuccess = true;
                                Log.e(TAG, "isLoginSuccess");

                                // When a permission dialog is up, navigation is deferred; the
                                // dialog buttons or permission callbacks then see isLoginSuccess
                                // as true and open MainActivity.
                                if(!isDialogShown) {
                                    intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                //otherwise
                                mLoginFormView.animate().alpha(1f).setDuration(200).setListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        mEmailView.setFocusableInTouchMode(true);
                                        mPasswordView.setFocusableInTouchMode(true);
                                        mEmailSignInButton.setEnabled(true);
                                        signUpButton.setEnabled(true);

                                        mLoginFrame.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.bg_marlin_login));

                                    }
                                });
                            }
                        }

                        // Incremented on every end, including the first, so on later resumes the
                        // fade runs again but the navigation logic is skipped.
                        animationEndCount++;
                    }
                });
            }
        }, BACKGROUND_DISPLAY_TIME);
    }

    /**
     * Handles the LOGINSTATUS extra sent by AWS_login; any value other than the two checked here
     * leaves the screen unchanged, with the progress view still showing.
     */
    BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A wrong password puts the error message on the email field, matching the no-user
            // case in myErrorReceiver.
            if(intent.getStringExtra("com.zenrino.platysensaws.LOGINSTATUS").equals("incorrectpassword")){
                errorMessage = getString(R.string.error_password_not_match);
                focusView = mEmailView;
                showError();
                showProgress(false);
            }
            else if(intent.getStringExtra("com.zenrino.platysensaws.LOGINSTATUS").equals("loginsuccess")){
                // The app cache is reset before the new user's data is stored, then each profile
                // field and service token is copied from aws_login into UserSetting.
                AppCache.resetSetUp(LoginActivity.this);
                mUserSetting.setCacheUserEmail(aws_login.getUserID());
                //store
                mUserSetting.setCacheUserName(aws_login.getUserName());
                mUserSetting.setCacheUserBirthYear(aws_login.getUserDOB());
                mUserSetting.setCacheUserGender(aws_login.getUserGender());
                mUserSetting.setCacheUserWeight(aws_login.getUserWeight());
                mUserSetting.setCacheUserSwimSmooth(aws_login.getSwimSmoothToken());
                mUserSetting.setCacheUserStrava(aws_login.getStravaToken());
                mUserSetting.setCacheUserTrainingPeaks(aws_login.getTrainingPeaksToken());
                mUserSetting.setCacheUserEndomondo(aws_login.getEndomondoToken());
                mUserSetting.setCacheUserSwimdotcom(aws_login.getSwimdotcomCreds());
                mUserSetting.setCacheUserSporttracks(aws_login.getSporttracksToken());
                //read trainingpeaks data.

                try{
                    // The TrainingPeaks token is also parsed as JSON to read its two sync flags;
                    // if parsing fails for any reason, the exception is caught, the flags keep
                    // their previous values and login still completes.
                    String trainingPeakJson = aws_login.getTrainingPeaksToken();
                    JSONObject tpJObj = new JSONObject(trainingPeakJson);
                    mUserSetting.setCacheUserTrainingPeaksSyncWorkouts(tpJObj.optBoolean(SYNC_WORKOUTS, false));
                    mUserSetting.setCacheUserTrainingPeaksSyncProgrmas(tpJObj.optBoolean(SYNC_PROGRAMS, false));
                }
                catch(Exception e){
                    // the exception message may contain the token text, so only the type is logged
                    Log.e(TAG, e.getClass().getName());
                }

                // Marks the user as logged in, so the next launch takes the isLoggedIn branch in
                // onResume and skips the form.
                mUserSetting.userLogin();
                Log.e(TAG,"Start MainActivity from Loginactivity  aws finished");
                // Unlike the stored-login path, this path does not check isDialogShown before
                // leaving the screen.
                intent = new Intent (LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };


    /**
     * Maps the AWSLOGINERROR extra to feedback; server and connection errors show a toast, while a
     * missing user is shown like a wrong password on the email field. Every handled case hides the
     * progress view so the form can be used again.
     */
    BroadcastReceiver myErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("com.zenrino.platysensaws.AWSLOGINERROR").equals("awsservererror")){
                Toast.makeText( LoginActivity.this,getResources().getString(R.string.message_server_sth_wrong), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
            else if(intent.getStringExtra("com.zenrino.platysensaws.AWSLOGINERROR").equals("nointernet")){
                Toast.makeText( LoginActivity.this,getResources().getString(R.string.message_not_connect_to_internet), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
            else if(intent.getStringExtra("com.zenrino.platysensaws.AWSLOGINERROR").equals("nouserfound")){
                errorMessage = getString(R.string.error_password_not_match);
                focusView = mEmailView;
                showError();
                showProgress(false);
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the two registerReceiver calls in onCreate; without this the receivers would
        // outlive the activity.
        unregisterReceiver(myReceiver);
        unregisterReceiver(myErrorReceiver);
        Log.i(TAG,"LogoPage onDestroy");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reached after the OK button in the denial dialog asks for storage again; whether or not
        // it is granted, the dialog flag is cleared and a stored login proceeds to MainActivity.
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            isDialogShown=false;
            if (isLoginSuccess) {
                intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }


    /**
     * Returns false at the first failed check, leaving errorMessage and focusView for showError.
     * The order is empty email, email without '@', then a non-empty password shorter than 6
     * characters. For example "a@b" with an empty password passes, "ab" fails as an invalid email,
     * and "a@b" with "12345" fails on the password.
     */
    private boolean attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        focusView = null;
        errorMessage = null;
        // Store values at the time of the login attempt.
        email = mEmailView.getText().toString();
        password = mPasswordView.getText().toString();


        //Cannot empty
        if (TextUtils.isEmpty(email))
        {
            errorMessage = getString(R.string.error_field_required);
            focusView = mEmailView;
            return false;
        }
        //check email style
        if (!isEmailValid(email)) {
            errorMessage = getString(R.string.error_invalid_email);
            focusView = mEmailView;
            return false;
        }

        // if password is not empty then check it.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            errorMessage = getString(R.string.error_invalid_password);
            focusView = mPasswordView;
            return false;
        }
        return true;
    }

    private boolean isEmailValid(String email) {
        // The only format rule is that an '@' appears somewhere, so "@" alone passes.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }


    /**
     * The form and the progress view are never visible at the same time: one is GONE whenever the
     * other is VISIBLE.
     */
    private void showProgress(final boolean show) {

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        // The first press only arms the flag and shows a toast; the runnable below disarms it
        // after 2000 ms.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.please_click_BACK_again_to_exit), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }


    private void showError()
    {
        // Both values must be set; after a successful attemptLogin they are null, so nothing is
        // shown.
        if(focusView!= null && errorMessage!= null) {
            focusView.setError(errorMessage);
            focusView.requestFocus();
        }
    }

    private void account_check_process()
    {
        // The progress view replaces the form before validation; on success it stays up until a
        // receiver hides it or the activity finishes.
        showProgress(true);
        // short delay so the progress view is shown before the input is checked
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attemptLogin()) {
                    // The email is set on aws_login before executedb is called with the password;
                    // the result comes back through the broadcast receivers.
                    aws_login.setUserData(email);
                    aws_login.executedb(password);


                } else {
                    showProgress(false);
                    showError();

                }
            }
        }, 500);
    }

    public void checkStorage(){

        // Runtime permission checks apply only from API 23 (M); on older versions nothing is
        // requested and isDialogShown stays false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Dexter reports through exactly one of the three callbacks below; a grant clears the
            // dialog flag and lets a stored login continue.
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // permission is granted
                            isDialogShown=false;
                            if (isLoginSuccess) {
                                intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // A denial shows a dialog whose OK button asks for the permission
                            // again through ActivityCompat, so that answer reaches
                            // onRequestPermissionsResult rather than this listener.
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(getString(R.string.prompt_for_storage_permission))
                                    .setTitle(getString(R.string.Permission_required));

// Add the buttons
                            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                // The Cancel button clears isDialogShown and continues; OK
                                // re-requests the permission and onRequestPermissionsResult
                                // clears the flag and continues.
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    Log.i(TAG, "Clicked");

                                    ActivityCompat.requestPermissions(LoginActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_STORAGE);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel_bn), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    isDialogShown=false;
                                    if (isLoginSuccess) {
                                        intent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });

// Create the AlertDialog

                            AlertDialog dialog = builder.create();
                            dialog.show();

                            // Set after the dialog is shown and cleared by the Cancel button or by
                            // onRequestPermissionsResult.
                            isDialogShown=true;

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                            // The rationale dialog's OK continues Dexter's pending request, so the
                            // answer arrives in onPermissionGranted or onPermissionDenied; Cancel
                            // ends the request and continues on its own.
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(getString(R.string.prompt_for_storage_permission))
                                    .setTitle(getString(R.string.Permission_required));

// Add the buttons
                            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    Log.i(TAG,"Clicked");
                                    // OK leaves isDialogShown set; the Dexter callback that
                                    // follows clears it on a grant or shows the denial dialog on a
                                    // refusal.
                                    dialog.cancel();
                                    token.continuePermissionRequest();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel_bn), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    isDialogShown=false;
                                    dialog.cancel();
                                    token.cancelPermissionRequest();
                                    if (isLoginSuccess) {
                                        intent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                }
                            });

// Create the AlertDialog

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            isDialogShown=true;
                        }
                    }).check();

        }

    }


}
