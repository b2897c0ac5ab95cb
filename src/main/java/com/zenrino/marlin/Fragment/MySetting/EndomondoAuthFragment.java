/*
 * Authorizes or deauthorizes the user's account with an external service, depending on the boolean
 * passed to newInstance. Both paths build a URL from aws_server, a path resource and the cached
 * account email. Authorizing loads that URL in a WebView with JavaScript enabled, and the progress
 * bar stays visible while each page loads. Deauthorizing shows the progress bar and calls
 * AWSHTTPOperation.deauth. Its listener reports the result with GenericWebAuthFragment.showMessage
 * and then pops this fragment off the back stack. If the cached account has no email, only a
 * dialog is shown.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.LocalDatabaseHelper.Account;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AppDialog;
import com.zenrino.platysensaws.AWSHTTPOperation;
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener;

import org.json.JSONException;
import org.json.JSONObject;

// This fragment is used to authorize or deauthorize Endomondo
public class EndomondoAuthFragment extends Fragment {

    // parameter keys for the fragment
    private static final String ARG_PARAM1 = "param1";

    // Parameters
    private boolean mAuthorize;
    private static final String TAG = "EndomondoAuthFragment";

    //Context
    private Context mContext;

    // UI components
    private ProgressBar progressBar;
    private WebView myWebView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EndomondoAuthFragment.
     */
    public static EndomondoAuthFragment newInstance(boolean param1) {
        // The flag is stored in the arguments Bundle so it survives re-creation of the fragment;
        // onCreate reads it back into mAuthorize.
        EndomondoAuthFragment fragment = new EndomondoAuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructor for a new instance
     */
    public EndomondoAuthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mAuthorize keeps its default of false, so the fragment takes the
        // deauthorize path.
        if (getArguments() != null) {
            mAuthorize = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    /**
     * Handle call back to attach context
     * @param context   Context
     **/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the response listener can build strings and show messages.
        mContext = context;
    }

    /**
     * Inflate GUI on the screen
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_strava_auth, container, false);

        // progress bar
        progressBar = (ProgressBar) v.findViewById(R.id.p_bar);

        // Get the webview
        myWebView = (WebView)v.findViewById(R.id.webview);

        // Prepare webview to load data on it
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The client only changes SSL error and page start/finish handling; all other navigation
        // stays with the default WebViewClient behaviour.
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Hands the SSL error to the base WebViewClient handling without any extra
                // handling here.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown on every page start and hidden on every page finish, so a chain of
                // redirects turns the bar on and off repeatedly.
                showProgressbar(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgressbar(false);
                super.onPageFinished(view, url);
            }
        });

        // Load the webpage for Endomondo authentication

        Account ac = new UserSetting(getContext()).getCacheUserAccount();
        // The email is part of both URLs, so without it neither request is made; the WebView stays
        // empty and only the dialog below appears.
        if(ac.getAccountEmail() != null){
            if (mAuthorize) {
                // load the webview url for authentication
                String address = getResources().getString(R.string.endomondo_auth);
                String email = ac.getAccountEmail();
                // Plain string concatenation: with server "S", path "P" and email "E" the URL is
                // "SPE", with the email appended as it is.
                String webpage = getResources().getString(R.string.aws_server) + address + email;

                // Load the website on webview
                myWebView.loadUrl(webpage);

            } else {
                // DE_Authorize
                showProgressbar(true);
                String address = getResources().getString(R.string.endomondo_deauth);
                String email = ac.getAccountEmail();
                String webpage = getResources().getString(R.string.aws_server) + address + email;

                // deauthorize through the server
                final String serviceProvider = mContext.getString(R.string.endomondo);
                // The listener receives the server's response text, or null when there is none.
                AWSHTTPOperation aws = new AWSHTTPOperation(new AWSHTTPOperationListener() {
                    @Override
                    public void AWSHTTPOperationListenerDone(String response) {
                        // The bar is hidden first, whatever the outcome is.
                        showProgressbar(false);
                        Log.e("Response", "" + response);

                        JSONObject jObj = null;
                        String title, error_msg;
                        // A null response is reported as being unable to connect to the service.
                        if (response == null) {

                            GenericWebAuthFragment.showMessage(mContext, mContext.getString(R.string.Error),
                                    mContext.getString(R.string.Cannot_connect_to_, serviceProvider));

                        } else {
                            try {
                                jObj = new JSONObject(response);
                                // Only an exact "Success" status counts as success. Any other
                                // status needs an "error" key; if that key is missing, getString
                                // throws and the catch block reports the failure instead.
                                if (jObj.getString("status").equals("Success")) {

                                    title = mContext.getString(R.string.success_deauth_from_s, serviceProvider);
                                    error_msg = mContext.getString(R.string.deauthorized_from_s, serviceProvider);
                                    GenericWebAuthFragment.showMessage(mContext, title, error_msg);
                                } else {
                                    title = mContext.getString(R.string.Fail_deauth_from_s, serviceProvider);
                                    String error = jObj.getString("error");

                                    // Errors that mention "already exist" or "duplicate" are
                                    // replaced by a localized message; any other error text is
                                    // shown as the server sent it.
                                    if(error.contains("already exist") || error.contains("duplicate")){
                                        error_msg = mContext.getString(R.string.Record_already_exist);
                                    }else{
                                        error_msg = error;
                                    }

                                    GenericWebAuthFragment.showMessage(mContext, title, error_msg);
                                }
                            } catch (JSONException e) {
                                // A parse failure is logged and shown as a failed deauthorization.
                                Log.e("JSON Parser", "Error parsing data " + e.toString());
                                GenericWebAuthFragment.showMessage(mContext, mContext.getString(R.string.Error),
                                        mContext.getString(R.string.Fail_deauth_from_s, serviceProvider));
                            }
                        }
                        // Leaves this screen after every response, including null and unparsable
                        // ones, unless the user has already left it or the app is in the background.
                        if (getFragmentManager() != null && !getFragmentManager().isStateSaved())
                            getFragmentManager().popBackStackImmediate();
                    }
                }, serviceProvider, true);

                // Starts the request and returns at once. onCreateView goes on to return the view,
                // and the result arrives later through the listener above.
                aws.deauth(webpage);
            }

        } else {
            // Shown when the cached account has no email; neither the WebView nor the server call
            // is used in that case.
            AppDialog.CreateDialogBox(getResources().getString(R.string.message_cannot_find_user), getContext());
        }


        //lock drawer
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        return v;
    }

    // show progressbar
    public void showProgressbar(boolean isDataStreamingOn) {
        // Called from the WebView callbacks and the response listener. It relies on progressBar,
        // which is assigned before either path starts.
        if(isDataStreamingOn){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);

        }
    }

}
//============================================= END CODE =============================================
