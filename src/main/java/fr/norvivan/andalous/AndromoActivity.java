package fr.norvivan.andalous;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: sets the content through the setContentView() hook, the theme's action bar
 * with Up to the parent screen, the toolbar colour hook and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean adLoadPosted;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True lets the base tint the status bar from the swatch. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Fully-qualified names of the parent screens, for Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        NetworkState.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(primary != 0 ? primary : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(delayedAdLoad, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up: back to the first parent screen that exists, or just finish. */
    @Override
    public boolean onSupportNavigateUp() {
        Class<?> parent = isDetailActivity() ? null : ActivityHelper.findParent(this);
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** The delayed ad retry, run once 1000 ms after the first onResume. */
    public void onDelayedAdLoad() {
    }

    /** Colours of the toolbar swatch; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends menu creation; the base has no items of its own to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Finds the parent screens for Up. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when a parent screen named by the activity exists; style only picks the Up-arrow look. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // try the next one
                    }
                }
            }
            return null;
        }
    }
}
