package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Audio46334 driven through the shared screen tests; its M3U row is expanded by its manager. A tall screen lays out all four rows. */
@Config(qualifiers = "h1200dp")
public class Audio46334Test extends ScreenTestBase<Audio46334> {
    private static final String EXPAND = "fr.norvivan.andalous.Audio46334.PlaylistManager.action.EXPAND";

    public Audio46334Test() {
        super(Audio46334.class, "Ines Moreno", "Radio Mix Vol. 5", "1984");
    }

    /** The two asset tracks, then the entries of playlist.m3u in place of its row. */
    @Override
    protected String[] expectedTitles() {
        return new String[] {"River Song 34-1", "Lanterns 34-2", "First Track", "Second Track"};
    }

    @Test
    public void refreshExpandsTheListAgain() {
        start();
        assertEquals(1, expansions());
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        chooseMenuItem(R.id.refresh);
        assertEquals(2, expansions());
        assertEquals("First Track", rowTitle(2));
    }

    @Test
    public void aRestartWithinADayLoadsTheSavedPlaylist() throws IOException {
        start();
        controller.pause().stop().destroy();
        pump();
        File saved = new File(app.getFilesDir(), "Audio46334_playlist.json");
        rewrite(saved, "First Track", "Saved Track");
        start();
        assertEquals(1, expansions());
        assertEquals("Saved Track", rowTitle(2));

        // A copy older than a day is expanded again.
        controller.pause().stop().destroy();
        pump();
        rewrite(saved, "\"savedAt\":\\d+", "\"savedAt\":0");
        start();
        assertEquals(2, expansions());
        assertEquals("First Track", rowTitle(2));
    }

    private int expansions() {
        int count = 0;
        for (Intent intent : started) {
            if (EXPAND.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private static void rewrite(File file, String regex, String replacement) throws IOException {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
