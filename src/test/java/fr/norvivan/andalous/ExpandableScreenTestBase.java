/*
 * Adds to the shared screen tests three that tell an expansion from a load by counting EXPAND
 * intents among the service starts that the base class's pump records in started. Between restarts
 * the saved JSON file is edited with a regex, either to plant a marker title or to zero its saved
 * time, so the next start shows which path it took. The action name and the file name are both
 * derived from the screen class's simple name.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The shared screen tests, plus the jobs of a screen whose playlist holds an M3U row: it is expanded
 * through the screen's manager, refresh expands it again, and a restart within a day loads the saved copy.
 */
public abstract class ExpandableScreenTestBase<T extends AndromoActivity> extends ScreenTestBase<T> {
    private final String expand, savedFile;

    protected ExpandableScreenTestBase(Class<T> screen, String artist, String album, String year) {
        super(screen, artist, album, year);
        // For a screen class Audio46334 this is
        // fr.norvivan.andalous.Audio46334.PlaylistManager.action.EXPAND, the action that
        // expansions() counts.
        expand = "fr.norvivan.andalous." + screen.getSimpleName() + ".PlaylistManager.action.EXPAND";
        // For Audio46334 the file is Audio46334_playlist.json in the app's files directory.
        savedFile = screen.getSimpleName() + "_playlist.json";
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheSpinnerShows() {
        start();
        assertEquals(1, expansions());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, refresh);
        // While the refresh runs, the menu item carries an action view, the spinner; pump lets the
        // expansion finish, and the view is then removed.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        // The start made the first expansion and the refresh made the second.
        assertEquals(2, expansions());
        assertArrayEquals(expectedTitles(), shownTitles());
    }

    @Test
    public void aRestartWithinADayLoadsTheSavedPlaylist() throws IOException {
        String[] titles = expectedTitles();
        String last = titles[titles.length - 1];
        start();
        controller.pause().stop().destroy();
        pump();
        File saved = new File(app.getFilesDir(), savedFile);
        // The last title in the saved JSON becomes a marker, so a list built from the file can be
        // told apart from a fresh expansion.
        rewrite(saved, last, "Saved Track");
        start();
        // Still one expansion, so the second start loaded the file.
        assertEquals(1, expansions());
        assertEquals("Saved Track", shownTitles()[titles.length - 1]);

        // A copy older than a day is expanded again.
        controller.pause().stop().destroy();
        pump();
        // The regex matches the savedAt field with its digits; zero puts the saved time at the
        // epoch, far more than a day ago.
        rewrite(saved, "\"savedAt\":\\d+", "\"savedAt\":0");
        start();
        assertEquals(2, expansions());
        assertArrayEquals(titles, shownTitles());
    }

    @Test
    public void aTurnWhileTrackInfoIsFetchedKeepsTheScreen() {
        start();
        // Passing false for settle leaves the info fetch running while the screen is recreated.
        pickFromContextMenu(0, R.string.audio_context_menu_track_info, false);
        activity = controller.recreate().get();
        // Android then restores the progress dialog, before the playlist is loaded again.
        activity.showDialog(3);
        pump();
        assertArrayEquals(expectedTitles(), shownTitles());
    }

    private int expansions() {
        int count = 0;
        // Counts across every start in the test, not only since the last one.
        for (Intent intent : started) {
            if (expand.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private String[] shownTitles() {
        String[] titles = new String[recycler().getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }

    /**
     * The regex is applied to the whole file text with replaceAll, so every match is replaced, not
     * only the first.
     */
    private static void rewrite(File file, String regex, String replacement) throws IOException {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
