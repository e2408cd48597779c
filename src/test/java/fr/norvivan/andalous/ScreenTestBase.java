/*
 * Each test starts the screen through start, which builds it with Robolectric and calls pump. pump
 * alternates idling the main looper with running every service the app queued, appending each
 * intent to started, until a pass starts none. One AudioService instance is created before each
 * test and handed out as the binding's binder, and its start intents go straight to
 * onStartCommand. Any other IntentService is built per intent and handled on the test thread.
 * Subclasses may override expectedTitles and showsStreamInfoFailure.
 */
package fr.norvivan.andalous;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives one audio screen as a person would, started from its intent with a real AudioService bound;
 * started services run here as Android would run them. A screen's test only names the screen and the
 * ID3 tags of its first track.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<T extends AndromoActivity> {
    /**
     * 60 seconds in milliseconds: the length every media source reports, and the seek bar's
     * maximum once a track plays.
     */
    static final int DURATION = 60000;

    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> screen;
    private final String artist, album, year;
    protected ActivityController<T> controller;
    protected T activity;
    protected AudioService service;
    /** Every service the app started, in order. */
    protected final List<Intent> started = new ArrayList<>();
    /**
     * Raised before each AudioService command, so the first start id is 1.
     */
    private int startId;

    protected ScreenTestBase(Class<T> screen, String artist, String album, String year) {
        this.screen = screen;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    @Before
    public void bindAudioService() {
        // MediaInfo takes the duration and a preparation delay of 0, for every data source.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(app, AudioService.class);
        // Binding to AudioService returns this instance's binder, so the screen and the test drive
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    /** Closes the screen, so its receivers do not answer the next test's broadcasts. */
    @After
    public void closeScreen() {
        // There is no controller when a test ended before calling start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The titles the list shows, in order; screens with an expanded playlist row say theirs. */
    protected String[] expectedTitles() {
        // For a screen Audio46329 this reads the array Audio46329_track_titles.
        return array("track_titles");
    }

    @Test
    public void listShowsTheTracks() {
        start();
        String[] titles = expectedTitles();
        assertEquals(titles.length, recycler().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndPauseNextPreviousAct() {
        start();
        String[] titles = expectedTitles();
        // Row 1 is used so that prev has a row 0 to go back to.
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // Prev goes to row 0; next then starts row 1 playing again, though playback was paused.
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndStayAfterARestart() {
        start();
        // The first shuffle tap turns shuffle on with a toast; the first repeat tap gives
        // ONE_TRACK, and the menu then picks ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        chooseMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After a full close and a fresh start, the menu checks and the repeat icon must still
        // show both modes.
        controller.pause().stop().destroy();
        start();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        chooseMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        start();
        pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        // The info dialog appears only after background work, so the looper is idled until an
        // appcompat AlertDialog shows.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(expectedTitles()[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(artist, ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(album, ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals(year, ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAStreamWithoutAStatusPageEndsTheProgress() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path gets a 200 reply with plain text, so the stream has no status page to read.
        server.createContext("/", exchange -> {
            byte[] page = "no status here".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            start();
            AudioItem item = ((PlaylistAdapter) recycler().getAdapter()).getItem(0);
            // Row 0's item is turned into a stream at the local server before its track info is
            // asked for.
            item.type = AudioItem.TrackType.STREAM;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            pickFromContextMenu(0, R.string.audio_context_menu_track_info);
            // The progress dialog gives way to the screen's answer.
            waitUntil(() -> showsStreamInfoFailure(item.title));
        } finally {
            server.stop(0);
        }
    }

    /** What the screen shows when a stream's status can't be read: the track's info without it. */
    protected boolean showsStreamInfoFailure(String title) {
        Dialog info = ShadowDialog.getLatestDialog();
        return info instanceof android.support.v7.app.AlertDialog && info.isShowing()
                && title.equals(((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void ringtoneIsSetOnlyWhenTheStoragePermissionIsGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);  // MediaStore records the insert
        start();
        pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        // Denied: no ringtone is set and SetRingtoneService is never started.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(startedService(SetRingtoneService.class));

        pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        // The permission is granted in the shadow first, so a check by the app agrees with the
        // answer given below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        Intent request = startedService(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackTitle() {
        start();
        pickFromContextMenu(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(expectedTitles()[0]));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        start();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** Starts the screen from its intent, as the home screen does, and lets it settle. */
    protected T start() {
        // setup takes the screen through create, start and resume to visible before the loop is
        // pumped.
        controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /** Runs the main looper and the services the app started until nothing is left to do. */
    protected void pump() {
        // A pass can start services, and services can post work to the looper, so passes repeat
        // until one starts nothing.
        for (boolean busy = true; busy; ) {
            shadowOf(getMainLooper()).idle();
            busy = false;
            // getNextStartedService removes each intent from the queue, so no intent runs twice.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                started.add(intent);
                run(intent);
            }
        }
    }

    /** The AudioService takes its commands; an IntentService handles the intent on this thread. */
    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            service.onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            Class<?> type = Class.forName(name);
            // Started services that are neither AudioService nor an IntentService are recorded but
            // not run.
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a new worker that is created, handled here and destroyed. The
                // class itself must declare onHandleIntent; if it only inherits one, the lookup
                // fails and the test ends with an AssertionError.
                IntentService worker = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
                worker.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected Intent startedService(Class<?> type) {
        // Returns the first start of that service in order, or null if none was started.
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    protected RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    protected View row(int position) {
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        // A row that is not laid out has no holder, and the failure message names its position.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Long-presses a row and taps the context-menu entry with this title. */
    protected void pickFromContextMenu(int position, int titleRes) {
        pickFromContextMenu(position, titleRes, true);
    }

    /** As above; without settle, what the entry started is left running. */
    protected void pickFromContextMenu(int position, int titleRes, boolean settle) {
        // The long click must be handled; idling the looper, without pumping, is enough for the
        // context menu dialog to show.
        assertTrue(row(position).performLongClick());
        shadowOf(getMainLooper()).idle();
        // The context menu shows as an AlertDialog whose list items are MenuItems, matched here by
        // title.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                if (settle) {
                    pump();
                }
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + title);
    }

    /** The options menu as the screen builds and prepares it. */
    protected Menu optionsMenu() {
        // The PopupMenu only supplies an empty Menu for the screen to fill; it is never shown.
        Menu menu = new PopupMenu(activity, recycler()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void chooseMenuItem(int id) {
        // The item is chosen as the options panel would choose it, then the services and looper
        // settle.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        pump();
    }

    /** The system's permission screen answers the screen's request as the person chose. */
    protected void answerPermissionRequest(int result) {
        // The screen's permission request is recorded as a start for result carrying the
        // permission names; the reply gives every name the same result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        pump();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected int drawableOf(int id) {
        // Returns the drawable's source resource id, for comparing with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected String[] array(String name) {
        // getIdentifier gives 0 for a name it does not find, and reading array 0 fails with
        // Resources.NotFoundException.
        int res = app.getResources().getIdentifier(screen.getSimpleName() + "_" + name, "array", app.getPackageName());
        return app.getResources().getStringArray(res);
    }

    /** Lets background tasks finish and their results reach the main thread. */
    protected static void waitUntil(BooleanSupplier done) {
        // Up to 500 rounds of idling and a 10 ms sleep, about five seconds of sleep in all; the
        // closing assertion fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
