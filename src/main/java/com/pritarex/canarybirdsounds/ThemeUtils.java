package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils
{
    /**
     * The resource a theme attribute points at, or 0 when the theme doesn't set it.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha.
     */
    public static int getDisabledColor(Context context, int color)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Math.round(Color.alpha(color) * alpha) << 24 | (color & 0xffffff);
    }
}
