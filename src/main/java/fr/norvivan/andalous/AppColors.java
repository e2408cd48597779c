package fr.norvivan.andalous;

import android.content.Context;

/** The app's default accent and name. */
public final class AppColors {
    private AppColors() {
    }

    /** The theme's colorAccent, or -1 when it has none. */
    public static int getDefault(Context c) {
        int accent = ThemeUtils.resolveColor(c, R.attr.colorAccent);
        return accent != 0 ? accent : -1;
    }

    /** The application's label; accent is ignored. */
    public static String getAppName(Context c, int accent) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
