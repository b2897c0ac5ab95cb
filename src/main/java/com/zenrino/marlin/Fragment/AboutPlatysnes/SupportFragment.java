/*
 * Loads a support web page into a WebView with JavaScript enabled, choosing it by the default
 * locale's country: a country found in the map gets its own page, and any other country gets the
 * helpdesk page. The plain WebViewClient keeps link navigation inside this WebView.
 */
package com.zenrino.marlin.Fragment.AboutPlatysnes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.R;

import java.util.HashMap;
import java.util.Locale;

public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        HashMap<String,String> url = new HashMap<>();
        url.put(Locale.JAPAN.getCountry(),"https://www.support-jp.example/support/");
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        // With a default locale country of "JP", which equals Locale.JAPAN.getCountry(), the
        // Japanese page loads; "US" is not a key, so the helpdesk page loads.
        webView.loadUrl(url.containsKey(Locale.getDefault().getCountry())?url.get(Locale.getDefault().getCountry()):"https://helpdesk.example/helpdesk");

        return view;
    }
}
