package com.vellano.g.ade.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme, for tinting the player bar like the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource the theme attribute points to (for example a toolbar theme), or 0 when the
     * theme does not set it.
     */
    public static int findAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(final Context context, final int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The theme's primary text colour, which is the colour of the toolbar title in a toolbar theme.
     */
    public static int getColorFromTheme(final Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary (dimmer) text colour, or the active colour when the theme has none.
     */
    public static int getInactiveColor(final Context context, final int active) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        final int color = array.getColor(0, active);
        array.recycle();
        return color;
    }

    /**
     * The colour a theme attribute holds (a colour or the default colour of a colour list), or 0
     * when the theme does not set it.
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        final int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
