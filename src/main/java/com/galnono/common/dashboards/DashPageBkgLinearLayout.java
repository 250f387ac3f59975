/*
 * Lets a LinearLayout serve as a Picasso Target, so a background image loaded by Picasso becomes
 * its background drawable. Failures are only logged, and nothing is shown while loading.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galnono.common.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DashPageBkgLinearLayout extends LinearLayout implements Target {
    public DashPageBkgLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Utils.logDebug("IH_DashPageBkg", "Background bitmap loaded ! " + from.name());
        // Wrapping the bitmap with the context's Resources gives the drawable the screen density
        // for scaling.
        Drawable d = new BitmapDrawable(getContext().getResources(), bitmap);
        setBackgroundDrawable(d);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        Utils.logError("IH_DashPageBkg", "Error loading bg bitmap");
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }
}
