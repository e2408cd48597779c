/*
 * Checks the home list against HomeActivity's parallel SCREENS and TITLES arrays plus one trailing
 * store row, and checks the store link that Market29628 opens: a market URI by default, an Amazon
 * URI when the device maker is Amazon, and the Play web page when no app takes the market link.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsEachScreenThenTheStoreLinkAndOpensWhatIsTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = StartApp.findList(home);
        // One row per screen, then the store row.
        assertEquals(HomeActivity.SCREENS.length + 1, list.getCount());
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            assertEquals(app.getString(HomeActivity.TITLES[i]), list.getItemAtPosition(i));
            // The tap uses a null view, and position and id are both the index; each tap must
            // start that screen's activity.
            list.performItemClick(null, i, i);
            assertEquals(HomeActivity.SCREENS[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The store row sits right after the last screen.
        int store = HomeActivity.SCREENS.length;
        assertEquals(app.getString(R.string.home_store_link), list.getItemAtPosition(store));
        list.performItemClick(null, store, store);
        assertEquals("market://details?id=fr.norvivan.andalous", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonDeviceOpensTheAmazonStore() {
        ShadowBuild.setManufacturer("Amazon");
        new Market29628().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("amzn://apps/android?p=fr.norvivan.andalous", intent.getDataString());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void playLinkFallsBackToTheWebWhenNoAppTakesIt() {
        // With activity checks on, starting an intent that no activity resolves fails, so only an
        // intent matching the web one registered below can start.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=fr.norvivan.andalous"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        new Market29628().runIntent(app);
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
        // Nothing else was started after the web page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
