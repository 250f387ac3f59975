package com.galnono.common.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galnono.common.IHUtils;

/**
 * Bitmap helpers for picked images.
 */
public class BitmapUtils {
    private static final String TAG = "IH_BitmapUtils";

    /**
     * Turns a bitmap decoded from the image file at srcPath the way the file's EXIF orientation
     * says (camera photos are often stored sideways). Returns the bitmap unchanged when the file
     * has no orientation, or null when bitmap is null.
     */
    public static Bitmap adjustToSource(String srcPath, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(srcPath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not read orientation of " + srcPath, e);
        }

        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            default:
                return bitmap;
        }

        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }
}
