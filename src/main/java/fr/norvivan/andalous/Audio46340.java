/*
 * Runs the player screen for one fixed playlist. It binds to AudioService for playback and gets
 * the playlist from Audio46340_PlaylistManager, either loaded from a saved file, expanded from
 * resource arrays, or built directly from those arrays. The tracks are shown in a RecyclerView
 * with play controls, a seek bar and shuffle and repeat indicators. Service and manager events
 * arrive as local broadcasts; their receivers and the service binding are set up in onStart and
 * torn down in onStop. Most playback UI changes apply only while isPlayingThisPlaylist holds, and
 * shuffle and repeat modes are read back from a preferences file on each use. Context menu actions
 * set a track as a ringtone, notification or alarm sound after permission checks, share it, manage
 * its cache, or fetch track info through dialog 3 (progress) and dialog 2 (details).
 */
package fr.norvivan.andalous;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so the same instance is
 * handed to every control button and to the PlaylistAdapter. Its fields are shared by the
 * lifecycle methods, the receivers and the dialog callbacks, all of which run on the main thread.
 */
public class Audio46340 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;
    private static boolean defaultEnabled = true;
    /**
     * -1 means no accent color has been chosen yet; onCreate replaces it with the app default, and
     * the share actions pass it when building the fallback "listening to" text from the app name.
     */
    int accentColor = -1;
    private AudioCacheService audioCacheService;
    /**
     * Together with pendingTrackIndex, this holds a sound request (1 ringtone, 2 notification, 3
     * alarm) while permission dialogs and the system settings screen are open. -1 means nothing is
     * pending, and each exit path resets both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The starting tint for the player icons, used until applyThemeColors derives one from the
     * toolbar theme or the swatch callback.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true only once the connection callback fires, while serviceBinding marks
     * a bindService call that has been issued. onStop unbinds when either is set, so a binding
     * still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected, so an entry and its action are switched
     * together.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * A track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either on service connection or in refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once the playlist and the service are both available, and it is cleared after the
     * first check.
     */
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found. It is saved with the instance
     * state so the spinner survives a rotation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The display rotation at creation time, read from the default display.
     */
    private int displayRotation = -1;

    /**
     * When the service connects, its reference is taken from the ServiceBinder and the UI is
     * refreshed. The activity then reconciles its playlist with the one the service holds and
     * applies any pending auto-play request. Shuffle and repeat indicators are redrawn last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // Restarts the blinker for a pause that may have begun while this activity was not
            // listening for state broadcasts.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply takes this playlist. Auto-play is switched off
                // so that handing the playlist over does not by itself start playback.
                if ((null == servicePlaylist) || (0 == servicePlaylist.size())) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance, so the current index and playback state shown in the
                    // rows match what is really playing. A different playlist in the service is
                    // left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the intent wins over autoPlayOnStart. Both are
                // cleared so a later reconnect does not start playback again. As in
                // refreshPlaylistAdapter, playback already going on is never interrupted.
                boolean startService = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // For example, a stopped service lets the requested track start. So does a service
                // paused on another playlist. A service that is playing anything, or is paused on
                // this playlist, is left as it is.
                if (autoPlayTrack >= 0) {
                    if (startService) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (startService) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Both modes come from the preferences file, so the indicators show the user's stored
            // choice whatever the service reported.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays, so later calls still reach
        // the old object until onDestroy nulls it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Turns service broadcasts into UI updates. Every broadcast is dropped unless the service is
     * playing this activity's playlist, so a service busy with another playlist never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                // The extra must hold an exact PlaybackState constant name; valueOf throws for a
                // missing or unknown one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (null == seekBar) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked only when it is not already showing the "no track"
                        // placeholder, so the placeholder stays visible after a stop.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // While a track prepares, the now-playing text is shown and the pause button
                    // appears, even before any audio plays. The position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi reads the new duration and position and starts the
                    // one-second progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // A pause shows the play button and starts the blinking time label;
                    // stopBlinking in the other states undoes this.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // Every state change redraws the rows so their per-track state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The position is used directly as seek bar progress, because refreshPlayerUi sets
                // the bar's maximum from getDuration in the same units.
                if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int duration = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                } else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");

                    // Empty text falls back to the "no track" placeholder. Non-empty text that
                    // arrives while the service is stopped is replaced by "" unless the label
                    // already shows the placeholder, so a stale title does not come back after a
                    // stop.
                    if ((null == nowPlayingText) || (0 == nowPlayingText.length())) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getState())) {

                            if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else {
                    if ("fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)) {
                    } else {
                        // An error message takes the title slot; a broadcast without a message
                        // leaves the title unchanged.
                        if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");

                            if (null != message) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("fr.norvivan.andalous.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist, takes the stored modes and is synced with the service. A failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check must run before the playlist field is replaced, because it compares
                // the service's playlist with the old one. It is true when the service holds no
                // playlist or the same one.
                boolean synchronizePlaylist = ((null != audioService) && ((null == audioService.getPlaylist()) || (audioService.getPlaylist().isSameAs(playlist))));
                // The modes are read before the swap and written onto the new playlist, so a
                // playlist loaded from file takes the user's stored modes rather than those saved
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46340_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected when the
                    // service holds this playlist, and returns without handing anything over when
                    // it holds a different one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager so the file carries the
                    // current modes.
                    savePlaylist();

                    // The hand-over is repeated whenever the service held no playlist or this same
                    // one, and the retry counter is reset.
                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    // As on connection, a paused service playing this playlist gets the blinking
                    // time label back.
                    if ((null != audioService) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else {
                // With no usable saved file, the playlist is rebuilt from the resource arrays; its
                // result arrives later as PLAYLIST_EXPANDED.
                if ("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // This handles the same steps as a load, but without saving here, since
                    // expandPlaylist already asks the manager to save after expanding. The refresh
                    // spinner is hidden whether or not a playlist came back.
                    if ("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean synchronizePlaylist = ((null != audioService) && ((null == audioService.getPlaylist()) || (audioService.getPlaylist().isSameAs(playlist))));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio46340_PlaylistManager.getCurrentPlaylist();

                        if (null != newPlaylist) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);

                            refreshPlaylistAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (synchronizePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }

                        hideRefreshProgress();
                    } else {
                        // Only the ERROR action satisfies this condition; PLAYLIST_SAVED needs no
                        // handling.
                        if ((!"fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action))
                                && ("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.ERROR"
                                .equals(action))) {
                            String status = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");

                            if (null != status) {
                                // The status extra must be an exact PlaylistStatus name, or
                                // valueOf throws.
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                                switch (playlistStatus) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;

                                    // Only a failed expansion ends the refresh spinner; load and
                                    // save errors leave the UI as it is.
                                    case ERROR_EXPANDING:
                                        hideRefreshProgress();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // It needs both a service and a playlist. If the service already holds a playlist, the
        // current index is carried over and the service's playback state is copied before the new
        // playlist replaces it. When the service holds no playlist at all, the new one is handed
        // over as it is.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist) {
                Playlist.prepare();

                // This compares against the field, which callers set to newPlaylist just before
                // calling. An equal playlist needs no remapping, and a different playlist in the
                // service is left alone by returning early.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by uri. For example, if the playing track sat at index 3 and
                    // is at index 5 after expansion, the new playlist is set to 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((-1 == currentIndex) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);

                            if (-1 == currentIndex) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that failed (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's state is copied so the rows show play or pause markers right after
                // the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * When the cache service connects, it is first switched to the shared cache file and then
     * preloads this screen's own cache file, in that order. On disconnect, both the bound flag and
     * cacheServiceRef are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio46340_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // The next tick applies the opposite visibility, so the label flashes once every
                // two ticks.
                blinkVisible = (false == blinkVisible);
            }
        }
    });

    /**
     * Builds the share text for one item. For example, title "Song" with artist "A" and year
     * "1999" gives "Song (A, 1999)"; an album "B" alone gives "Song (B)"; no details leaves
     * "Song". An item without a title falls back to its uri. The text is always wrapped in the
     * listening_to format string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The details list puts the artist first when there is one. Album and year then
                // follow after commas. Without an artist, the album or the year opens the
                // parentheses instead.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // A remote item also carries its uri after a space, for example "Song (A) "
                // followed by the uri, so the shared text points at the stream.
                text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks storage write permission. Without the permission, it either
     * shows a rationale dialog first or asks straight away, using the request code as the
     * permission request code so onRequestPermissionsResult can tell which sound was wanted. With
     * the permission, it acts at once: request codes 1, 2 and 3 map to sound types 1, 2 and 4.
     */
    private void checkPermissionThenSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than OK, including Cancel, drops the pending
                            // request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field set on entry, so the
                                // result callback receives the same code.
                                ActivityCompat.requestPermissions(Audio46340.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, 1);
                    break;

                case 2:
                    setRingtoneOrSound(trackIndex, 2);
                    break;

                case 3:
                    setRingtoneOrSound(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Permission results for codes 1 to 3 carry out the stored sound request only when the first
     * permission was granted. An empty result array, which arrives when the request is
     * interrupted, counts as a denial. Pending values are cleared on every path, including for
     * codes handled by the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    switch (requestCode) {
                        case 1:
                            setRingtoneOrSound(pendingTrackIndex, 1);
                            break;

                        case 2:
                            setRingtoneOrSound(pendingTrackIndex, 2);
                            break;

                        case 3:
                            setRingtoneOrSound(pendingTrackIndex, 4);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The gate used throughout: true only when a service and a playlist both exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return ((null != audioService) && (null != playlist) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * From API 23, changing system settings needs a separate grant, which canWrite reports.
     * Earlier versions grant it at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device with no TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE
     * makes this false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (null == telephonyManager) || (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    /**
     * Stores the request, then explains the need in a dialog. OK opens the system screen for this
     * package's write-settings grant, and the answer comes back in onActivityResult under request
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, which tell themselves apart through the which argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * On return from the settings screen (code 50), the grant is checked again. If it is now
     * allowed, the stored request continues to the storage permission step; otherwise it is
     * dropped. Other codes go straight to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionThenSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
     * the service is playing this playlist, so a service playing another playlist still leaves the
     * play button showing here.
     */
    private void updatePlayButtons(boolean update) {
        boolean showPause = (update && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {

            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText mirrors the label so it survives rotation through the saved state, and so the
     * receivers can tell whether the "no track" placeholder is showing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use; the blinker and stopBlinking then reuse the cached
     * reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // If the toolbar_theme attribute does not resolve (0), the primary color keeps its
            // previous value.
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = textColor;
            }
        } else {
            primaryIconColor = textColor;
        }

        // The secondary color starts as the primary and may be softened from the toolbar theme.
        // Shuffle and repeat use it for their "off" look, while every other control uses the
        // primary color.
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(primaryIconColor);
        }
    }

    /**
     * The menu item id carries the playlist index and the group id carries the action, matching
     * what onCreateItemContextMenu adds.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();

        // An item id of -1 means the item does not belong to the per-track entries, so the
        // superclass handles it.
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            // Group 6 stores the item and opens the progress dialog; onPrepareDialog then starts
            // the lookup for pendingItem.
            case 6:
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);

                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Setting a sound needs the write-settings grant first and storage permission second.
            // The index travels through both steps in pendingTrackIndex.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;

            // Shares the item's now-playing text through a plain-text send intent; an empty text
            // falls back to the app name.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (null != audioItem) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (0 == nowPlaying.length()) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a cacheable, non-live item and plays it when the download is done. The
            // PLAY intent carries the track index, playlist id, manager prefix, title and a nested
            // intent that loads the playlist file, so the service can play without this activity.
            // Each PendingIntent gets a fresh IdGenerator request code so it does not replace an
            // earlier one.
            case 11:
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);

                    if (audioItem != null) {
                        boolean downloadable = audioItem.isCacheable();

                        if (downloadable) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist playlist2 = playlist;
                                String audioItemTitle = audioItem.title;
                                Intent autoPlayActivityIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayActivityIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlistIndex);
                                autoPlayActivityIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);

                                if (playlist2 != null) {
                                    autoPlayActivityIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", playlist2.id);
                                }

                                autoPlayActivityIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio46340_PlaylistManager.getPrefix());

                                if ((null != audioItemTitle) && (false == audioItemTitle.isEmpty())) {
                                    autoPlayActivityIntent.putExtra("fr.norvivan.andalous.extra.TITLE", audioItemTitle);
                                }

                                Intent playlistLoadIntent = Audio46340_PlaylistManager.createLoadIntent(this, "Audio46340_playlist.json");
                                autoPlayActivityIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                        requestCode, autoPlayActivityIntent, PendingIntent.FLAG_IMMUTABLE);

                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent carrying the same uri and auto-play intent
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Queues a cacheable, non-live item for download without auto-play, either directly or
            // through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);

                    if (audioItem != null) {
                        boolean downloadable = audioItem.isCacheable();

                        if (downloadable) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null) {
                    if (null != audioCacheService) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Both groups start the chosen track.
            case 14:
            case 15:
                playTrackAt(playlistIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (group 17) act only when the row is the service's current track in
            // this same playlist. Auto-play is switched off and retries are reset before the
            // action intent is sent.
            case 16:
                if ((null != audioService) && (null != playlist)) {
                    boolean synchronize = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(playlistIndex)));

                    if (synchronize) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((null != audioService) && (null != playlist)) {
                    boolean synchronize = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(playlistIndex)));

                    if (synchronize) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restarts a track from the beginning. For the current track, the service seeks to 0
            // and any stored progress is cleared. For any other track, only the stored progress is
            // cleared, and only when the cache service is bound. The rows are redrawn when
            // something changed.
            case 18:
                if ((null != audioService) && (null != playlist)) {
                    boolean synchronize = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(playlistIndex)));
                    boolean doNotify = false;

                    if (synchronize) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String uri = playlist.getUri(playlistIndex);
                            audioCacheService.setProgress2(uri, 0);
                        }

                        doNotify = true;
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(playlistIndex);
                            audioCacheService.setProgress2(uri, 0);
                            doNotify = true;
                        }
                    }

                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the item's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
        }

        // Every group handled above returns true, even when its flag or a missing playlist stopped
        // the action.
        return true;
    }

    /**
     * Handles the toolbar menu. Repeat choices count only when a playlist exists. Share builds its
     * text from the service's track when it has one, otherwise from the playlist's current item,
     * and falls back to the app name. Refresh saves the scroll position and rebuilds the playlist
     * from resources.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String nowPlaying;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                handled = true;
                nowPlaying = "";

                if ((null != audioService) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The "no track" placeholder is not worth sharing, so it is skipped.
                    if ((null != trackTitle) && (0 < trackTitle.length()) && (false == trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    // A remote track's uri is added after a space, so the recipient gets the
                    // stream link.
                    if ((null != playingItem) && (playingItem.isRemote())) {
                        if (0 < nowPlaying.length()) {
                            nowPlaying += " ";
                        }

                        nowPlaying += playingItem.uri;
                    }
                } else {
                    if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                        AudioItem item3 = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(item3);
                    }
                }

                if (0 == nowPlaying.length()) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;


            // The playlist is re-expanded; PLAYLIST_EXPANDED later swaps it in and stops the
            // spinner that expandPlaylist starts.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        // Unhandled items, including the shuffle choices, go to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Sound types 1, 2 and 4 map to their display names. Any other value throws, so callers must
     * pass only values that come from the 1→1, 2→2, 3→4 mapping.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    /**
     * Checks are made in this order: external storage mounted, playlist present, index valid, item
     * not a live stream, and a telephony service for a ringtone. Each failure shows its own toast.
     * For example, index 7 in a five-track playlist gives the "could not get selected item"
     * message.
     */
    private void setRingtoneOrSound(int playlistIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(playlistIndex)) ? playlist.getItem(playlistIndex) : null;

                if (audioItem != null) {
                    boolean liveStream = audioItem.type.isLiveStream();

                    if (liveStream) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhoneService()) && (soundType == 1)) {
                            String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the index in the activity's playlist, and proceeds only if the adapter has an item
     * there. It then hands the playlist to the service and sends a PLAY intent with that index.
     * The service is started as well as bound, so playback can continue after onStop unbinds.
     */
    private void playTrackAt(int playlistIndex) {
        boolean canPlay = false;

        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (null != adapter) {
            if (null != (AudioItem) adapter.getItem(playlistIndex)) {
                canPlay = true;
            }
        }

        if (canPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlistIndex);
                startService(intent);

                // Clearing the cached label makes refreshPlayerUi look it up again and write the
                // new track's title.
                trackTitleView = null;

                // After a disconnect the service object still exists but is not bound, so the
                // connection is re-established and its callback refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Saves the track info dialog state (the pending lookup item, the shown texts and the scroll
     * offset), the last failed stream url, the refresh flags and the title text. onCreate reads
     * these back.
     */
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the details dialog is showing.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private String statusText;

    /**
     * The order matters. The controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist is shown, and saved state and intent extras are read
     * before the playlist source is chosen. Theme colors are applied last, once all the views
     * exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean restoredTrackInfo = false;
        boolean launchedFromNotification = false;
        setToolbarTitle(R.string.Audio46340_activity_title);
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the id from the inflated layout instead of overriding it.
            viewStub.setInflatedId(-1);
            View inflatedViewStub = viewStub.inflate();

            if (inflatedViewStub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        ImageButton prev = ((ImageButton) findViewById(R.id.prev));

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = ((ImageButton) findViewById(R.id.next));

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = ((ImageButton) findViewById(R.id.indicator_shuffle));

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = ((ImageButton) findViewById(R.id.indicator_repeat));

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // The layout must contain the recycler; it is not null-checked here and is used by many
        // later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefault(this);
        }

        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was still pending counts as track info to restore, which makes the
            // playlist load below accept only a fresh file.
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A restored instance or a launch from the notification does not auto-play, so returning
        // to a running player does not restart it.
        autoPlayOnStart = ((null == savedInstanceState) && (false == launchedFromNotification));

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // otherwise built directly from the resource arrays. When the manager is already loading
        // or expanding, its broadcast will deliver the playlist, and only the refresh spinner is
        // set up here.
        if (!Audio46340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46340_track_types, R.array.Audio46340_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It drops to 0
                // when track info is being restored.
                long maxAgeMillis = ((showingTrackInfo) || (restoredTrackInfo)) ? 0 : (1000l * 60l * 60l * 24l);

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46340/playlist_384734_266178_46340";
                expander = expander.addTracks(this, R.array.Audio46340_track_files, R.array.Audio46340_track_titles, R.array.Audio46340_track_descriptions, R.array.Audio46340_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start, the flags are computed here; after a rotation they already came
            // from the saved state.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46340_track_types, R.array.Audio46340_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio46340_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Reads the current display rotation from the window service.
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may later replace them.
        applyThemeColors(-1);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the static helper whether the parent screen can be reached under the "material" key.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46340_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Coming back to an expandable playlist, the manager's stored status decides what happens.
     * EXPANDED triggers another expansion and SAVED a load with a one-day age limit; any other
     * status leaves the playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio46340_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(1000l * 60l * 60l * 24l);
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    private boolean configurationChanging;

    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each pause stores the scroll position and the playlist's state and current track.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configurationChanging = false;
    }

    /**
     * Binds to the service unless a binding exists or is in flight, and registers the three
     * receivers. The null checks keep each receiver from being registered twice. The UI is then
     * refreshed, which may happen before the service has connected.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // The bind intent uses the START action and player type 0.
            final Intent audioServiceIntent = new Intent("fr.norvivan.andalous.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");

            intentFilter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46340.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already writing or expanding it. It then
     * cancels the cache sync, unbinds, unregisters the receivers and drops cached views so they
     * are looked up again on the next start.
     */
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (false == Audio46340_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ((serviceBound) || (serviceBinding)) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // With seekBar null, a pending progressRunnable returns without rescheduling, which ends
        // the polling.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any track info lookup and stops the blinker before the superclass tears down; the
     * service reference is released as well.
     */
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * An rgb of -1 means no swatch, so the controls keep their background. The icon colors are
     * recomputed from the title text color in every case.
     */
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * The share item is removed when sharing is disabled. The refresh item exists only when
     * needRefreshAction is set, and a spinner requested before the menu existed is applied here.
     * Without the refresh item, refreshMenuItem is null, which makes later spinner calls only set
     * the flag.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat choices that match the stored modes each time the menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int itemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry uses the playlist index as its item id and the action as its group id. Track info
     * needs a non-null item, and the ringtone entry also needs a telephony service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(playlistIndex)) {
                AudioItem item = playlist.getItem(playlistIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if ((ringtoneEnabled) && (hasPhoneService())) {
                    menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Play sends the activity's playlist and its current index, or 0 without a playlist. Previous
     * and next go to the service only while it plays this playlist; otherwise they move the local
     * selection and redraw the rows. The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    public void onClick(View view) {
        if (null != view) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            } else {
                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    return;
                } else {
                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }

                        return;
                    } else {
                        if (viewId == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (null != adapter) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }

                            return;
                        } else {
                            if (viewId == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);

                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (null != adapter) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                                return;
                            } else {
                                if (viewId == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }

                                    return;
                                } else {
                                    if (viewId == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();

                                        switch (repeatMode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                        }

                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row for refreshPlaylistAdapter to scroll back to. -1, for
     * example with an empty list, is stored as 0. The values go to this activity's private
     * preferences and are written at once with commit.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (-1 == listIndex) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private one used for the scroll
     * position, holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("fr.norvivan.andalous.AudioActivity", 0);
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the preferences file. A
     * non-empty toast text, given only by the indicator button, is shown last.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The stored name wins and defaults to OFF when the key is absent; a stored name that is not a
     * constant makes valueOf throw. The playlist, service and OFF fallbacks are reached only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else {
                if (null != audioService) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (null != audioService) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * The local playlist is reshuffled when shuffle is switched on. The service's playlist is
     * shuffled only if its order differs from the local one, so a shared instance that was just
     * shuffled is not shuffled again. The mode is then stored and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (null != audioService) {
            serviceList = audioService.getPlaylist();
        }

        if (null != serviceList) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = (playlist != null) ? (!serviceList.hasSameOrder(playlist)) : true;

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sequential uses the plain icon in the secondary color, while shuffle keeps the icon and
     * switches to the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        int color;

        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    color = secondaryIconColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    color = primaryIconColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon, the last two in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
        int color;

        if (null != repeatIndicator) {
            switch (repeatMode) {
                default:
                case OFF:
                    color = secondaryIconColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    color = primaryIconColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = primaryIconColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps on the indicators replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if ((null != text) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stopping the blinker also forces the label visible, so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (null != currentTimeView)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager takes the playlist through its static setCurrentPlaylist before the service
     * starts, so the order of these two calls matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46340.PlaylistManager.action.SAVE", null,
                this, Audio46340_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46340_playlist.json");
        Audio46340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist shell carrying the key, modes and owner class, then passes
     * the resource array ids for files, titles, descriptions and types. The manager expands them,
     * saves to the JSON file, and answers with PLAYLIST_EXPANDED or ERROR. The spinner starts at
     * once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46340.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio46340_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46340/playlist_384734_266178_46340";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();
        Audio46340_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46340_track_files);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46340_track_titles);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46340_track_descriptions);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46340_track_types);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46340_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than maxAgeMillis; the receiver then expands instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46340.PlaylistManager.action.LOAD", null,
                this, Audio46340_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46340_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only points it at the current playlist. It then
     * scrolls to the saved row. With a service present, an intent track or autoPlayOnStart is
     * started under the same rule as on connection, and autoPlayOnStart is cleared. Without a
     * service, both requests wait for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (null == recyclerView) {
            return;
        }

        PlaylistAdapter adapter;

        if (null == recyclerView.getAdapter()) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46340);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (null != preferences) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startService = true;

                // A stopped service may start. A paused service may start only if it is paused on
                // another playlist; playing anything blocks auto-play.
                if (false == audioService.isStopped()) {
                    if ((true == audioService.isPaused()) && (false == samePlaylist)) {
                        startService = true;
                    } else {
                        startService = false;
                    }
                }

                if (true == startService) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startService = true;

                if (false == audioService.isStopped()) {
                    if ((true == audioService.isPaused()) && (false == samePlaylist)) {
                        startService = true;
                    } else {
                        startService = false;
                    }
                }

                if (true == startService) {
                    playTrackAt(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Needs the seek bar; without it nothing is updated. When the service is not playing this
     * playlist, everything resets to "0:00", the placeholder title and the play button. Otherwise
     * the bar is enabled and set from the duration and position, with -1 shown as "0:00", and
     * polling starts while playing.
     */
    private void refreshPlayerUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));

        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                // The title is replaced only when no label is cached, no text is stored, or the
                // placeholder shows, so a message already showing is kept.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTimeText;
                duration = audioService.getCurrentPosition();

                if (duration != -1) {
                    seekBar.setProgress(duration);
                    currentTimeText = TimeFormatter.format(duration);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                setCurrentTimeText(currentTimeText);

                duration = audioService.getDuration();
                currentTimeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                setTotalTimeText(currentTimeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is playing. The time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if ((fromTouch) && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = audioService.isPlaying();

            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Updates the bar and time label once a second and reschedules itself only while the service
     * is playing. A pause, a null service or a null seekBar ends the chain; refreshPlayerUi starts
     * it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (null == audioService) {
                return;
            }

            if (null != seekBar) {
                String currentTimeText;
                int duration = audioService.getCurrentPosition();

                if (duration != -1) {
                    seekBar.setProgress(duration);
                    currentTimeText = TimeFormatter.format(duration);
                } else {
                    seekBar.setProgress(duration);
                    currentTimeText = "0:00";
                }

                setCurrentTimeText(currentTimeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                return;
            }
        }
    };

    /**
     * True only when the cache service is bound, the path is non-empty and the service's cached
     * path exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Reconciles cache records with files and playback on a background thread. Each downloaded
     * entry is checked against NetworkState.isWifi and the file's presence. Queued items are
     * requeued when downloads are allowed. Playing or streaming markers are cleared on tracks that
     * are not the service's current one, and the current track gets the service's state. The
     * result reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio46340 owner;

        CacheSyncTask() {
        }

        protected final Object doInBackground(Object[] unused) {
            Playlist localPlaylist = this.owner.playlist;
            boolean changed = false;

            if ((null == localPlaylist) || (null == this.owner.audioCacheService)) {
                if (null != this.owner.playlist) {
                    AudioCacheService localAudioCacheService = this.owner.audioCacheService;
                }
            } else {
                boolean onWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isDownloadAllowed();

                if (null != this.owner.audioService) {
                    boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem audioItem;
                    int count;
                    int trackIndex;

                    if (samePlaylist) {
                        audioItem = this.owner.audioService.getCurrentItem();
                    } else {
                        // Without the same playlist, a placeholder item stands in for the
                        // service's item in the comparisons below.
                        audioItem = AudioItem.empty();
                    }

                    count = this.owner.playlist.size();

                    for (trackIndex = 0; (trackIndex < count) && (isCancelled() == false); ++trackIndex) {
                        AudioItem playlistTrack = this.owner.playlist.getItem(trackIndex);

                        if (null != playlistTrack) {
                            String uri = playlistTrack.uri;
                            boolean samePlayItem = playlistTrack.isSameAs(audioItem);

                            if (this.owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // A downloaded record is kept only while the wifi check passes
                                    // and the file exists; otherwise its flag is cleared.
                                    if (!(onWifi && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record marked DOWNLOADED without the flag either gets the
                                    // flag back or is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (onWifi && this.owner.cachedFileExists(cacheItem.fileName)) {
                                            this.owner.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                if ((isConnected) && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistTrack.isCacheable() && !playlistTrack.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(playlistTrack.uri);
                                    }
                                } else {
                                    boolean active = ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING));

                                    // A PLAYING or STREAMING marker is stopped unless it belongs
                                    // to the track the service is playing from this playlist.
                                    if ((active) && ((false == samePlaylist) || (false == samePlayItem))) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if ((samePlaylist) && (samePlayItem)) {
                                AudioCacheService audioCacheService = this.owner.audioCacheService;
                                CacheItem.CacheState playState;

                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (this.owner.audioService.isPaused()) {
                                        playState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // A stopped service leaves the current item's recorded
                                        // state unchanged.
                                        continue;
                                    }
                                }

                                audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();

                    for (int trackIndex = 0; (trackIndex < count) && (isCancelled() == false); ++trackIndex) {
                        AudioItem item = this.owner.playlist.getItem(trackIndex);

                        if (null != item) {
                            String uri = item.uri;

                            if (this.owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (onWifi && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (onWifi && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * A cancelled task never redraws; a finished one redraws the rows only when a record
         * changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = ((Boolean) result);

            if ((isCancelled() == false)
                    && (changed)) {
                if (null != this.owner.recyclerView) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * With the refresh item present, the spinner replaces its icon and the pending flag is
     * cleared. Otherwise the flag records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean progress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progress = false;
        }

        startProgressWhenReady = progress;
    }

    /**
     * Restores the refresh icon and forgets any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * A negative position, such as a row no longer bound, is ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Dialog 2 inflates the details view and keeps it in trackInfoView for onPrepareDialog; both
     * OK and cancel end showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the lookup.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(final DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog discards the cached instance, so the next
                            // showDialog(3) builds it and runs onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The details texts and scroll offset survive rotation through the saved state, and
     * onPrepareDialog reads them to fill dialog 2.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True for any url other than the last one whose stream info failed. For example, a stream url
     * that failed before returns false and is not queried again.
     */
    private boolean isNewHtml(final String html) {
        return ((null != html) && (false == html.equals(lastBadHtml)));
    }

    /**
     * volatile so that a write from the download callback is visible to the thread that reads it
     * in isNewHtml.
     */
    volatile String lastBadHtml;

    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Dialog 2 fills each section from the stored texts, hiding heading, rule and text together
     * when a value is empty. Dialog 3 starts the lookup for pendingItem: stream metadata for live
     * streams, a tag reader for assets or urls. When there is no item, the dialog is removed and a
     * toast shown.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if ((showingTrackInfo) && (null != trackInfoView)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        title.setText((null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (null != scroll) {
                                // Posted so the saved scroll offset is applied after the
                                // description has been laid out.
                                scroll.post(new Runnable() {

                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (null != descriptionText) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = this.pendingItem;

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataDownloader.DownloadListener listener = new MetadataDownloader.DownloadListener() {

                                public final void onMetadata(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                // A stream without a usable 7.html (-1, -3) is not queried again.
                                public final void onError(final String url, final int code) {
                                    if ((code == -1) || (code == -3)) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Each lookup task is kept in pendingTask so the progress dialog's cancel
                        // and onDestroy can stop it.
                        this.pendingItem = item;
                        // The tags fill artist, album and year.
                        InfoCallback listener = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            pendingTask = assetMetadataTask;

                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // A playlist folder prefixes the asset path. For example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if ((null != folder) && (false == "".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (null != handler) {
                                    handler.post(new Runnable() {

                                        public final void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {

                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            pendingTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted rather than run directly, since the dialog is still being prepared
                    // when this code runs.
                    if (null != handler) {
                        handler.post(new Runnable() {

                            public final void run() {
                                removeDialog(3);
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Clears the finished track info lookup (called by the track info helpers).
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Starts a newly shown track info at the top (called by the track info helpers).
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing more to do here: onPrepareDialog fills dialog 2 (called by the track info helpers).
     */
    void updateTrackInfoDialog() {
    }

    /**
     * Clears the lookup, then posts the rest to the main thread because callbacks may arrive
     * elsewhere. The progress dialog is removed, and the title gains the stream's song after two
     * line breaks. The status block lists online state, listeners and bitrate. Artist, album and
     * year are blanked, and dialog 2 opens at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);

                    String line = "";

                    // Compared by identity, so only the shared empty instance counts as having no
                    // metadata.
                    if ((null != metadata) && (metadata != StreamMetadata.empty())) {
                        line = System.getProperty("line.separator");

                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + line + line + metadata.getSongTitle() : item.title;

                        StringBuilder status = new StringBuilder();
                        // A nonzero status is shown as online.
                        status.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        status.append(line);
                        status.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        status.append(line);
                        status.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        status.append(line);
                        status.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        status.append(line);
                        status.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        line = status.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = line;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * When a delayed ad load fires, the content ad is loaded again into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared together with cacheServiceBound when the cache service disconnects.
     */
    private AudioCacheController cacheServiceRef;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist may be replaced by the service's own instance on connection, or by the
     * manager's result, so other references to it can go stale.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
}
