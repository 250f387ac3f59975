/*
 * Background download of one camera snapshot, decoded into a bitmap and optionally stamped with
 * the current date and time. The launch arguments are a prepared HttpGet plus a user name and
 * password. doInBackground runs the request and decodes the image. onPostExecute then clears the
 * progress indicators on the UI thread, draws the stamp and delivers the bitmap. Progress and
 * outcome go to the listener, while the bitmap goes to the image view if one was given and
 * otherwise to the listener.
 */
package com.galnono.common.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;

import java.io.BufferedInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class SnapImageTask extends IHAsyncTask<Object, Void, Object> {

    private CameraSnapActivity activity = null;
    private SnapImageView imageView;
    private ProgressDialog progressDialog;
    private Boolean addTimestamp = true;
    private CameraImageListener listener = null;
    /**
     * A mutable RGB_565 bitmap is requested so the stamp can usually be drawn onto the decoded
     * image without a copy.
     */
    private BitmapFactory.Options decodeOptions = null;
    /**
     * The pattern always yields a 19-character string running from year to seconds.
     */
    SimpleDateFormat dateFormat;

    @SuppressLint("SimpleDateFormat")
    public SnapImageTask(SnapImageView view, CameraSnapActivity activity, boolean addTimestamp) {
        this.imageView = view;
        this.activity = activity;
        this.addTimestamp = addTimestamp;
        this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inMutable = true;
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void setListener(CameraImageListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread before the download, turning on the activity's indeterminate progress
     * and telling the listener a load is under way.
     */
    @Override
    protected void onPreExecute() {
        if (this.activity != null) {
            this.activity.setProgressBarIndeterminateVisibility(true);
        }
        if (this.listener != null) {
            this.listener.cameraImageInProgress(true);
        }
    }

    @Override
    protected Object doInBackground(Object... url) {
        Bitmap res = null;

        if (url[0] != null) {
            IHHttpClient httpclient = new IHHttpClient(15000, false, false);
            if (url[1] != null && url[2] != null) {
                httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials((String) url[1], (String) url[2]));
            }

            try {
                HttpGet request = (HttpGet) url[0];
                IHUtils.logDebug("IH_DoReadSnap", "Getting camimage : " + request.getURI().toString().replaceAll("[a-z]", "x").replaceAll("[0-9]", "Y"));

                HttpResponse response = httpclient.execute(request);

                // A 401 returns null without decoding, and the finally block still closes the
                // client.
                if (response.getStatusLine().getStatusCode() == 401) {
                    return res;
                }
                // decodeStream returns null for data it cannot decode, which ends the same way as
                // a failed request.
                res = BitmapFactory.decodeStream(new BufferedInputStream(response.getEntity().getContent()), null, decodeOptions);
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable("IH_DoReadSnap", "Error reading image ", e);
                res = null;
            } finally {
                httpclient.close();
            }

        }
        return res;
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        if (this.activity != null) {
            this.activity.setProgressBarIndeterminateVisibility(false);
        }
        if (this.listener != null) {
            this.listener.cameraImageInProgress(false);
        }

        // Stays null on failure, so the receiver is handed null.
        Bitmap resBitmap = null;

        if (result != null) {
            resBitmap = (Bitmap) result;
            if (this.addTimestamp) {
                String date = this.dateFormat.format(new Date());

                // If the decoder ignored the mutability request, the stamp goes on an ARGB_8888
                // copy and the original is recycled, because a Canvas needs a mutable bitmap.
                if (!resBitmap.isMutable()) {
                    resBitmap = ((Bitmap) result).copy(Bitmap.Config.ARGB_8888, true);
                    ((Bitmap) result).recycle();
                }

                try {
                    Canvas canvas = new Canvas(resBitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    int fontSize = 16;
                    paint.setTextSize(fontSize);
                    paint.setTypeface(Typeface.DEFAULT);
                    Rect bounds = new Rect();
                    paint.getTextBounds(date, 0, date.length(), bounds);
                    paint.setColor(Color.BLACK);
                    // Draws a black box 4 pixels larger than the text bounds at the top left, then
                    // white text offset by 2. For bounds of 150 by 12, the box is 154 by 16 and
                    // the baseline sits at y 14.
                    canvas.drawRect(0, 0, bounds.width() + 4, bounds.height() + 4, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(date, 2, bounds.height() + 2, paint);
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable("IH_DoReadSnap", "Error adding Time to snapshot", e);
                }
            }
        }

        // The outcome is taken from the raw result and reported before the bitmap is delivered.
        if (this.listener != null) {
            this.listener.cameraImageDownloaded(result != null);
        }
        // Only one receiver gets the bitmap.
        if (this.imageView != null) {
            this.imageView.onRefreshedImage(resBitmap);
        } else if (this.listener != null) {
            this.listener.onRefreshedImage(resBitmap);
        }
    }
}
