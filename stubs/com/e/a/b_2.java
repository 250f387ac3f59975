// Stand-in for the Nest API client wrapper, which the app imports only under the obfuscated name
// com.e.a.b_2 (its real name is not known; not served by any registry). It talks to the Nest API
// over REST at the address of the app parameter nest_api: signing in reads the data tree with the
// user's access token as a Bearer token, and a subscriber gets the whole tree as JSON, first at
// once, then each time it has changed, read every 30 s on the main looper's clock. A failure is
// logged, never thrown.
package com.e.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.galnono.common.common.IHApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class b_2 {

    private static final String TAG = "NestApi";
    private static final long POLL_MS = 30000;

    private final String apiUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String token;
    private volatile e_2.b_2 subscriber;
    private String last;

    /** Reads the data tree for the subscriber, and again POLL_MS later. */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            final e_2.b_2 listener = subscriber;
            if (listener == null) {
                return;
            }
            handler.postDelayed(this, POLL_MS);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String json = read(token);
                    synchronized (b_2.this) {
                        if (json == null || json.equals(last) || listener != subscriber) {
                            return;
                        }
                        last = json;
                    }
                    listener.onUpdate(json);
                }
            }).start();
        }
    };

    public b_2(Context context) {
        String url = ((IHApplication) context.getApplicationContext()).getIHMain().getInternalParam("nest_api");
        apiUrl = (url != null) ? url : "https://developer-api.nest.com";
    }

    /**
     * Signs out.
     */
    public void a() {
        b();
        token = null;
    }

    /**
     * Signs in with the access token: the data tree is read with it, and the listener hears the
     * authentication once the API has accepted it.
     * @return 0 when signed in, -1 without a token or when the API refused it or could not be reached
     */
    public int a(String token, Firebase.AuthStateListener listener) {
        if (token == null || token.isEmpty() || read(token) == null) {
            return -1;
        }
        this.token = token;
        listener.onAuthStateChanged(new AuthData(token, 0, null, "nest", new HashMap<String, Object>(), new HashMap<String, Object>()));
        return 0;
    }

    /**
     * Subscribes to the whole data tree, replacing any earlier subscription.
     */
    public void a(final e_2.b_2 listener) {
        b();
        synchronized (this) {
            last = null;
        }
        subscriber = listener;
        handler.post(poll);
    }

    /**
     * Ends the subscription.
     */
    public void b() {
        subscriber = null;
        handler.removeCallbacks(poll);
    }

    /** The data tree as JSON, or null (logged) when the API refuses the token or cannot be reached. */
    private String read(String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(apiUrl + "/").openConnection();
            try {
                c.setConnectTimeout(20000);
                c.setReadTimeout(20000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + token);
                int status = c.getResponseCode();
                if (status != 200) {
                    Log.w(TAG, "Nest API refused the data tree: HTTP " + status);
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                InputStream in = c.getInputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                return out.toString("UTF-8");
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Nest API not reached at " + apiUrl, e);
            return null;
        }
    }
}
