/*
 * Shows a device's history graph as an SVG served by a Zibase server, embedded in a WebView.
 * onCreate resolves the device from the "devuid" extra and sets up the toolbar and the WebView.
 * The WebView's client switches the progress indicator and sets pageLoaded once a page finishes.
 * onResume calls loadGraph until that flag is set. loadGraph picks an SVG size from the screen and
 * a graph type from the device class, builds the server address from the device's Zibase
 * connector, and loads a small HTML page that embeds it.
 */
package com.galnono.common.graph;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout.LayoutParams;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;

import java.util.Date;

/**
 * JavaScript is turned on in the WebView below, which this annotation acknowledges for lint.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ZiGraphActivity extends KioskActivity {

    // Data holder
    private IHDevice device = null;

    // Viewer
    private WebView webView = null;
    /**
     * Set by onPageFinished; once true, onResume stops reloading the graph.
     */
    private boolean pageLoaded = false;

    // Start time for the SVG graph
    long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mKioskAllowBack = true;

        IHMain ihm = ((IHApplication) getApplicationContext()).getIHMain();

        // Load device -------------------------

        Bundle extras = getIntent().getExtras();
        String devUid = extras.getString("devuid");
        if (devUid != null) {
            // Any lookup failure is swallowed and leaves device null; loadGraph then logs an error
            // and shows nothing.
            try {
                device = ihm.findDeviceFromUniqueID(devUid);
            } catch (Exception e) {
            }
        }

        // Set window features
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set window title
        if (device != null) setTitle(device.getName());
        // requestWindowFeature above must run before setContentView for the progress feature to
        // take effect.
        setContentView(LayoutRes.activity_graphzibase);

        Toolbar toolbar = (Toolbar) findViewById(IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // Webview -------------------------------------
        webView = (WebView) findViewById(IdRes.svgView);
        webView.setBackgroundColor(Color.BLACK);

        // Enable JavaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Add listeners
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                ZiGraphActivity.this.setProgressBarIndeterminateVisibility(false);
                pageLoaded = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ZiGraphActivity.this.setProgressBarIndeterminateVisibility(true);
            }
        });

        // Whole seconds since the epoch, fixed at creation and sent as the t parameter, so every
        // reload in this activity requests the same address; for example 1700000000123 ms becomes
        // 1700000000.
        startTime = (new Date().getTime() / 1000);
        IHUtils.logInfo("IH_ZiGraphActivity", "onCreate()");
    }

    public void onResume() {
        super.onResume();
        setProgressBarIndeterminateVisibility(false);
        // A page that is already loaded is not fetched again when returning to the screen.
        if (!this.pageLoaded) loadGraph();
    }

    /**
     * Load the graph
     */
    public void loadGraph() {
        if (device == null) {
            IHUtils.logError("IH_ZiGraphActivity", "displaygraph device is null");
            return;
        }

        // The device's connector must be an IHConn_ZiBase, otherwise this cast throws
        // ClassCastException.
        final IHConn_ZiBase connector = (IHConn_ZiBase) device.getConnector();

        // SVG params -------------------------------
        WindowManager wm = (WindowManager) getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int w, h;
        String size_param;
        // The smaller screen side decides the size. For example, 1080x1920 has a minimum of 1080,
        // over 1000, so it gets medium at 510x680; 720x1280 gets small at 300x400.
        if (Math.min(size.y, size.x) > 1000) {
            // Medium SVG Graph
            size_param = "medium";
            w = 510;
            h = 680;
        } else {
            size_param = "small";
            w = 300;
            h = 400;
        }

        // Type has to match the device type
        String svg_type = "temperature";
        // The first matching device class wins; any device of another class keeps the temperature
        // type.
        if (device instanceof DevTempHygro) svg_type = "temperature";
        else if (device instanceof DevRain) svg_type = "rain";
        else if (device instanceof DevWind) svg_type = "wind";
        else if (device instanceof DevElectricity) svg_type = "power";
        else if (device instanceof DevUV) svg_type = "light";

        // The address combines the connector's ziServer and ziDevice, the device's raw id, the
        // chosen size and type, and startTime; the language parameter is always fr.
        String url = "http://" + connector.ziServer + "/m/histogram/sensor_svg.php?lang=fr&device=" + connector.ziDevice + "&id="
                + device.getRawId() + "&size=" + size_param + "&type=" + svg_type + "&t=" + startTime;
        String html = "<html><head></head><body><center><embed src=\"" + url + "\"" + " type=\"image/svg+xml\"";
        html += " width=\"" + w + "\" height=\"" + h + "\"/></center></body></html>";
        // The WebView fills its parent, while the embedded SVG keeps the fixed w by h size chosen
        // above.
        webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        webView.loadData(html, "text/html", "UTF-8");
    }

    /************************************
     * Option Menu
     ***********************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
