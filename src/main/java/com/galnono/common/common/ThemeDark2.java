/*
 * Dark theme variant with square selector cards on an opaque near-black page; it overrides every
 * base getter of ThemeDark, and its zero radius makes hasCardShadow true.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.galnono.common.R;

/**
 * Theme class holding theme-specific data (background, border radius...)
 */
public class ThemeDark2 extends ThemeDark
{
    /**
     * Its own field because ThemeDark's typeface is private; it is created the same way and
     * returned by getTypeface.
     */
    private Typeface typeface2 = null;

    public ThemeDark2(Context context)
    {
        super(context);
        typeface2 = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    @Override
    public int getCardBackground(boolean isClickable)
    {
        return R.drawable.dark2_card_selector;
    }

    @Override
    public int getRedBackground()
    {
        return R.drawable.dark2_card_selector_redbg;
    }

    @Override
    public int getBlueBackground()
    {
        return R.drawable.dark2_card_selector_bluebg;
    }

    @Override
    public int getBorderRadius()
    {
        // A fixed 0 instead of the dimension, which also sets getCornerRadius and the shadow
        // check.
        return 0;
    }

    @Override
    public boolean isLight()
    {
        return false;
    }

    @Override
    public int getBackgroundColor()
    {
        // Opaque, unlike the transparent 0 of ThemeDark.
        return Color.parseColor("#161616");
    }

    @Override
    public int getThemeResId()
    {
        return R.style.IHAppTheme;
    }

    @Override
    public int getTextColor()
    {
        return Color.parseColor("#FFFFFF");
    }

    @Override
    public int getDividerResId()
    {
        return android.R.drawable.divider_horizontal_dark;
    }

    @Override
    public Typeface getTypeface()
    {
        return typeface2;
    }
}
