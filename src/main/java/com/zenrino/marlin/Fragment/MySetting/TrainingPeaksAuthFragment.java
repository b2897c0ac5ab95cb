/*
 * Shows a WebView that either opens the provider's authorization page for the cached user or sends
 * a deauthorization request and reports the server's reply in a dialog. The mode comes from the
 * boolean argument written by newInstance and read in onCreate. The value from setFirstChoice is
 * built into the authorization URL, so it must be set before the view is created. One progress bar
 * tracks page loads and the deauth request, and after any deauth reply the fragment pops itself
 * off the back stack.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.LocalDatabaseHelper.Account;
import com.zenrino.marlin.Object.PersonalProfileItem;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AppDialog;
import com.zenrino.platysensaws.AWSHTTPOperation;
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPeaksAuthFragment extends Fragment {
    private Context mContext;
    /**
     * Must be set through setFirstChoice before onCreateView, because it follows the account email
     * and a '+' in the authorization URL; an unset value is concatenated as the text "null".
     */
    private String firstChoice;
    /**
     * True loads the authorization page and false sends a deauth request; it stays false when
     * there are no arguments, so a bare constructor means deauthorization.
     */
    private boolean mAuthorize;
    private ProgressBar progressBar;
    private UserSetting mUserSetting;

    private static final String TAG = "TrainingPeaksAuthFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_SYNC_PROGRAMS = "arg_sync_programs";

    public TrainingPeaksAuthFragment() {
        // Required empty public constructor
    }

    /**
     * The flag goes into the arguments bundle so it is restored when the system re-creates the
     * fragment; pass true to authorize and false to deauthorize.
     */
    public static TrainingPeaksAuthFragment newInstance(boolean param1) {
        TrainingPeaksAuthFragment fragment = new TrainingPeaksAuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only a plain field, so a fragment re-created by the system starts with null here until this
     * is called again.
     */
    public void setFirstChoice(String c){
        firstChoice = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAuthorize = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the deauth listener, which builds its dialog titles and texts from this context
        // when the reply arrives.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //load fragment layout
        View view = inflater.inflate(R.layout.fragment_strava_auth, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.p_bar);
        //load the web view
        final WebView wv = (WebView) view.findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressbar(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgressbar(false);
                super.onPageFinished(view, url);
            }
        });

        //get user info
        new PersonalProfileItem();
        // An account with no email counts as no signed-in user, and only the error dialog is
        // shown.
        Account user = new UserSetting(getContext()).getCacheUserAccount();

        //user found
        if(user.getAccountEmail() != null) {
            //authorization
            if(mAuthorize) {
                final String TP_URL = getResources().getString(R.string.tp_auth);
                String TP_REDIRECT = user.getAccountEmail() + '+' + firstChoice;
                // The URL is the tp_auth resource, then "<email>+<first choice>", then the
                // tp_auth_str1 resource.
                String TP_authorize_url = TP_URL + TP_REDIRECT + getResources().getString(R.string.tp_auth_str1);
                Log.d("TP auth url", TP_authorize_url);
                wv.loadUrl(TP_authorize_url);
            }
            //deauthorization
            else {
                // Shown by hand because no page loads in this branch; the listener hides it when
                // the reply arrives.
                showProgressbar(true);
                //Send deauth request to server
                final String aws_tp_url = getResources().getString(R.string.tp_deauth);
                final String aws_user_id = user.getAccountEmail();
                // The request URL is the aws_server resource, then the tp_deauth path, then the
                // account email as the user id.
                final String aws_tp_deauth = getResources().getString(R.string.aws_server) + aws_tp_url + aws_user_id;
                final String serviceProvider = mContext.getString(R.string.tp);
                // A null response counts as a connection failure; otherwise the JSON status field
                // picks the success or failure dialog.
                AWSHTTPOperationListener listener = new AWSHTTPOperationListener() {
                    @Override
                    public void AWSHTTPOperationListenerDone(String response) {
                        showProgressbar(false);
                        Log.e("Response", "" + response);
                        if (response != null) {
                            try {
                                // JSON Object
                                JSONObject obj = new JSONObject(response);
                                // getString throws JSONException when status is missing, which
                                // lands in the catch below; only an exact "Success" counts as
                                // success.
                                String status = obj.getString("status");

                                if (status.equals("Success")) {
                                    String title = mContext.getString(R.string.success_deauth_from_s, serviceProvider);
                                    String text = mContext.getString(R.string.deauthorized_from_s,serviceProvider);
                                    GenericWebAuthFragment.showMessage(mContext,title,text);
                                } else {
                                    String title = mContext.getString(R.string.Fail_deauth_from_s, serviceProvider);
                                    String error = obj.getString("error");
                                    // Errors mentioning an existing or duplicate record are
                                    // replaced by a localized message; any other error text is
                                    // shown as received.
                                    if(error.contains("already exist") || error.contains("duplicate")) {
                                        error = mContext.getString(R.string.Record_already_exist);
                                    }
                                    GenericWebAuthFragment.showMessage(mContext,title,error);
                                }
                            } catch (JSONException e){
                                // A parse failure is logged and shown as a failed
                                // deauthorization, and the back stack is still popped below.
                                Log.e("JSON Parser", "Error parsing data " + e.toString());
                                GenericWebAuthFragment.showMessage(mContext, mContext.getString(R.string.Error),
                                        mContext.getString(R.string.Fail_deauth_from_s, serviceProvider));
                            }
                        }else {
                            String title = mContext.getString(R.string.Error);
                            String text = mContext.getString(R.string.Cannot_connect_to_, serviceProvider);
                            GenericWebAuthFragment.showMessage(mContext,title,text);
                        }
                        // Runs on every outcome, so the fragment leaves once a reply arrives,
                        // unless the user has already left it or the app is in the background.
                        if (getFragmentManager() != null && !getFragmentManager().isStateSaved())
                            getFragmentManager().popBackStackImmediate();
                    }
                };
                AWSHTTPOperation awsTask = new AWSHTTPOperation(listener,serviceProvider,true);
                awsTask.deauth(aws_tp_deauth);
            }
        }
        //user not found
        else{
            // Neither a page nor a request is loaded here, but the drawer is still locked on the
            // next line.
            AppDialog.CreateDialogBox(getResources().getString(R.string.message_cannot_find_user), getContext());
        }
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        return view;
    }

    /**
     * progressBar is assigned in onCreateView, so this must not run before the view exists; GONE
     * also removes the bar from the layout.
     */
    public void showProgressbar(boolean state) {
        if(state) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
