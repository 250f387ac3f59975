/*
 * A dashboard widget that, when tapped outside demo mode and after any confirmation the base class
 * asks for, sends an HTTP GET or POST to a configured URL. setupWidget attaches the click handler.
 * The handler picks the local or external URL from mParams and passes it, with the credentials and
 * the method, to URLExecutor. doInBackground normalizes the URL's encoding, runs the request and
 * reduces the outcome to a status of 0, 1 or 2, which onPostExecute turns into a toast. The icon
 * and text overrides load an image through the shared downloader or set the button label, and the
 * configuration menu adds an entry that opens LaunchURLDialog for this widget's definition.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Generic URL launcher Widget that requests generic URLs.
 */
public class WidgetGenLaunchUrlDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon, IWidgetConfigurable {
    // Logging tag
    static final private String TAG = "IH_WidgetGenLaunchUrlDash";

    // ID of the layout resource associated with this widget
    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_gen_launchurl_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_gen_launchurl_dash_desc;

    /**
     * Guards the attach and detach hooks so their bodies run only once per attach/detach pair,
     * even if the framework calls them more than once.
     */
    private boolean mAttached = false;

    /**
     * Keys into mParams: the URL used locally, the URL used when remote, the credentials, and the
     * HTTP method name.
     */
    private static final String PARAM_WWW = "www";
    private static final String PARAM_WWW_EXT = "www-ext";
    private static final String PARAM_WWW_USR = "www-usr";
    private static final String PARAM_WWW_PWD = "www-pwd";
    private static final String PARAM_WWW_METHOD = "www-method";

    public WidgetGenLaunchUrlDash(Context context) {
        this(context, null);
    }

    public WidgetGenLaunchUrlDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        TextView bLaunch = findViewById(R.id.button);
        // The listener goes on the whole widget view, not only the button, and is set only when
        // the button exists and demo mode is off.
        if (!isDemoMode() && bLaunch != null) {
            this.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    trackWidgetAction();

                    askConfirmationIfNeeded(new IDashAction() {
                        public void performAction() {
                            String url = mParams.get(PARAM_WWW);
                            if (mIHm.isRemote() && mParams.get(PARAM_WWW_EXT) != null && !mParams.get(PARAM_WWW_EXT).equalsIgnoreCase(""))
                                url = mParams.get(PARAM_WWW_EXT);

                            // The argument order must match doInBackground, which reads params[0]
                            // to params[3] as URL, user, password and method.
                            new URLExecutor().launch(url, mParams.get(PARAM_WWW_USR), mParams.get(PARAM_WWW_PWD), mParams.get(PARAM_WWW_METHOD));

                            // This toast appears as soon as launch returns, so it does not reflect
                            // the result; the outcome toast comes later from onPostExecute.
                            Toast.makeText(getContext(), getContext().getString(R.string.toast_execurl_done), Toast.LENGTH_SHORT).show();
                        }
                        public void cancelAction() {}
                    });
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;

            if (isDemoMode()) {
                TextView bLaunch = findViewById(R.id.button);
                bLaunch.setClickable(false);
                bLaunch.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(mAttached) {
            mAttached = false;
            // Nothing to unbind
        }
    }

    @Override
    public void updateWidget() {
    }

    @Override
    public void changeIcons(Uri icon, int parent) {
        // Returns early when the requested icon matches the current one, so no image is reloaded.
        if (iconUnChanged(icon, parent)) return;
        ImageView iconBtn = findViewById(R.id.icon);
        // URI icons are applied only when parent is 0; other parent values are ignored.
        if (iconBtn != null && parent == 0) {
            mIHm.getDashIconsPicassoDownloader().load(icon).noFade().into(iconBtn);
        }
    }

    @Override
    public void changeIcons(int icon) {
        if (iconUnChanged(icon)) return;
        ImageView iconBtn = findViewById(R.id.icon);
        // The integer icon is converted through IHMain.dashIcon with a second argument of 0 before
        // it is loaded.
        if (iconBtn != null)
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(iconBtn);
    }

    @Override
    public void changeIconDefault() {
        // The default icon comes from the currently selected icon set's GEN_EXECURL entry.
        changeIcons(mIHm.mCurIcons.GEN_EXECURL.dash);
    }

    @Override
    public void changeActionText(String text) {
        TextView bLaunch = findViewById(R.id.button);
        if (bLaunch != null && text != null) {
            bLaunch.setText(text);
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText(activity.getString(R.string.button_launchscene));
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // The parent class's menu items are kept, and one entry is appended that opens the URL
        // configuration through configure().
        List<DialogItem> result = super.getConfigurationMenuItems();

        result.add(new IconItem() {
            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                configure();
                return true;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_wwwlaunchurl);
            }

            @Override
            public int getIconResource() {
                return R.drawable.ic_http_black_48dp;
            }
        });

        return result;
    }

    @Override
    public void configure() {
        // The cast requires the hosting activity to be a DashboardActivity; any other activity
        // throws ClassCastException.
        DashboardActivity da = (DashboardActivity) activity;
        DashWidgetDef w = da.findWidgetDefById(id);
        new LaunchURLDialog(da, w).show();
    }

    /*
     * Inner launcher task
     */

    public class URLExecutor extends IHAsyncTask<Object, Void, Integer> {
        /**
        * Performs an HTTP GET or POST request.
        * Params: URL, user, password and method.
        * Returns 0 on success, 1 on request error, 2 on URL error.
        */
        @Override
        protected Integer doInBackground(Object... params) {
            // The status stays 0 unless a non-200 response or an exception changes it.
            int st = 0;
            String url = (String) params[0];
            String usr = (String) params[1];
            String pwd = (String) params[2];
            String method = (String) params[3];

            final IHHttpClient client = new IHHttpClient(6000, false);
            // Credentials are set only when both the user and the password are non-null and
            // non-empty; a user without a password sends none.
            if (usr != null && pwd != null && !usr.equals("") && !pwd.equals(""))
                client.setCredentials(usr, pwd);

            try {
                try {
                    // A malformed URL string throws MalformedURLException here, which maps to
                    // status 2.
                    URL uri = new URL(url);
                    URI uri2 = null;
                    // Don't double-encode URLs already encoded
                    if (uri.getFile().contains("%")) {
                        try {
                            // If the encoded URL is already a valid URI, it is used unchanged and
                            // the re-encoding step below is skipped.
                            uri2 = uri.toURI();
                        } catch (URISyntaxException e) {
                            // Partly encoded, with illegal characters left: decoded, then encoded
                            // below.
                            uri = new URL(URLDecoder.decode(url, "UTF-8"));
                        }
                    }
                    // This URI constructor percent-encodes illegal characters in the path, query
                    // and fragment. That is why an already encoded URL is used as it is: "a%20b"
                    // would otherwise become "a%2520b". A missing port comes back as -1, which the
                    // constructor treats as unset.
                    if (uri2 == null) {
                        uri2 = new URI(uri.getProtocol(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getRef());
                    }
                    HttpRequestBase request;
                    // POST is matched case-insensitively. Any other value, including null,
                    // produces a GET.
                    if (method != null && method.equalsIgnoreCase("POST")) {
                        request = new HttpPost(uri2.toURL().toString());
                    } else {
                        request = new HttpGet(uri2.toURL().toString());
                    }
                    IHUtils.logInfo(TAG, "Sending request in " + method + ": " + uri2.toURL());
                    HttpResponse resp = client.execute(request);
                    // Only status 200 counts as success; any other code, such as 204 or 404, gives
                    // 1.
                    st = resp.getStatusLine().getStatusCode() == 200 ? 0 : 1;
                } catch(MalformedURLException mue) {
                    IHUtils.logErrorWithThrowable(TAG, "Error encoding URL", mue);
                    st = 2;
                } catch (URISyntaxException mue) {
                    IHUtils.logErrorWithThrowable(TAG, "Error encoding URL", mue);
                    st = 2;
                } catch (Exception e) {
                    // A ClientProtocolException caused by a ProtocolException is logged as a
                    // warning and treated as success (0). Every other exception gives 1.
                    if (e instanceof ClientProtocolException && e.getCause() instanceof ProtocolException) {
                        IHUtils.logWarningWithThrowable(TAG, "Ignoring ClientProtocolException error", e);
                        st = 0;
                    } else {
                        IHUtils.logErrorWithThrowable(TAG, "Error sending request", e);
                        st = 1;
                    }
                }
            }
            finally {
                // The client is closed whether or not the request succeeded. A failure while
                // closing is only logged and does not change st.
                if (client != null)
                    try { client.close(); } catch (Exception e) { IHUtils.logErrorWithThrowable(TAG, "issue while closing resources", e); }
            }

            return st;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            IHUtils.logDebug(TAG, "Request done");
            // Status 0, and any value other than 1 or 2, shows the OK message.
            int toastStr = R.string.toast_execurl_ok;
            if (result == 1)
                toastStr = R.string.toast_execurl_ko;
            if (result == 2)
                toastStr = R.string.toast_execurl_urlko;
            Toast.makeText(getContext(), toastStr, Toast.LENGTH_SHORT).show();
        }
    }
}
