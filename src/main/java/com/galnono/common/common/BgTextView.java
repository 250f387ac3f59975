package com.galnono.common.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * The TextView list widgets show their state values in (on/off, dim level, shutter position),
 * with the state's icon as its background. It is a Picasso Target: a loaded image becomes the
 * background.
 */
public class BgTextView extends TextView implements Target {

    public BgTextView(Context context) {
        super(context);
    }

    public BgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (errorDrawable != null) {
            setBackgroundDrawable(errorDrawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        if (placeHolderDrawable != null) {
            setBackgroundDrawable(placeHolderDrawable);
        }
    }
}
