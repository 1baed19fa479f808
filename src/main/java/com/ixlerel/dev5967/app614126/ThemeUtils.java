/*
 * Offers two kinds of lookup. Theme attributes are resolved through the context's theme
 * (resolveResourceId, resolveColor). A style's text colours are read through a TypedArray that
 * getStyledAttributes obtains, and one colour getter must then consume it. Each getter recycles
 * the array after a single read, so an array can be passed to only one getter.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the activity's theme and from styles such as the toolbar theme.
 */
public final class ThemeUtils {
    /** Attributes read by getStyledAttributes, in the order the getters below index them. */
    private static final int[] TEXT_COLOR_ATTRS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, e.g. the style named by R.attr.toolbar_theme;
     * 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to its final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text colours of the given style. Pass the result to getPrimaryTextColor or
     * getSecondaryTextColor, which read it and recycle it.
     */
    public static TypedArray getStyledAttributes(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLOR_ATTRS);
    }

    /**
     * The style's primary text colour (the default colour of a colour state list), white when the
     * style sets none. Recycles the array.
     */
    public static int getPrimaryTextColor(TypedArray attributes) {
        // Index 0 is textColorPrimary in TEXT_COLOR_ATTRS. After this recycle the array cannot be
        // passed to the other getter.
        final int color = attributes.getColor(0, 0xFFFFFFFF);
        attributes.recycle();
        return color;
    }

    /**
     * The style's secondary text colour, defaultColor when the style sets none. Recycles the
     * array.
     */
    public static int getSecondaryTextColor(TypedArray attributes, int defaultColor) {
        // Index 1 is textColorSecondary in TEXT_COLOR_ATTRS.
        final int color = attributes.getColor(1, defaultColor);
        attributes.recycle();
        return color;
    }

    /**
     * The colour the theme attribute gives, e.g. R.attr.colorPrimary; 0 when the theme sets none.
     */
    public static int resolveColor(Context context, int attr) {
        // With no style given, the attribute is looked up in the context's theme.
        final TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        final int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
