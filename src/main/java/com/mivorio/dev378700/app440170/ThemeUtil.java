package com.mivorio.dev378700.app440170;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours from themes: the screens read their control colours from the theme that
 * R.attr.toolbar_theme names, so the controls match the toolbar.
 */
final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when the theme has none.
     */
    static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the theme themeId laid over its own, to read that theme's colours.
     */
    static Context getThemeRes(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour, white when the theme has none.
     */
    static int getBaseColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or baseColor when the theme has none.
     */
    static int getAltColor(Context themed, int baseColor) {
        return getAttrColor(themed, android.R.attr.textColorSecondary, baseColor);
    }

    /**
     * The colour the context's theme gives the attribute, 0 when it has none.
     */
    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
