/*
 * Links or unlinks an external swim-service account stored on the user's DynamoDB record, with the
 * mode chosen by the boolean passed to newInstance. In authorize mode, a username/password form
 * starts Authorize. Authorize checks the credentials with HTTP Basic authentication against a
 * configured endpoint and, on HTTP 200, saves the username as JSON on the record. In deauthorize
 * mode, only a spinner is shown while DeAuthorize clears the stored credentials and pops the back
 * stack. If the cached account has no email, a dialog is shown instead.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AppDialog;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SwimdotcomAuthFragment extends Fragment {
    private static final String TAG = SwimdotcomAuthFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private Context mContext;
    private UserSetting mUserSetting;
    /**
     * Chooses the mode; it defaults to false (deauthorize) when the fragment has no arguments.
     */
    private boolean mAuthorize;
    private ProgressBar progressBar;
    private Button mSubmitButton;
    private TextView mMessage;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private String username;
    private String password;

    public SwimdotcomAuthFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment SwimdotcomAuthFragment.
     */
    public static SwimdotcomAuthFragment newInstance(boolean param1) {
        SwimdotcomAuthFragment fragment = new SwimdotcomAuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAuthorize = getArguments().getBoolean(ARG_PARAM1);
        }
        // Kept for Authorize, which reads the endpoint URL string from it on the background
        // thread.
        mContext = getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This layout is replaced in both branches where an email is present; it only remains when
        // the cached account has no email.
        View view = inflater.inflate(R.layout.fragment_strava_auth, container, false);
        UserSetting userSetting = new UserSetting(getContext());
        String email = userSetting.getCacheUserAccount().getAccountEmail();
        if (email != null){
            if (mAuthorize) {
                view = inflater.inflate(R.layout.fragment_swimdotcom_auth, container, false);
                progressBar = (ProgressBar) view.findViewById(R.id.login_progress);
                // Tints the indeterminate spinner with the action bar color.
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat
                                .getColor(getContext(), R.color.actionBar),
                        PorterDuff.Mode.MULTIPLY);
                mSubmitButton = view.findViewById((R.id.submit_swimdotcom_button));
                mUsernameView = view.findViewById((R.id.swimdotcom_username));
                mPasswordView = view.findViewById((R.id.swimdotcom_password));
                mMessage = view.findViewById((R.id.text_swimdotcom_submit));
                mSubmitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgressbar(true);
                        mSubmitButton.setBackgroundColor(Color.BLUE);
                        // The field values are copied on the UI thread into fields that Authorize
                        // later reads in the background.
                        username = mUsernameView.getText().toString();
                        password = mPasswordView.getText().toString();
                        Log.e(TAG, "Clicked swim.com submit");
                        new Authorize().execute("");
                    }
                });
            } else {
                view = inflater.inflate(R.layout.fragment_strava_auth, container, false);
                progressBar = view.findViewById(R.id.p_bar);
                showProgressbar(true);
                // Deauthorizing starts as soon as the view is created, with no user input.
                new DeAuthorize(this).execute("");
            }
        } else {
            AppDialog.CreateDialogBox(
                    getResources().getString(R.string.message_cannot_find_user), getContext());
        }

        ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        return view;
    }

    /**
     * progressBar is only assigned in the two branches where an email is present, so this method
     * relies on one of them having run.
     */
    public void showProgressbar(boolean isShow) {
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        // the submit button only exists in the authorize layout
        if (mSubmitButton != null) {
            mSubmitButton.setEnabled(!isShow);
        }
    }

    static class DeAuthorize extends AsyncTask<String, Void, String>{
        String server_response;
        private Exception exception;
        SwimdotcomAuthFragment fragment;

        public DeAuthorize(SwimdotcomAuthFragment f) {
            fragment = f;
        }
        @Override
        protected String doInBackground(String... urls) {
            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient()
                    .getDynamoDBMapper();
            // Stores a fresh UserSetting on the fragment; the task reads the user email through
            // it.
            fragment.mUserSetting = new UserSetting(fragment.getContext());
            MarlinUserTable marlinUserTable = null;
            try{
                // Loads the user's record by its email key; if loading fails, the error is logged
                // and the record stays null, so nothing is saved.
                marlinUserTable = mapper.load(MarlinUserTable.class,
                        fragment.mUserSetting.getCacheUserEmail());
            } catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
            if (marlinUserTable != null) {
                // Clears the stored credentials on the record and writes the whole record back.
                marlinUserTable.setSwimdotcomCreds(null);
                mapper.save(marlinUserTable);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            fragment.showProgressbar(false);
            // Returns to the previous screen whether or not a record was found and saved.
            fragment.getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * A non-static inner class, so it reads the fragment's username, password, mContext and view
     * fields directly.
     */
    class Authorize extends AsyncTask<String, Void, String>{
        private Exception exception;
        /**
         * Outcome passed to onPostExecute; it is false unless the endpoint accepted the
         * credentials and the record was saved.
         */
        boolean server_response;
        @Override
        protected String doInBackground(String... urls) {
            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient()
                    .getDynamoDBMapper();
            mUserSetting = new UserSetting(getContext());
            MarlinUserTable marlinUserTable = null;
            try{
                marlinUserTable = mapper.load(MarlinUserTable.class,
                        mUserSetting.getCacheUserEmail());
            } catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
            // verify the credentials with the swim.com auth endpoint
            String auth_urls = mContext.getString(R.string.swimdotcom_auth);

            String credentials = username + ":" + password;
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(auth_urls);
                Log.d("UploadTask", "Http request" + url);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty( "Content-Type", "application/xml");
                // The Basic scheme sends Base64 of "username:password"; NO_WRAP keeps line breaks
                // out of the encoded value, which would otherwise corrupt the header.
                connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP )));

                connection.setRequestMethod("POST");

                connection.connect();
                int responseCode=connection.getResponseCode();

                // Saving needs both HTTP 200 and a loaded user record; otherwise server_response
                // is false and the form shows the failure message.
                if (responseCode == HttpsURLConnection.HTTP_OK && marlinUserTable != null) {
                    server_response = false;
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", username);
                        jsonObject.put("password", "");
                        String credentialsJson = jsonObject.toString();
                        // The JSON string replaces the record's stored credentials, and
                        // server_response becomes true only once the save has returned.
                        marlinUserTable.setSwimdotcomCreds(credentialsJson);
                        mapper.save(marlinUserTable);
                        server_response = true;
                    }catch (JSONException e){
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
                else{
                    server_response = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnects in every outcome, including after an IOException.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The return value is unused; the outcome reaches onPostExecute through
            // server_response.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            showProgressbar(false);
            mSubmitButton.setBackgroundColor(ContextCompat
                    .getColor(getContext(), R.color.my_setting_bg));
            // 更改UI
            if (server_response) {
                // On success, leaves the form; on failure, stays on the form with a message so the
                // user can retry.
                getFragmentManager().popBackStackImmediate();
            }
            else {
                mMessage.setText(getResources().getString(R.string.swimdotcom_sumbit_fail));
            }
        }
    }

}
