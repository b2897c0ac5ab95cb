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

/**
 * Shows the privacy policy in a WebView, chosen by the device locale's country.
 */
public class PrivacyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        HashMap<String,String> url = new HashMap<>();
        // Japan has its own page; every other country gets the default page.
        url.put(Locale.JAPAN.getCountry(),"https://www.support-jp.example/privacy/");
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(url.containsKey(Locale.getDefault().getCountry())?url.get(Locale.getDefault().getCountry()):"https://helpdesk.example/privacy");

        return view;
    }
}
