/*
 * Subclasses WebView only to pass each scroll-position change, after the framework has handled it,
 * to one optional listener set through setOnScrollChangedCallback.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll position, so the web page widget can remember where the user
 * scrolled to.
 */
public class IHWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int x, int y);
    }

    /**
     * A single listener: a later call replaces it and null removes it.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback = null;

    public IHWebView(Context context) {
        super(context);
    }

    public IHWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IHWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new left and top offsets are passed on; with no callback the scroll behaves as
        // in a plain WebView.
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }
}
