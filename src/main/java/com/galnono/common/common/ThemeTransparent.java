/*
 * ThemeDark with borderless card and alert drawables; radius, transparent background, text colour,
 * style and typeface are inherited.
 */
package com.galnono.common.common;

import android.content.Context;

import com.galnono.common.R;

/**
 * Theme class holding theme-specific data (background, border radius...)
 */
public class ThemeTransparent extends ThemeDark
{
    public ThemeTransparent(Context context)
    {
        super(context);
    }

    @Override
    public int getCardBackground(boolean isClickable)
    {
        // Only clickable cards keep the bordered drawable.
        return (isClickable ? R.drawable.round_border : R.drawable.round_border_noborder);
    }

    @Override
    public int getRedBackground()
    {
        return R.drawable.round_border_redbg_noborder;
    }

    @Override
    public int getBlueBackground()
    {
        return R.drawable.round_border_bluebg_noborder;
    }
}
