/*
 * Light theme: selector-card drawables, a light grey page, dark grey text, the bright divider and
 * the light app style, while the typeface and alias methods come from ThemeDark.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;

import com.galnono.common.R;

/**
 * Theme class holding theme-specific data (background, border radius...)
 */
public class ThemeLight extends ThemeDark
{
    public ThemeLight(Context context)
    {
        super(context);
    }

    @Override
    public int getCardBackground(boolean isClickable)
    {
        return R.drawable.card_selector;
    }

    @Override
    public int getRedBackground()
    {
        return R.drawable.card_selector_redbg;
    }

    @Override
    public int getBlueBackground()
    {
        return R.drawable.card_selector_bluebg;
    }

    @Override
    public int getBorderRadius()
    {
        // 0 overrides the dimension, so hasCardShadow reports true for this theme.
        return 0;
    }

    @Override
    public boolean isLight()
    {
        // The only one of these four themes that reports true.
        return true;
    }

    @Override
    public int getBackgroundColor()
    {
        return Color.parseColor("#EEEEEE");
    }

    @Override
    public int getThemeResId()
    {
        return R.style.IHAppTheme_Light;
    }

    @Override
    public int getTextColor()
    {
        return Color.parseColor("#404040");
    }

    @Override
    public int getDividerResId()
    {
        return android.R.drawable.divider_horizontal_bright;
    }
}
