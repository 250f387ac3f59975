/*
 * Dashboard widget that shows a configured web page in an IHWebView. In demo mode, or when no URL
 * is set, it shows a placeholder card instead. onAttachedToWindow wires up the view, loads the
 * page through loadURL and starts a ReloadWebView timer when a refresh period is given; the focus
 * callbacks stop and restart that cycle. The mParams map is shared state: it supplies the URLs and
 * credentials, and it receives the scroll offsets that myClient restores after each finished load.
 * mLoading and mLoadTime are set by loadURL, the timer and myClient, and they decide when scroll
 * events are recorded.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetGenWebDash extends IHDashGenericWidget implements IWidgetConfigurable {

    private static final String TAG = "IH_WidgetGenWebDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gen_web_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_gen_web_dash_desc;

    /**
     * Keys into mParams, whose values are all strings: the two URLs, the HTTP auth login, the
     * refresh period in seconds, the scroll-memory flag read with Boolean.valueOf, and the saved
     * scroll offsets.
     */
    public static final String PARAM_WWW_USR = "www-usr";
    public static final String PARAM_WWW_PWD = "www-pwd";
    public static final String PARAM_WWW_EXT = "www-ext";
    public static final String PARAM_WWW = "www";
    public static final String PARAM_WWW_REFRESH = "www-refresh";
    public static final String PARAM_WWW_MEMSCROLL = "www-memscroll";
    public static final String PARAM_WWW_SCROLLX = "www-scrollx";
    public static final String PARAM_WWW_SCROLLY = "www-scrolly";

    private IHWebView mWeb;
    /**
     * True from the start of a load or timer reload until a non-redirected onPageFinished or
     * cancelReload; scroll events are not saved while it is set.
     */
    private boolean mLoading = false;
    /**
     * Wall-clock milliseconds of the last non-redirected page finish; it stays 0 until then, so
     * the one-second scroll guard passes as soon as nothing is loading.
     */
    private long mLoadTime = 0;

    /**
     * Current periodic reload task, if any; it is cancelled before a new one replaces it, so no
     * older Timer keeps firing.
     */
    private ReloadWebView reloadableWebView;

    public WidgetGenWebDash(Context context) {
        this(context, null);
    }

    public WidgetGenWebDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Placeholder path: demo mode, missing params or a blank www value shows a static card
        // instead of a page, and mWeb stays null, so later loadURL calls return early and reload
        // only logs an error.
        if (isDemoMode() || mParams == null || mParams.get(PARAM_WWW) == null || mParams.get(PARAM_WWW).trim().equals("")) {
            View internal = findViewById(AppResources.IdRes.dashwidget_inner);

            if (internal != null) {
                internal.setVisibility(View.GONE);
            } else {
                // Without the inner container, every child is removed so the placeholder card is
                // the only content.
                try {
                    removeAllViews();
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not removeallviews", e);
                }
            }

            // isInEditMode is true only inside layout design tools, so the card is built only at
            // run time.
            if (!isInEditMode()) {
                View v = activity.getLayoutInflater().inflate(AppResources.LayoutRes.icondemo_dash_widget, null);

                // Background & theme
                View bg = v.findViewById(AppResources.IdRes.dashwidget_bg);
                // The card background follows the theme and the dashboard's edit state; a
                // non-positive resource id clears the background instead.
                int bgRes = mIHm.mCurTheme.getDashWidgetBackground(((DashboardActivity) activity).isEditMode());
                if (bgRes > 0) {
                    bg.setBackgroundResource(bgRes);
                } else {
                    bg.setBackgroundDrawable(null);
                }
                View shadow = v.findViewById(AppResources.IdRes.card_shadow_layout);
                shadow.setVisibility(mIHm.mCurTheme.hasCardShadow() ? VISIBLE : GONE);

                // The card fills its parent with a 10 px margin on each side.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lparams.setMargins(10, 10, 10, 10);
                v.setLayoutParams(lparams);

                ImageView imgView = (ImageView) v.findViewById(AppResources.IdRes.imageView1);
                imgView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_WEB.dash, 0));
                TextView errmsg = (TextView) v.findViewById(AppResources.IdRes.errmsg);
                errmsg.setText("Web Page");

                addView(v);
            }
            return;
        }

        mWeb = (IHWebView) findViewById(AppResources.IdRes.webView);
        if (mWeb != null) {
            mWeb.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showPopupMenu();
                    return true;
                }
            });

            // Stores the offset only when scroll memory is on, no load is running and more than
            // 1000 ms have passed since the last finished load; for example, with a finish at
            // t=5000 a scroll at t=5600 is ignored and one at t=6200 is kept, so scrolls right
            // after a saved position is restored are not written back.
            mWeb.setOnScrollChangedCallback(new IHWebView.OnScrollChangedCallback() {
                @Override
                public void onScroll(int x, int y) {
                    long delta = new Date().getTime() - mLoadTime;
                    if (mParams.get(PARAM_WWW_MEMSCROLL) != null) {
                        if (Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
                            if (delta > 1000 && !mLoading) {
                                mParams.put(PARAM_WWW_SCROLLX, String.valueOf(x));
                                mParams.put(PARAM_WWW_SCROLLY, String.valueOf(y));
                            }
                        }
                    }
                }
            });
            mWeb.setWebViewClient(new myClient());
            WebSettings ws = mWeb.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);

            DashboardActivity da = (DashboardActivity) activity;
            // An index of -1 is treated like the current page, so the page loads at once; on any
            // other page nothing is loaded here.
            int dashPageIndex = getDashPageIndex();

            // Only load the page when it is on the current dashboard page
            if (dashPageIndex == -1 || dashPageIndex == da.getCurrentPageIndex()) {
                // A reattached widget may still hold a running task, and stopping it first keeps
                // only one timer alive.
                if (reloadableWebView != null) {
                    reloadableWebView.cancelReload();
                }
                loadURL();

                if (mParams != null) {
                    if (mParams.get(PARAM_WWW_REFRESH) != null) {
                        if (!mParams.get(PARAM_WWW_REFRESH).equals("")) {
                            try {
                                // For example, "30" schedules a reload every 30 s, the first after
                                // 30 s; "0" or "-5" only logs a warning, and "abc" logs the parse
                                // error; in each of these three cases no new timer starts.
                                int refreshValue = Integer.parseInt(mParams.get(PARAM_WWW_REFRESH));
                                if (refreshValue > 0) {
                                    reloadableWebView = new ReloadWebView(activity, refreshValue, mWeb);
                                } else {
                                    IHUtils.logWarning(TAG, "Invalid refresh value " + String.valueOf(refreshValue));
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Unable to parse refresh delay: " + mParams.get(PARAM_WWW_REFRESH), e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onWidFocusLost() {
        if (mParams != null && mParams.get(PARAM_WWW_MEMSCROLL) != null
                && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
            // Force scroll position to be saved now
            ((DashboardActivity) activity).savePages(true);
        }
        // Stopping the timer keeps an unfocused widget from reloading in the background.
        if (reloadableWebView != null) {
            reloadableWebView.cancelReload();
        }
    }

    /**
     * Restarts the cycle: stops any old timer, loads the page again, then schedules a new
     * ReloadWebView. Unlike onAttachedToWindow, it passes a non-positive refresh value straight
     * through, and ReloadWebView turns that value into 5 s.
     */
    @Override
    public void onWidFocusGet() {
        if (reloadableWebView != null) {
            reloadableWebView.cancelReload();
        }
        loadURL();
        if (mParams != null) {
            if (mParams.get(PARAM_WWW_REFRESH) != null) {
                if (!mParams.get(PARAM_WWW_REFRESH).equals("")) {
                    try {
                        reloadableWebView = new ReloadWebView(activity, Integer.parseInt(mParams.get(PARAM_WWW_REFRESH)), mWeb);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Unable to parse refresh delay: " + mParams.get(PARAM_WWW_REFRESH), e);
                    }
                }
            }
        }
    }

    private void loadURL() {
        if (mWeb == null) {
            return;
        }
        String url = mParams.get(PARAM_WWW);
        if (mIHm.isRemote()) {
            if (mParams.get(PARAM_WWW_EXT) == null || mParams.get(PARAM_WWW_EXT).equalsIgnoreCase("")) {
                // No external URL set. Defaulting to standard URL.
            } else {
                url = mParams.get(PARAM_WWW_EXT);
            }
        }
        // Set before loadUrl so that scroll events during the load are not saved; myClient clears
        // it when the page finishes.
        mLoading = true;
        mWeb.loadUrl(url);
    }

    /**
     * Compares the challenge host, ignoring case, with the host part of www and www-ext, so
     * scheme, port and path do not matter; a null host or an unset key never matches.
     */
    private boolean isConfiguredHost(String host) {
        for (String key : new String[]{PARAM_WWW, PARAM_WWW_EXT}) {
            String u = mParams.get(key);
            if (host != null && u != null && host.equalsIgnoreCase(Uri.parse(u.trim()).getHost())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateWidget() {

    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Two entries are appended after the base items: one opens the URL dialog through
        // configure, the other reloads the page.
        List<DialogItem> dtl = super.getConfigurationMenuItems();

        dtl.add(new IconItem() {
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                configure();
                return true;
            }

            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_wwwurl);
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_language_black_48dp;
            }
        });

        dtl.add(new IconItem() {
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                reload();
                return true;
            }

            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_reload);
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_refresh_black_48dp;
            }
        });

        return dtl;
    }

    @Override
    public void configure() {
        DashboardActivity da = (DashboardActivity) activity;
        // The widget's stored definition is found by its id and handed to WebPageDialog for
        // editing.
        DashWidgetDef wdef = da.findWidgetDefById(id);

        WebPageDialog wd = new WebPageDialog(da, wdef);
        wd.show();
    }

    public void reload() {
        if (mWeb != null) {
            mWeb.reload();
        } else {
            IHUtils.logError(TAG, "mWeb is null in widget");
        }
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        // Click and long-click are turned off on the page before the base edit handling, so the
        // page's long-click popup menu does not open while editing.
        if (mWeb != null) {
            mWeb.setClickable(false);
            mWeb.setLongClickable(false);
        }
        super.enterEditMode(listener);
    }

    /**
     * WebViewClient that keeps navigation inside this WebView, ends the loading state for mLoading
     * and mLoadTime, restores saved scroll offsets and answers HTTP auth challenges.
     */
    class myClient extends WebViewClient {
        private boolean isRedirected;

        /**
         * Each new page start clears the redirect mark set by shouldOverrideUrlLoading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isRedirected = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A finish that arrives while isRedirected is set leaves mLoading and the scroll
            // untouched; only a finish after a fresh start ends the load.
            if (!isRedirected) {
                mLoading = false;
                mLoadTime = new Date().getTime();

                if (mParams.get(PARAM_WWW_MEMSCROLL) != null) {
                    if (Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
                        if (mParams.get(PARAM_WWW_SCROLLX) != null) {
                            if (!mParams.get(PARAM_WWW_SCROLLX).equalsIgnoreCase("")) {
                                // Saved offsets are integers stored as strings; blank values are
                                // skipped.
                                view.setScrollX(Integer.parseInt(mParams.get(PARAM_WWW_SCROLLX)));
                            }
                        }
                        if (mParams.get(PARAM_WWW_SCROLLY) != null) {
                            if (!mParams.get(PARAM_WWW_SCROLLY).equalsIgnoreCase("")) {
                                view.setScrollY(Integer.parseInt(mParams.get(PARAM_WWW_SCROLLY)));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Every navigation is loaded into this same WebView and reported as handled; the mark
         * makes onPageFinished ignore finishes until the next onPageStarted.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            isRedirected = true;
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Challenges from the configured www or www-ext host get www-usr and www-pwd.
            if (!isConfiguredHost(host)) {
                // A challenge from any other host is cancelled rather than answered.
                handler.cancel();
                return;
            }
            handler.proceed(mParams.get(PARAM_WWW_USR), mParams.get(PARAM_WWW_PWD));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
            super.onReceivedSslError(view, handler, err);
        }
    }

    /**
     * TimerTask that owns its own Timer and reloads the WebView every given number of seconds. A
     * TimerTask can be scheduled only once, so each restart builds a new instance instead of
     * rescheduling an old one.
     */
    protected class ReloadWebView extends TimerTask {
        Activity context = null;
        WebView webView;
        Timer timer;

        public ReloadWebView(Activity context, int reloadDelaySeconds, WebView webView) {
            this.context = context;
            this.webView = webView;

            timer = new Timer();

            // A non-positive delay falls back to 5 seconds; for example, 0 gives a first reload
            // after 5000 ms and then one every 5000 ms.
            if (reloadDelaySeconds <= 0) {
                reloadDelaySeconds = 5;
            }

            try {
                timer.schedule(this, reloadDelaySeconds * 1000, reloadDelaySeconds * 1000);
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Could not setup reload timer", e);
            }
        }

        @Override
        public void run() {
            // run executes on the Timer thread; a missing or finishing activity stops the cycle
            // instead of posting work.
            if (context == null || context.isFinishing()) {
                cancelReload();
                return;
            }
            // WebView calls must happen on the UI thread, so the reload is posted there.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        Log.d(TAG, "Reload started");
                        mLoading = true;
                        webView.reload();
                    }
                }
            });
        }

        /**
         * Cancels both this task and its Timer, which ends the Timer thread, and clears mLoading
         * so scroll saving can resume.
         */
        public void cancelReload() {
            cancel();
            timer.cancel();
            mLoading = false;
            Log.d(TAG, "Reload canceled");
        }
    }
}
