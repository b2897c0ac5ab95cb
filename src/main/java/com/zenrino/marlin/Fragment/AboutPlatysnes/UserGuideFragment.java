/*
 * Shows the user guide in a WebView with JavaScript enabled, choosing the Japanese guide when the
 * default locale's country matches Locale.JAPAN and the general guide otherwise. It reuses the
 * support layout and sets no WebViewClient, so link navigation follows WebView's default handling.
 */
package com.zenrino.marlin.Fragment.AboutPlatysnes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.R;

import java.util.HashMap;
import java.util.Locale;

public class UserGuideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        HashMap<String,String> url = new HashMap<>();
        url.put(Locale.JAPAN.getCountry(),"http://guide.example/user-guide-jp");
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url.containsKey(Locale.getDefault().getCountry())?url.get(Locale.getDefault().getCountry()):"http://guide.example/user-guide");
        return view;
    }
}
