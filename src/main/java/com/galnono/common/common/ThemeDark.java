/*
 * Base theme and also the dark theme itself: it returns drawable and style resource ids, colours,
 * a corner radius and a typeface for the UI to apply. Subclasses override the base getters; the
 * alias methods near the end call those getters, so each alias returns the subclass's value
 * without being overridden itself.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.galnono.common.R;

/**
 * Theme class holding theme-specific data (background, border radius...)
 */
public class ThemeDark
{
    private int borderRadius = 0;
    private Typeface typeface = null;

    public ThemeDark(Context context)
    {
        // Read once, in pixels, from the shared dimension; subclasses that override
        // getBorderRadius ignore it.
        borderRadius = context.getResources().getDimensionPixelSize(R.dimen.dash_roundborder_radius);
        // Made once here and handed out by getTypeface rather than created on each call.
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    public int getCardBackground(boolean isClickable)
    {
        return (isClickable ? R.drawable.round_border : R.drawable.round_border);
    }

    public int getRedBackground()
    {
        return R.drawable.round_border_redbg;
    }

    public int getBlueBackground()
    {
        return R.drawable.round_border_bluebg;
    }

    public int getBorderRadius()
    {
        return borderRadius;
    }

    public boolean isLight()
    {
        return false;
    }

    public int getBackgroundColor()
    {
        // 0 is a fully transparent colour in ARGB.
        return 0;
    }

    public int getThemeResId()
    {
        return R.style.IHAppTheme;
    }

    public int getTextColor()
    {
        return Color.parseColor("#FFFFFF");
    }

    public int getDividerResId()
    {
        return android.R.drawable.divider_horizontal_dark;
    }

    public Typeface getTypeface()
    {
        return typeface;
    }

    //// The same values under the names the callers use ////

    public int getCardBackgroundResource(boolean isClickable)
    {
        return getCardBackground(isClickable);
    }

    public int getCardBackgroundRes(boolean isClickable)
    {
        return getCardBackground(isClickable);
    }

    public int getDashWidgetBackground(boolean isClickable)
    {
        return getCardBackground(isClickable);
    }

    /** The background a widget flashes to (rain alert). */
    public int getBackgroundResId()
    {
        // Returns getBlueBackground, so each theme's own blue drawable is used.
        return getBlueBackground();
    }

    public int getAlertDrawableRes()
    {
        return getRedBackground();
    }

    public int getAlarmBackgroundResource()
    {
        return getRedBackground();
    }

    public int getCornerRadius()
    {
        return getBorderRadius();
    }

    /** The card themes (square cards, no rounded border) show a shadow under the cards. */
    public boolean hasCardShadow()
    {
        // True whenever the radius is 0: always for ThemeDark2 and ThemeLight, and for this class
        // and ThemeTransparent only if the dimension resolves to 0 px.
        return getBorderRadius() == 0;
    }

    public boolean isShadowVisible()
    {
        return hasCardShadow();
    }

    public int getDividerResource()
    {
        return getDividerResId();
    }

    public int getPageBackgroundColor()
    {
        return getBackgroundColor();
    }

    /** Background colour of a normal list item. */
    public int getItemBackgroundColor()
    {
        return getBackgroundColor();
    }

    public int getDefaultTextColor()
    {
        return getTextColor();
    }
}
