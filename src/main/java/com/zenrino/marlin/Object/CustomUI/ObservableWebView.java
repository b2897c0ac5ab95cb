/*
 * Forwards every scroll change of the web view to at most one listener, after WebView's own
 * handling, passing the new and old offsets; with no listener set it scrolls as a plain WebView.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll position to a listener on every scroll change.
 */
public class ObservableWebView extends WebView {

    public interface OnScrollChangeListener {
        void onScrollChange(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * One slot only: setting a listener replaces the previous one, and null removes it.
     */
    private OnScrollChangeListener onScrollChangeListener;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        onScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
