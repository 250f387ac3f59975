/*
 * Background task that opens a camera's MJPEG stream over HTTP and hands it to an MjpegView. The
 * launch arguments are read by position as URL, user name and password. doInBackground delegates
 * to fetchStream, which returns a wrapped input stream or null. onPostExecute then closes the
 * progress dialog, if one was set, and configures the view on the UI thread.
 */
package com.galnono.common.camera;

import android.app.ProgressDialog;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class MjpegLoadTask extends IHAsyncTask<String, Void, Object> {

    private MjpegView view = null;
    private ProgressDialog progressDialog;

    @Override
    protected Object doInBackground(String[] urls) {
        return fetchStream(urls);
    }

    public MjpegLoadTask(MjpegView view) {
        this.view = view;
    }

    public void setProgressDialog(ProgressDialog pd) {
        progressDialog = pd;
    }

    /**
     * Needs at least three arguments. Credentials are applied only when both user name and
     * password are non-null, and AuthScope(null, -1) offers them for any host and port. Every
     * failure, including a null URL, yields null rather than an exception.
     */
    protected Object fetchStream(String... urls) {
        InputStream stream = null;
        MjpegInputStream res = null;
        if (urls[0] != null) {
            IHHttpClient httpclient = new IHHttpClient(15000, false, false);
            if (urls[1] != null && urls[2] != null) {
                httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(urls[1], urls[2]));
            }
            try {
                HttpResponse response = httpclient.execute(new HttpGet(URI.create(urls[0])));
                // A 401 releases the connection and returns null, the same as other failures.
                if (response.getStatusLine().getStatusCode() == 401) {
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    httpclient.close();
                    return stream;
                }
                // The body is left open and only wrapped, so frames can be read from it after this
                // task has finished.
                stream = response.getEntity().getContent();
                res = new MjpegInputStream(stream);
            } catch (ClientProtocolException e) {
                IHUtils.logDebug("IH_DoReadLive", "Request failed-ClientProtocolException " + urls[0]);
                res = null;
            } catch (IOException e) {
                IHUtils.logDebug("IH_DoReadLive", "Request failed-IOException " + urls[0]);
                res = null;
            } catch (Exception e) {
                IHUtils.logError("IH_DoReadLive", "Request failed-Exception " + urls[0]);
                res = null;
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Object result) {
        // With no progress dialog set, dismiss throws; the exception is ignored so the view is
        // still configured.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        // Runs on the UI thread, so the view can be changed here. A null result is passed through
        // as the source.
        view.setSource((MjpegInputStream) result);
        view.setDisplayMode(4);
        view.setShowDate(true);
    }
}
