/*
 * Loads a platform's link page on the server, or asks the server to unlink it, with the platform
 * named by a fragment argument. newInstance stores the platform name and the authorize flag.
 * onCreate reads them back, and onCreateView builds the server URL from the cached account email.
 * In the authorize case the URL opens in the WebView. In the deauthorize case it goes to
 * AWSHTTPOperation.deauth, whose callback shows the outcome and pops this screen. The three static
 * maps turn the same platform name into the auth pattern, the deauth pattern or the display name.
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

import java.util.HashMap;
import java.util.Map;

// This fragment authorizes or deauthorizes a platform whose link is made through a web page of
// the server, chosen by name.
public class GenericWebAuthFragment extends Fragment {

    /**
     * Platform names, as ConnectFragment and GenericExtSportsAppUploader use them.
     */
    public static final String TWOPEAK = "2PEAK";
    public static final String STRAVA = "Strava";
    public static final String SPORTTRACKS = "Sporttracks";

    // parameter keys for the fragment
    private static final String ARG_PLATFORM = "platform";
    /**
     * Argument key for the authorize flag; without arguments mAuthorize stays false, so the screen
     * takes the deauthorize path.
     */
    private static final String ARG_AUTHORIZE = "authorize";
    private static final String TAG = "GenericWebAuthFragment";

    // Parameters
    private String mPlatform;
    /**
     * Set only in onCreate; decides in onCreateView whether the page is loaded or the deauth
     * request is sent.
     */
    private boolean mAuthorize;

    //Context
    private Context mContext;

    // UI components
    private ProgressBar progressBar;
    /**
     * Holds the page only in the authorize case; in the deauthorize case it stays blank while the
     * request runs.
     */
    private WebView myWebView;

    /**
     * Each value is a String.format pattern that receives the user email.
     */
    private static Map<String, Integer> authUrlMap() {
        // A new map is built on each call; mPlatform must be one of its three keys for the lookup
        // in onCreateView to yield a resource id.
        Map<String, Integer> map = new HashMap<>();
        map.put(TWOPEAK, R.string.twopeak_auth);
        map.put(STRAVA, R.string.strava_auth);
        map.put(SPORTTRACKS, R.string.sporttracks_auth);
        return map;
    }

    /**
     * Same keys as authUrlMap; each value is likewise a pattern that takes the user email.
     */
    private static Map<String, Integer> deauthUrlMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put(TWOPEAK, R.string.twopeak_deauth);
        map.put(STRAVA, R.string.strava_deauth);
        map.put(SPORTTRACKS, R.string.sporttracks_deauth);
        return map;
    }

    /**
     * Display names used in the dialogs and handed to AWSHTTPOperation.
     */
    private static Map<String, Integer> platformNameMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put(TWOPEAK, R.string.twopeak);
        map.put(STRAVA, R.string.strava);
        map.put(SPORTTRACKS, R.string.sporttracks);
        return map;
    }

    /**
     * @param platform  the platform name, a key of the maps above
     * @param authorize true loads the authorization page, false deauthorizes through the server
     */
    public static GenericWebAuthFragment newInstance(String platform, boolean authorize) {
        GenericWebAuthFragment fragment = new GenericWebAuthFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLATFORM, platform);
        args.putBoolean(ARG_AUTHORIZE, authorize);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a message with a title and an OK button.
     */
    public static void showMessage(Context context, String title, String message) {
        // The null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.OK), null)
                .create()
                .show();
    }

    public GenericWebAuthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment is not built by newInstance; the fields then
        // keep their defaults.
        if (getArguments() != null) {
            mPlatform = getArguments().getString(ARG_PLATFORM);
            mAuthorize = getArguments().getBoolean(ARG_AUTHORIZE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the deauth callback can build dialogs and read strings from this context.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_strava_auth, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.p_bar);
        myWebView = (WebView) v.findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Keeps page navigation inside the WebView and shows the progress bar from page start to
        // page finish, including on redirects.
        myWebView.setWebViewClient(new WebViewClient() {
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

        // Uses the account cached on the device; no request is made here to fetch it.
        Account ac = new UserSetting(getContext()).getCacheUserAccount();
        if (ac.getAccountEmail() != null) {
            String email = ac.getAccountEmail();
            if (mAuthorize) {
                // The server's page links the account and tells the user when it is done.
                String webpage = getString(R.string.aws_server) + getString(authUrlMap().get(mPlatform), email);
                myWebView.loadUrl(webpage);
            } else {
                showProgressbar(true);
                String webpage = getString(R.string.aws_server) + getString(deauthUrlMap().get(mPlatform), email);
                // Read through mContext so the same string is available inside the callback.
                final String serviceProvider = mContext.getString(platformNameMap().get(mPlatform));
                // The callback hides the progress bar, reports the result in a dialog and then
                // leaves the screen, whatever the outcome.
                AWSHTTPOperation aws = new AWSHTTPOperation(new AWSHTTPOperationListener() {
                    @Override
                    public void AWSHTTPOperationListenerDone(String response) {
                        showProgressbar(false);
                        Log.d(TAG, "Response " + response);
                        // A null response is taken as no connection to the service.
                        if (response == null) {
                            showMessage(mContext, mContext.getString(R.string.Error),
                                    mContext.getString(R.string.Cannot_connect_to_, serviceProvider));
                        } else {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // Only the exact status "Success" counts; any other status shows
                                // the server's "error" text as the message.
                                if (jObj.getString("status").equals("Success")) {
                                    showMessage(mContext, mContext.getString(R.string.success_deauth_from_s, serviceProvider),
                                            mContext.getString(R.string.deauthorized_from_s, serviceProvider));
                                } else {
                                    showMessage(mContext, mContext.getString(R.string.Fail_deauth_from_s, serviceProvider),
                                            jObj.getString("error"));
                                }
                            } catch (JSONException e) {
                                // A missing "status" or "error" key, or a body that is not JSON,
                                // lands here and gives the generic failure message.
                                Log.e(TAG, "Error parsing data " + e.toString());
                                showMessage(mContext, mContext.getString(R.string.Error),
                                        mContext.getString(R.string.Fail_deauth_from_s, serviceProvider));
                            }
                        }
                        // Pops only when the fragment still has a manager and the state is not
                        // saved, because popping after the state is saved would throw.
                        if (getFragmentManager() != null && !getFragmentManager().isStateSaved())
                            getFragmentManager().popBackStackImmediate();
                    }
                }, serviceProvider, true);
                // The progress bar stays visible until the callback runs.
                aws.deauth(webpage);
            }
        } else {
            // With no email no page is loaded and no request is sent; the drawer is still locked
            // below.
            AppDialog.CreateDialogBox(getString(R.string.message_cannot_find_user), getContext());
        }

        //lock drawer
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        // The drawer stays locked until the settings menu unlocks it when the back stack is empty
        // again.
        return v;
    }

    // show progressbar
    public void showProgressbar(boolean isDataStreamingOn) {
        // Touches the view, so it must be called on the UI thread after onCreateView.
        progressBar.setVisibility(isDataStreamingOn ? View.VISIBLE : View.GONE);
    }
}
