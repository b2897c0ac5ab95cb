/*
 * Sign-up screen that checks the name, email and password fields locally, then sends them to
 * AWS_signup and waits for its result broadcasts. On "success" it stores the account in
 * UserSetting, logs the user in, opens MainActivity and finishes. Other results show a field error
 * or a toast and unlock the form. The two receivers are registered in onCreate and unregistered in
 * onDestroy. showProgress disables input while a request is pending.
 */
package com.zenrino.marlin.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenrino.marlin.LocalDatabaseHelper.Account;
import com.zenrino.marlin.LocalDatabaseHelper.AccountDatabaseHelper;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWS_signup;

import java.util.Calendar;

public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = "SignUpActivity";

    private static final String DEFAULT_GENDER = "male";
    /**
     * Passwords must have at least this many characters to pass isPasswordValid.
     */
    private static final int PASSWORD_MIN_LENGTH = 8;

    private UserSetting mUserSetting;
    private Button sign_up_button;

    private EditText mName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mRetypePassword;

    private View mProgressView;

    /**
     * Mirrors the progress view; while it is true, the toolbar back arrow does nothing.
     */
    private boolean loading=false;
    private boolean sign_up_success=false;

    private AWS_signup aws_signup;
    private AccountDatabaseHelper mAccountDatabaseHelper;

    /**
     * Filled from the fields by attemptLogin and again on click; setupLocalDB reads name and email
     * from here.
     */
    private String name;
    private String email;
    private String password;
    private String retypePassword;

    /**
     * Set by attemptLogin or myReceiver and consumed by showError, which acts only when both are
     * non-null.
     */
    EditText focusView = null;
    String errorMessage = null;

    /**
     * Reads the sign-up status extra. "alreadysignedup" puts an error on the email field and
     * unlocks the form. "success" saves the account locally, opens MainActivity and finishes. Any
     * other value changes nothing, so the progress view stays up.
     */
    BroadcastReceiver myReceiver =  new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent mainIntent = new Intent(SignUpActivity.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String signupstatus = intent.getStringExtra("com.zenrino.platysensaws.SIGNUPSTATUS");
            // Handle signupstatus...
            if("alreadysignedup".equals(signupstatus))
            {
                errorMessage = getResources().getString(R.string.error_email_already_taken);
                focusView = mEmail;
                showError();
                showProgress(false);
            }
            else if("success".equals(signupstatus))
            {
                // Set up local user database and change to mainActivity
                setupLocalDB();
                startActivity(mainIntent);
                finish();

            }

        }
    };

    /**
     * "awsservererror" and "nointernet" each show a toast and unlock the form; other values are
     * ignored.
     */
    BroadcastReceiver myErrorReceiver =  new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorStr = intent.getStringExtra("com.zenrino.platysensaws.AWSSIGNUPERROR");
            // Handle sign-up error...
            if("awsservererror".equals(errorStr))
            {
                Toast.makeText(SignUpActivity.this,getResources().getString(R.string.message_server_sth_wrong),Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
            else if("nointernet".equals(errorStr))
            {
                Toast.makeText(SignUpActivity.this,getResources().getString(R.string.message_not_connect_to_internet),Toast.LENGTH_SHORT).show();
                showProgress(false);
            }

        }
    };

    /**
     * Builds the account from the name and email captured on click; the password is not stored
     * here. The account is cached in UserSetting and then userLogin is called.
     */
    private void setupLocalDB() {
        Account newAccount = new Account();
        newAccount.setAccountName(name);
        newAccount.setAccountEmail(email);
        sign_up_success = true;
        mUserSetting.setCacheUserAccount(newAccount);
        mUserSetting.userLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registrations in onCreate.
        unregisterReceiver(myReceiver);
        unregisterReceiver(myErrorReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_previous_item);
        }
        // From Android 13 (API 33) registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts sent from inside the app, and older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(myReceiver, new IntentFilter("com.zenrino.marlin.AWS_signup_intent"), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(myReceiver, new IntentFilter("com.zenrino.marlin.AWS_signup_intent"));
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(myErrorReceiver, new IntentFilter("com.zenrino.marlin.AWS_signup_error"), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(myErrorReceiver, new IntentFilter("com.zenrino.marlin.AWS_signup_error"));
        mAccountDatabaseHelper = new AccountDatabaseHelper(this);
        aws_signup = new AWS_signup(this);
        mUserSetting = new UserSetting(this);

        if (Build.VERSION.SDK_INT >= 21) {
            //get Window object
            Window window = getWindow();
            //draw the status bar background instead of a translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //set Status bar color
            window.setStatusBarColor(getResources().getColor(R.color.statusBar));
        }

        mProgressView = findViewById(R.id.loading_view);
        mName = (EditText) findViewById(R.id.signup_username);
        mEmail = (EditText) findViewById(R.id.signup_email);
        mPassword = (EditText) findViewById(R.id.signup_password);
        mRetypePassword = (EditText)findViewById(R.id.confirm_password);

        sign_up_button = (Button)findViewById(R.id.signup_button);
        // The form locks before validation. On success the fields go to AWS_signup and the outcome
        // arrives later through one of the receivers. On failure the form unlocks and the first
        // error found is shown.
        sign_up_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                if(attemptLogin())
                {
                    email = mEmail.getText().toString();
                    password = mPassword.getText().toString();
                    name = mName.getText().toString();
                    aws_signup.setUserData(email,name,password);
                    aws_signup.executedb();

                }
                else
                {
                    showProgress(false);
                    showError();
                }

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The event is consumed either way, but the screen closes only while no sign-up is
        // pending.
        if (id == android.R.id.home) {
            if(!loading) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // 取用現在時間
                Calendar calendar = Calendar.getInstance();
                // 建立 DatePickerDialog 物件 (January 1st of the current year)
                return new DatePickerDialog(this,dDatePickerListener, calendar.get(Calendar.YEAR),
                        0, 1);
        }
        return null;
    }

    protected DatePickerDialog.OnDateSetListener dDatePickerListener = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view, int year, int month_of_year, int day_of_month) {
        }
    };

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error is reported:
     * empty name, empty email, missing '@', email already in the local database, password too
     * short, then a retyped password that does not match. For example, "a@b" with the password
     * "1234567" fails at the length check, since 7 is less than 8.
     */
    private boolean attemptLogin() {


        // Reset errors.
        mName.setError(null);
        mEmail.setError(null);
        mPassword.setError(null);
        focusView = null;
        errorMessage = null;

        email = mEmail.getText().toString();
        password = mPassword.getText().toString();
        retypePassword = mRetypePassword.getText().toString();

        name = mName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            errorMessage = getString(R.string.error_field_required);
            focusView = mName;
            return false;
        }
        if(TextUtils.isEmpty(email))
        {
            errorMessage = getString(R.string.error_field_required);
            focusView = mEmail;
            return false;
        }
        if(!isEmailValid(email))
        {
            errorMessage = getString(R.string.error_invalid_email);
            focusView = mEmail;
            return false;
        }
        else if(mAccountDatabaseHelper.searchEmail(email).equals("found"))
        {
            errorMessage = getString(R.string.error_email_already_taken);
            focusView = mEmail;
            return false;
        }
        if(!isPasswordValid(password))
        {
            errorMessage = getString(R.string.error_invalid_password);
            focusView = mPassword;
            return false;
        }
        if(!password.equals(retypePassword))
        {
            // A mismatch is reported on the password field, not the retype field.
            errorMessage = getString(R.string.error_retype_password);
            focusView = mPassword;
            return false;
        }
        return true;

    }

    public void showError()
    {
        if (focusView != null && errorMessage!=null) {
            // Both password fields drop any unfinished keyboard composition before the error is
            // shown.
            mPassword.clearComposingText();
            mRetypePassword.clearComposingText();
            focusView.setError(errorMessage);
            focusView.requestFocus();
        }
    }

    private boolean isEmailValid(String email) {
        //TODO: Replace this with your own logic
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    /**
     * The loading flag and the enabled state of the name, email, password and button controls move
     * together. The retype field is not changed.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mName.setEnabled(!show);
        mEmail.setEnabled(!show);
        mPassword.setEnabled(!show);
        sign_up_button.setEnabled(!show);
        loading = show;

    }
}
