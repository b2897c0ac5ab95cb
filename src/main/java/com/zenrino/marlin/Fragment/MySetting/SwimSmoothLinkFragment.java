/*
 * Loads the Swim Smooth link page from a string resource into a WebView, with a progress bar shown
 * while each page loads, and locks the drawer while the screen is open. The settings menu unlocks
 * the drawer when the back stack empties.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.R;

// This fragment shows the Swim Smooth Guru page, where the user links the Guru account.
public class SwimSmoothLinkFragment extends Fragment {

    /**
     * Shown from page start to page finish by the WebViewClient below.
     */
    private ProgressBar progressBar;

    public SwimSmoothLinkFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the same layout as the platform authorization screens, which provides p_bar and
        // webview.
        View v = inflater.inflate(R.layout.fragment_strava_auth, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.p_bar);
        WebView webView = (WebView) v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // With this client, links open inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        // The URL comes entirely from the string resource; nothing user-specific is added.
        webView.loadUrl(getString(R.string.swimsmooth_link));

        //lock drawer
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        // The host activity must implement DrawerLocker or the cast above throws.
        return v;
    }
}
