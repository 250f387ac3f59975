/*
 * Callbacks through which a snapshot loader reports its progress, whether it succeeded, and each
 * new bitmap.
 */
package com.galnono.common.camera;

import android.graphics.Bitmap;

public interface CameraImageListener {

    void onRefreshedImage(Bitmap b);
    void cameraImageDownloaded(boolean done);
    void cameraImageInProgress(boolean inProgress);

}
