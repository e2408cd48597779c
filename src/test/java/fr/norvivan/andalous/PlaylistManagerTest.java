/*
 * Runs each manager, found by reflection from its class name, through the LOAD and EXPAND intents
 * by calling onHandleIntent on the test thread. It then checks the local broadcasts the manager
 * sends, the status kept in its shared preferences and its static playlist. The receiver shortens
 * each broadcast to its last action segment plus any STATUS extra, and takeReceived returns and
 * clears them, so each assertion sees only the broadcasts of the step just run. setUp registers
 * the receiver before creating the service, and tearDown unregisters it and destroys the service.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives each of the thirteen playlist managers with the intents its screen sends, and listens
 * to its local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for every manager, while actions carry the screen's class
     * name, as in prefix.
     */
    private static final String EXTRA = "fr.norvivan.andalous.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the maximum age a screen sends with LOAD.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Each string makes one run, named for example Audio46329.
     */
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String nn : new String[] {"46329", "46333", "46334", "46335", "46337", "46338", "46339",
                "46340", "46353", "46354", "46355", "46356", "46358"}) {
            list.add(new Object[] {nn});
        }
        return list;
    }

    private final String nn;
    /** 46335, 46355 and 46358 have no screen; they expand 46334's arrays (which hold an M3U row). */
    private final String screen;
    private final String prefix;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND is recorded as
            // PLAYLIST_NOT_LOADED NOT_FOUND; without a STATUS extra only the action word is kept.
            received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
    };
    private ServiceController<? extends IntentService> controller;
    private IntentService manager;

    public PlaylistManagerTest(String nn) {
        this.nn = nn;
        this.screen = Arrays.asList("46335", "46355", "46358").contains(nn) ? "46334" : nn;
        // Ends with a dot, which status() drops to name the preferences file.
        this.prefix = "fr.norvivan.andalous.Audio" + nn + ".PlaylistManager.";
        this.file = "Audio" + nn + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Broadcasts carrying the default category still match, since every category of an intent
        // must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Class<? extends IntentService> type = Class.forName("fr.norvivan.andalous.Audio" + nn + "_PlaylistManager")
                .asSubclass(IntentService.class);
        // Only created: intents are run by handle rather than by the service's own worker thread.
        controller = Robolectric.buildService(type).create();
        manager = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void missingFileIsExpandedSavedThenLoadedFreshAndLaterStale() throws Exception {
        // An unreadable file is not loaded, and not reported as cancelled (the slip of 46334).
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        handle(load());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), takeReceived());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        app.deleteFile(file);
        handle(load());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), takeReceived());

        setPlaylist(seed());
        handle(expand());
        // Expanding with SAVE_AFTER_EXPANDING sends the expanded broadcast before the saved one.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeReceived());
        int expanded = getPlaylist().size();
        assertTrue(expanded > 0);

        // With the static playlist cleared, the LOAD result can only come from the file just
        // saved.
        setPlaylist(null);
        handle(load());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), takeReceived());
        assertEquals(PlaylistStatus.FRESH, status());
        // The id is the owner class set in seed, so managers that share 46334's arrays report
        // Audio46334.
        assertEquals("fr.norvivan.andalous.Audio" + screen, getPlaylist().id);
        assertEquals(expanded, getPlaylist().size());

        // Sleeping 20 ms makes the file older than the 10 ms maximum age sent next, so it is
        // reported STALE.
        Thread.sleep(20);
        handle(load().putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), takeReceived());
    }

    @Test
    public void expandWithoutPlaylistOrAfterCancelIsAnError() throws Exception {
        setPlaylist(null);
        handle(expand());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), takeReceived());

        // A refresh expands again; CANCEL reaches the expander this instance keeps.
        setPlaylist(seed());
        handle(expand());
        takeReceived();
        // CANCEL is sent through startCommand, like a real start, and not through handle; the
        // EXPAND after it is what reports the cancel.
        controller.withIntent(new Intent(prefix + "action.CANCEL", null, app, manager.getClass())).startCommand(0, 1);
        handle(expand());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), takeReceived());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /** The LOAD a screen sends from onCreate. */
    private Intent load() {
        return new Intent(prefix + "action.LOAD", null, app, manager.getClass())
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
    }

    /** The EXPAND a screen sends after PLAYLIST_NOT_LOADED, with its four resource arrays. */
    private Intent expand() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager.getClass());
        String[][] extras = {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}};
        for (String[] e : extras) {
            // getIdentifier finds arrays such as Audio46334_track_files by name, and gives 0 when
            // none exists.
            intent.putExtra(EXTRA + e[0], app.getResources().getIdentifier(
                    "Audio" + screen + "_track_" + e[1], "array", app.getPackageName()));
        }
        return intent.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist a screen hands to its manager before EXPAND. */
    private Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key is the screen's asset folder; as PlaylistTest checks, it becomes the playlist's
        // folder, and ownerClassName becomes its id.
        expander.key = "Audio" + screen + "/playlist_384734_266178_" + screen;
        expander.ownerClassName = "fr.norvivan.andalous.Audio" + screen;
        return expander.build();
    }

    /** Runs the intent as the manager's worker thread would. */
    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected and is looked up on IntentService, yet invoke dispatches to
        // the manager's override; idling the main looper then delivers the local broadcasts it
        // queued.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeReceived() {
        List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    private PlaylistStatus status() {
        // The preferences file is the prefix without its dot, for example
        // fr.norvivan.andalous.Audio46329.PlaylistManager, and STATUS holds a PlaylistStatus name.
        return PlaylistStatus.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));
    }

    /** The manager's own static playlist setter (its name differs per copy). */
    private void setPlaylist(Playlist p) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, p);
    }

    private Playlist getPlaylist() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private Method staticMethod(Class<?> result, Class<?>... params) {
        // Takes the first static method declared on the manager itself with exactly this return
        // type and parameter list: void(Playlist) for the setter and Playlist() for the getter. If
        // none matches, the test fails.
        for (Method m : manager.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == result
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static " + result + Arrays.toString(params) + " in " + manager.getClass());
    }
}
