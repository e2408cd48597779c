package fr.norvivan.andalous;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes: the toolbar theme, its text colours and the theme's colours. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id attr points to in c's theme, or 0. */
    public static int resolveResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        return c.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        ColorStateList colors = textColors(themed, android.R.attr.textColorPrimary);
        return colors == null ? Color.BLACK : colors.getDefaultColor();
    }

    /** The secondary text colour of a themed context, or activeColor at half alpha. */
    public static int getSecondaryTextColor(Context themed, int activeColor) {
        ColorStateList colors = textColors(themed, android.R.attr.textColorSecondary);
        return colors == null ? (activeColor & 0x00FFFFFF) | 0x80000000 : colors.getDefaultColor();
    }

    /** The colour value of attr in c's theme, or 0. */
    public static int resolveColor(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        ColorStateList colors = textColors(c, attr);
        return colors == null ? 0 : colors.getDefaultColor();
    }

    private static ColorStateList textColors(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColorStateList(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            a.recycle();
        }
    }
}
