package fr.norvivan.andalous;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: the app has no ad SDK, so this shows no ad. It leaves the ad
 * container empty and hides it.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Shows no ad: empties and hides the container. */
    public static void loadContentAd(Activity a, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to resume. */
    public static void resume() {
    }
}
