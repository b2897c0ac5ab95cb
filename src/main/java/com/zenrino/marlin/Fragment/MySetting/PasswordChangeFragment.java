/*
 * Checks the typed passwords, then changes the password through one of two back ends, chosen by
 * the current identity provider. The click handler checks the fields in a fixed order and calls
 * changePassword only when all checks pass. changePassword shows progress and builds one
 * GenericHandler. It then hands the handler to the swim club user or to the Cognito user pool's
 * current user. The handler's callbacks move to the UI thread: success shows a dialog and pops the
 * screen, failure shows the exception message.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.marlinL.MarlinLAuthSignInProvider;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AppDialog;
import com.zenrino.platysensaws.AWSConfiguration;
import com.zenrino.platysensaws.mobile.AWSMobileClient;

/**
 * Changes the password of the signed-in account: with the swim club's API for a swim club
 * account, with the Cognito user pool otherwise.
 */
public class PasswordChangeFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * A new password of 8 characters, such as "abcd1234", passes; one of 7, such as "abcd123", is
     * rejected.
     */
    private static final int PASSWORD_MIN_LENGTH = 8;

    /**
     * Set in onAttach; the host must also implement DrawerLocker for the cast in onCreateView.
     */
    private Activity activity;
    private ProgressBar progressBar;
    private Button changeButton;

    public PasswordChangeFragment() {
        // Required empty public constructor
    }

    public static PasswordChangeFragment newInstance(String param1, String param2) {
        PasswordChangeFragment fragment = new PasswordChangeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_password_change, container, false);
        final EditText oldPassword = (EditText) v.findViewById(R.id.old_password);
        final EditText newPassword = (EditText) v.findViewById(R.id.new_password);
        final EditText confirmPassword = (EditText) v.findViewById(R.id.confirm_password);
        progressBar = (ProgressBar) v.findViewById(R.id.p_bar);
        changeButton = (Button) v.findViewById(R.id.change_password_button);
        // Errors are cleared first so a fixed field loses its old mark; only the first failing
        // check is shown.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oldPassword.setError(null);
                newPassword.setError(null);
                confirmPassword.setError(null);
                String oldText = oldPassword.getText().toString();
                String newText = newPassword.getText().toString();
                // Only emptiness is checked for the old password; the back end decides whether it
                // is right.
                if (TextUtils.isEmpty(oldText)) {
                    oldPassword.setError(getString(R.string.error_field_required));
                } else if (newText.length() < PASSWORD_MIN_LENGTH) {
                    newPassword.setError(getString(R.string.error_invalid_password));
                } else if (!newText.equals(confirmPassword.getText().toString())) {
                    confirmPassword.setError(getString(R.string.error_password_not_match));
                } else {
                    // Reached only when the old password is present, the new one has at least 8
                    // characters and the confirmation matches exactly.
                    changePassword(oldText, newText);
                }
            }
        });

        //lock drawer
        ((DrawerLocker) activity).setDrawerEnabled(false);
        return v;
    }

    private void changePassword(String oldPassword, String newPassword) {
        // Disables the button as well, so a second tap cannot start another change while one is
        // running.
        showProgressbar(true);
        // One handler serves both back ends, so both report success and failure the same way.
        GenericHandler handler = new GenericHandler() {
            @Override
            public void onSuccess() {
                // runOnUiThread runs the block on the UI thread whichever thread calls the
                // handler, and at once if it is already there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressbar(false);
                        AppDialog.CreateDialogBox(activity.getString(R.string.password_changed), activity);
                        // The manager is null once the fragment is detached; the dialog still
                        // shows, but no pop happens then.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStackImmediate();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Exception exception) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressbar(false);
                        // The message comes from the exception; the dialog title is the fixed
                        // failure string.
                        GenericWebAuthFragment.showMessage(activity, activity.getString(R.string.password_change_failed),
                                exception.getLocalizedMessage());
                    }
                });
            }
        };

        // The provider the user signed in with picks the back end.
        IdentityProvider provider = AWSMobileClient.defaultMobileClient().getIdentityManager().getCurrentIdentityProvider();
        if (provider instanceof MarlinLAuthSignInProvider) {
            ((MarlinLAuthSignInProvider) provider).currentUser().changePasswordInBackground(oldPassword, newPassword, handler);
        } else {
            // Built from the app's user pool configuration; the change goes to the pool's current
            // user.
            CognitoUserPool userPool = new CognitoUserPool(activity,
                    AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID,
                    AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                    AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET,
                    AWSMobileClient.getUserPoolClient(activity));
            // getCurrentUser refers to the user last signed in on this device.
            userPool.getCurrentUser().changePasswordInBackground(oldPassword, newPassword, handler);
        }
    }

    /**
     * The button is enabled exactly when the progress bar is hidden.
     */
    private void showProgressbar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        changeButton.setEnabled(!show);
    }
}
