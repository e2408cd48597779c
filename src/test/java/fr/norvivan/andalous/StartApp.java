/*
 * Asks the package manager for the app's launch intent and loads the activity class it names. Runs
 * that activity through its start-up and prints each item of the ListView that findList takes from
 * the content view.
 */
package fr.norvivan.andalous;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: starts the manifest's launcher activity as Android would and prints what the home screen lists. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible, so the list is filled
        // before it is read.
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView list = findList(home);
        System.out.println("Started " + launcher.getName() + "; the home screen lists:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

    /**
     * Expects a ListView as the first child of the content view. Any other view there makes the
     * cast throw, and an empty content view gives null.
     */
    static ListView findList(Activity home) {
        android.view.ViewGroup content = home.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }
}
