package com.dalbevio.android.oauth2;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One call of a web API: a host ("https://host"), an HTTP method ("GET" or "POST"), the path on the
 * host (setMethod), its parameters in the order they were added and, for a token request, the
 * client credentials (setAuthLogin/setAuthPassword).
 * A GET request gives the URL a browser opens (getUrl); execute() sends the request and returns the
 * response body.
 */
public class WebApiRequest {

    protected final String host;
    protected final String httpMethod;
    protected final Context context;
    protected String method = "";
    protected final List<String[]> params = new ArrayList<String[]>();
    protected String authLogin;
    protected String authPassword;
    /**
     * true: the client id and secret are sent as body parameters (client_id, client_secret);
     * false: they are sent as HTTP Basic authentication.
     */
    protected boolean secret_in_body = false;

    public WebApiRequest(String host, String httpMethod, Context context) {
        this.host = host;
        this.httpMethod = httpMethod;
        this.context = context;
    }

    /** The path of the call on the host, e.g. "/oauth2/authorize". */
    public void setMethod(String method) {
        this.method = (method != null) ? method : "";
    }

    public void addParam(String name, String value) {
        params.add(new String[] { name, value });
    }

    /** The value of the first parameter of that name, or null. */
    public String getParam(String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    public void setAuthLogin(String authLogin) {
        this.authLogin = authLogin;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /** The address of the call: the host (as WebApiHelper resolves it) and the path. */
    public String getBaseUrl() {
        return WebApiHelper.resolveHost(context, host) + method;
    }

    /** The full URL; for a GET request the parameters are its query. */
    public String getUrl() {
        String query = buildQuery(false);
        if (!"GET".equalsIgnoreCase(httpMethod) || query.length() == 0) {
            return getBaseUrl();
        }
        String base = getBaseUrl();
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    private String buildQuery(boolean withSecret) {
        List<String[]> all = new ArrayList<String[]>(params);
        if (withSecret) {
            all.add(new String[] { "client_id", authLogin });
            all.add(new String[] { "client_secret", authPassword });
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] p : all) {
                if (p[1] == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Sends the request. A POST carries the parameters form-encoded in its body.
     * @return the response body, also for an error status (an OAuth2 server explains its refusal
     *         in a JSON body)
     * @throws IOException when the server cannot be reached
     */
    public String execute() throws IOException {
        boolean isPost = "POST".equalsIgnoreCase(httpMethod);
        boolean secretInBody = secret_in_body && authLogin != null;
        URL url = new URL(isPost ? getBaseUrl() : getUrl());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(isPost ? "POST" : "GET");
            conn.setRequestProperty("Accept", "application/json");
            if (!secretInBody && authLogin != null) {
                String creds = authLogin + ":" + (authPassword != null ? authPassword : "");
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(creds.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (isPost) {
                byte[] body = buildQuery(secretInBody).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                return bos.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
