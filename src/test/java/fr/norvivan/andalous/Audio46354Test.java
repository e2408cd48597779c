package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Audio46354 driven through the shared screen tests; its playlist row is an M3U in its asset folder. */
@Config(qualifiers = "h1000dp")  // tall enough to lay out all four rows
public class Audio46354Test extends ScreenTestBase<Audio46354> {
    public Audio46354Test() {
        super(Audio46354.class, "Ines Moreno", "Live Lists Vol. 5", "2000");
    }

    /** The two asset rows, then the M3U's entries in place of the playlist row. */
    @Override
    protected String[] expectedTitles() {
        return new String[] {"Orange Blossom 54-1", "Silver Sands 54-2", "Fountain 54-3", "Caravan 54-4"};
    }

    @Test
    public void refreshExpandsThePlaylistRowAgain() {
        start();
        started.clear();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));  // the spinner shows while it expands
        pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        String[] titles = expectedTitles();
        assertEquals(titles.length, recycler().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void aRestartWithinADayLoadsTheSavedPlaylistInsteadOfExpanding() {
        start();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        controller.pause().stop().destroy();
        pump();
        started.clear();
        start();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());  // the loaded list is saved back
        assertEquals(expectedTitles().length, recycler().getAdapter().getItemCount());
        assertEquals("Caravan 54-4", service.getPlaylist().getItem(3).title);
    }

    /** The actions the screen sent its playlist manager, in order. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(Audio46354_PlaylistManager.class.getName())) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }
}
