package fr.norvivan.andalous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Audio46339 driven through the shared screen tests. Its playlist ends with an M3U row, so the
 * screen loads and expands it through its manager and offers the refresh action. The screen is
 * tall enough to lay out all four rows.
 */
@Config(qualifiers = "h800dp")
public class Audio46339Test extends ScreenTestBase<Audio46339> {
    private static final String EXPAND = "fr.norvivan.andalous.Audio46339.PlaylistManager.action.EXPAND";

    public Audio46339Test() {
        super(Audio46339.class, "Ines Moreno", "Podcast Picks Vol. 10", "1992");
    }

    /** The two asset rows, then the M3U's entries in place of its row. */
    @Override
    protected String[] expectedTitles() {
        return new String[] {"Sunrise 39-1", "Olive Grove 39-2", "Alhambra Nights 39-3", "Desert Wind 39-4"};
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheSpinnerShows() {
        start();
        started.clear();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(EXPAND, started.get(0).getAction());
        assertArrayEquals(expectedTitles(), shownTitles());
    }

    @Test
    public void aRestartWithinADayLoadsTheSavedPlaylistWithoutExpanding() {
        start();
        controller.pause().stop().destroy();
        pump();
        started.clear();
        start();
        for (Intent intent : started) {
            assertNotEquals(EXPAND, intent.getAction());
        }
        assertArrayEquals(expectedTitles(), shownTitles());
    }

    private String[] shownTitles() {
        String[] titles = new String[recycler().getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }
}
