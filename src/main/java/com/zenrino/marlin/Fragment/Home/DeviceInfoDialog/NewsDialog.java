/*
 * Shows a list of news items one page at a time: each page gets a localized title and the item's
 * URL loaded into a web view, while the confirm button stays disabled until the page has been
 * scrolled to its end or fits on screen, or, for consent items, until the checkbox is ticked.
 * Pressing it stores the item's ID as read, writes the consent time and news ID to the user's row
 * on a background thread for consent items, then shows the next item or pops the fragment off the
 * back stack. The list is handed over only by newInstance and must be non-empty before the view is
 * created, since the first page is read at once.
 */
package com.zenrino.marlin.Fragment.Home.DeviceInfoDialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.zenrino.marlin.Object.CustomUI.ObservableWebView;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.AppNewsfeedTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsDialog extends Fragment {

    private static final String TAG = NewsDialog.class.getSimpleName();
    /**
     * Index into news of the item on screen; advanced only by the confirm button and never past
     * the last index.
     */
    private int pageCounter = 0;
    /**
     * Set in onAttach and used to build UserSetting, including from the consent thread.
     */
    private Context context;
    private static final String ARG_CONTEXT = "ARG_CONTEXT";

    /**
     * Held in a field rather than the argument bundle, so it exists only on instances built
     * through newInstance.
     */
    private List<AppNewsfeedTable> news;

    private View rootView;
    private Button btnGotIt;
    private TextView title;
    private TextView btnClose;
    private ObservableWebView webView;
    private ProgressBar progressBar;
    private CheckBox checkbox;
    private View checkboxView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public static NewsDialog newInstance(List<AppNewsfeedTable> newsList) {
        Bundle args = new Bundle();
        NewsDialog fragment = new NewsDialog();
        fragment.news = newsList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        rootView = inflater.inflate(R.layout.fragment_news_dialog2, container, false);

        // Setup any handles to view objects here
        btnClose = (TextView) rootView.findViewById(R.id.btnClose);
        btnGotIt = (Button) rootView.findViewById(R.id.btnGotIt);
        webView = (ObservableWebView) rootView.findViewById(R.id.webview);
        title = (TextView) rootView.findViewById(R.id.title);
        checkbox = (CheckBox) rootView.findViewById(R.id.checkbox);
        checkboxView = rootView.findViewById(R.id.checkboxView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before pageCounter is advanced below, so the consent thread records the
                // item that was on screen when the button was tapped, not the next one.
                final int readNewsId = news.get(pageCounter).getNewsID();
                (new UserSetting(context)).setNewsVerAlreadyRead(readNewsId);

                // getRecordGDPRConsent returns a boxed Boolean; null counts the same as false.
                if (news.get(pageCounter).getRecordGDPRConsent() != null && news.get(pageCounter).getRecordGDPRConsent()) {
                    // The database load and save run off the main thread; failures are only
                    // logged, and the page advances at once without waiting for them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MarlinUserTable userTable = new MarlinUserTable();
                            userTable.setUserID(new UserSetting(context).getCacheUserEmail());
                            try {
                                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                                MarlinUserTable loaded = dynamoDBMapper.load(MarlinUserTable.class, new UserSetting(context).getCacheUserEmail());
                                // Without a user row there is nothing to record the consent on.
                                if (loaded == null)
                                    return;
                                userTable = loaded;
                                // Stored in whole seconds, e.g. 5,999 ms becomes 5.
                                userTable.setGDPRConsentTime(System.currentTimeMillis() / 1000);
                                userTable.setGDPRConsentNewsID(readNewsId);
                                dynamoDBMapper.save(userTable);
                            } catch (Exception e) {
                                Log.e(TAG, "Saving consent failed", e);
                            }
                        }
                    }).start();
                }

                // Example: with three items, pages 0 and 1 advance to the next item; on page 2 the
                // fragment closes.
                if (pageCounter < news.size() - 1) {
                    pageCounter++;
                    showNews();
                }
                else {
                    close();
                }
            }
        });
        webView.setOnScrollChangeListener(new ObservableWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // ScrollY here is y offset
                int maxY = (int)Math.floor(webView.getContentHeight() * webView.getScale());
                // The 10 px slack counts a page as read slightly before the exact end: with maxY
                // 2000 and a view 800 high, a scrollY of 1190 already enables the button.
                if (scrollY + webView.getHeight() + 10 >= maxY) {
                    // reached bottom
                    Log.d(TAG, scrollY + " " + webView.getContentHeight() + " " + webView.getScaleY());
                    // Consent pages are unlocked only by the checkbox, so reaching the bottom does
                    // not enable them.
                    if (checkboxView.getVisibility() != View.VISIBLE) {
                        btnGotIt.setEnabled(true);
                        btnGotIt.setAlpha(1.0f);
                    }
                }

            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // showNews hid the view and showed the spinner until this load completes.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // Check size of news content to see if exceed the height of web view
                int maxY = (int)Math.floor(webView.getContentHeight() * webView.getScaleY());
                // The second test enables the button at once when the whole page fits in the view,
                // since such a page cannot be scrolled to fire the scroll listener.
                if (webView.getScrollY() - webView.getHeight() + 10 >= maxY ||
                        webView.getContentHeight() * webView.getScaleY() <= webView.getHeight()) {
                    // reached bottom
                    Log.d(TAG, webView.getScrollY() + " " + webView.getContentHeight() + " " + webView.getScaleY());
                    if (checkboxView.getVisibility() != View.VISIBLE) {
                        btnGotIt.setEnabled(true);
                        btnGotIt.setAlpha(1.0f);
                    }
                }
            }
        });

        // Runs before the checkbox listener is attached, so the setChecked(false) in the first
        // showNews triggers no listener.
        showNews();

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Unticking disables the button again, so a consent page needs the box ticked at
                // the moment of pressing.
                btnGotIt.setEnabled(isChecked);
                btnGotIt.setAlpha(isChecked ? 1.0f : 0.5f);
            }
        });

        return rootView;
    }

    private void showNews() {
        // Each page starts locked; the scroll, page-load or checkbox handlers unlock it.
        btnGotIt.setEnabled(false);
        btnGotIt.setAlpha(0.5f);

        if (news.get(pageCounter).getRecordGDPRConsent() != null && news.get(pageCounter).getRecordGDPRConsent()) {
            // show GDPR layout related view
            checkboxView.setVisibility(View.VISIBLE);
            checkbox.setChecked(false);
            btnGotIt.setText(R.string.i_agree);
        }
        else {
            // show general news layout
            checkboxView.setVisibility(View.GONE);
            btnGotIt.setText(R.string.got_it);
        }

        String lang = Locale.getDefault().getLanguage();
        if (news.get(pageCounter).getLocalizedTitle() != null) {
            // Only Chinese gets a region suffix: with language zh and country TW the key zh_TW is
            // used if the title map has it, otherwise zh_HK; other languages look up the bare
            // code, such as en.
            if (lang.equals("zh")) {
                String cnt = Locale.getDefault().getCountry() != null ? Locale.getDefault().getCountry() : "HK";
                lang += "_";
                lang += news.get(pageCounter).getLocalizedTitle().get(lang + cnt) != null ? cnt : "HK";
            }
            // Falls back to the plain title when the map has no entry for the chosen key.
            title.setText(news.get(pageCounter).getLocalizedTitle().get(lang) != null ?
                    news.get(pageCounter).getLocalizedTitle().get(lang) : news.get(pageCounter).getTitle());
        }
        else {
            title.setText(news.get(pageCounter).getTitle());
        }

        // Without a URL the web view keeps whatever the previous page loaded, and the button stays
        // locked until scrolled or ticked.
        if (news.get(pageCounter).getURL() != null) {
            Log.d(TAG, "display news language = " + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
            webView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // lang is sent as chosen for the title, so zh stays bare when there is no localized
            // title map; t holds the current time in milliseconds, making each request URL
            // different.
            webView.loadUrl(news.get(pageCounter).getURL() + "?lang=" + lang + "&t=" + String.valueOf((new Date()).getTime()));
            Log.d(TAG, webView.getUrl());
        }
    }


    private void close() {
        // When no manager is returned the close request does nothing.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStackImmediate();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
