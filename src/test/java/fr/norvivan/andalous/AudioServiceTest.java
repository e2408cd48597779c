/*
 * Tests the playback service under Robolectric with a shadow media player that gives every source
 * a length of 1000 ms and a prepare delay of 10 ms. setUp creates the service with a START intent,
 * reaches it through its binder, gives it a three-item URL playlist and turns autoplay off. Each
 * command is passed straight to onStartCommand, and then the main looper is moved forward in
 * simulated time so that prepare, completion and scheduled error events fire. Broadcasts are
 * logged as short strings, so a test can compare their exact sequence.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder given to every PlaylistExpander here, together with the playlist id.
     */
    private static final String FOLDER = "Audio46334/playlist_384734_266178_46334";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION" or "ACTION:extra". */
    private final List<String> received = new ArrayList<>();
    /**
     * The provider lambda reads this field each time, so replacing it changes the media of sources
     * prepared afterwards.
     */
    private MediaInfo mediaInfo = new MediaInfo(1000, 10);
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("fr.norvivan.andalous.broadcast." + action);
        }
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix, then takes the first non-null of the STATE,
                // NOW_PLAYING_TEXT and ERROR_MESSAGE extras; for example a Playing state is logged
                // as "STATE_CHANGED:Playing".
                String action = intent.getAction().substring("fr.norvivan.andalous.broadcast.".length());
                String extra = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                }
                received.add(extra == null ? action : action + ":" + extra);
            }
        }, filter);
        Intent start = new Intent("fr.norvivan.andalous.audio.action.START", null, app, AudioService.class)
                .putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The service is reached through the binder's reference, as a screen reaches it.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        playlist = urlPlaylist("fr.norvivan.andalous.Audio46334");
        service.setPlaylist(playlist);
        service.setAutoPlay(false);
    }

    /**
     * URL items: aapt stores the shipped .m3u asset compressed, so openFd cannot serve it, and the
     * player shadow never fetches a URL.
     */
    private static Playlist urlPlaylist(String id) {
        return new Playlist.PlaylistExpander(id, FOLDER).expand(
                new String[] {"http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"url", "url", "url"}).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out of the intent.
        if (index >= 0) {
            intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
        }
        // Reset before each command, so the count a test checks comes from that command alone.
        service.retryCount = 0;
        service.onStartCommand(intent, 0, 1);
        // 50 ms is more than the 10 ms prepare delay, so preparing ends and playback starts within
        // this idle.
        idle(50);
    }

    private static void idle(long ms) {
        // idleFor moves the main looper clock forward and runs delayed messages, such as the
        // player's completion at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAnItemInTheForegroundAndResumesAfterPause() {
        command(service.getPlayAction(), 0);
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:One",
                "STATE_CHANGED:Playing"), received);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertSame(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("fr.norvivan.andalous.Audio46334", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command(service.getPauseAction(), -1);
        int pausedAt = service.getCurrentPosition();
        assertTrue(service.isPaused() && pausedAt > 0);
        received.clear();
        command(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Playing"), received);
        // The position after resuming is not below the pause point, so playback went on from there
        // rather than from the start.
        assertTrue(service.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void previousAndNextStopAtTheEndsWhenOffAndWrapWithAllTracks() {
        command(service.getPlayAction(), 0);
        // With repeat off, Previous on the first track stays at index 0.
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getNextAction(), -1);
        command(service.getNextAction(), -1);
        // Three Nexts from One stop at Three, the last track, instead of wrapping.
        command(service.getNextAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getNextAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        command(service.getPreviousAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        command(service.getPlayAction(), 1);
        // Two started at index 1 lasts 1000 ms, so after this idle it has completed and Three is
        // playing.
        idle(1000);
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertEquals("Three", service.getCurrentItem().title);
        // With ONE_TRACK, Three completes and starts again, so the position is back near the
        // start, below 500 ms.
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 500);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, Three completing stops playback and clears the current item.
        idle(1000);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aSourceThatFailsBroadcastsAnError() {
        Playlist missing = new Playlist.PlaylistExpander("fr.norvivan.andalous.Audio46334", FOLDER)
                .expand(new String[] {"missing.mp3"}, new String[] {"Gone"}, new String[] {""},
                        new String[] {"asset"}).build();
        service.setPlaylist(missing);
        command(service.getPlayAction(), 0);
        // The last broadcast is the error text formatted with the failing item's title.
        assertEquals("ERROR:" + app.getString(R.string.audio_service_error, "Gone"), received.get(received.size() - 1));
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(1, service.retryCount);

        service.setPlaylist(playlist);
        mediaInfo = new MediaInfo(1000, 10);
        // The error is set to fire 100 ms into Two; with the 50 ms inside command() and this 100
        // ms idle, the clock passes that point.
        mediaInfo.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        command(service.getPlayAction(), 1);
        idle(100);
        assertEquals("ERROR:" + app.getString(R.string.audio_service_error, "Two"), received.get(received.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysOnceLoaded() throws Exception {
        Intent load = new Intent("fr.norvivan.andalous.Audio46333.PlaylistManager.action.LOAD")
                .setClassName(app, "fr.norvivan.andalous.Audio46333_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", 1)
                .putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", "fr.norvivan.andalous.Audio46333")
                .putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(50);
        // A play for a playlist that is not loaded sends its load intent first and does not start
        // playing.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Has a different id from the PLAYLIST_ID of the play intent; the assertSame below shows
        // that only the playlist with the matching id is adopted.
        final Playlist other = urlPlaylist("fr.norvivan.andalous.Audio46337");
        final Playlist loaded = urlPlaylist("fr.norvivan.andalous.Audio46333");
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(loaded);
        });
        worker.start();
        // Joined, then idled, so the main-thread work posted by the two calls runs before the
        // checks.
        worker.join();
        idle(50);
        assertSame(loaded, service.getPlaylist());
        // Index 1 from the play intent is applied to the loaded playlist, so its second item, Two,
        // plays.
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
