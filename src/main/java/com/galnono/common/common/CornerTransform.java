/*
 * Draws the source into a new bitmap of the same size, through a shader that clamps at the edges,
 * as a round rectangle inset by margin on every side. The ring outside that rectangle and the cut
 * corners stay transparent. key() puts both parameters in the cache key, so Picasso caches each
 * radius and margin pair on its own.
 */
package com.galnono.common.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation rounding the corners of an image (dashboard widget backgrounds follow
 * the theme's corner radius), leaving margin pixels transparent around it.
 */
public class CornerTransform implements Transformation {
    private final int radius;
    private final int margin;

    public CornerTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // E.g. a 100×80 source with margin 4 fills the rectangle from (4,4) to (96,76), with
        // corners of the given radius; the new ARGB_8888 bitmap starts fully transparent.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin),
                radius, radius, paint);

        // The output is always a new bitmap here, so the source is recycled once it has been
        // drawn.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "corners(radius=" + radius + ", margin=" + margin + ")";
    }
}
