/*
 * Runs one screen that lists the tracks of one audio playlist above a row of player controls, and
 * drives playback through a bound AudioService. onCreate either builds the playlist directly from
 * resource arrays or asks Audio46334_PlaylistManager to load or expand it, and the manager answers
 * through local broadcasts that replace the playlist field. onStart binds the service and
 * registers the receivers, and onStop undoes both, so every service call and broadcast falls
 * between these two calls. Once the service connects, the local playlist and the service's
 * playlist are reconciled, and playback may start automatically. Most methods share the playlist,
 * audioService and the pending track-info and permission fields, so the order in which these are
 * set matters.
 */
package fr.norvivan.andalous;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * Receives clicks from the control buttons, and row clicks and row context menus from
 * PlaylistAdapter. The playlist field holds one list object, and it is replaced each time the
 * playlist manager reports a load or an expansion.
 */
public class Audio46334 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    final static private boolean enabledFlag = true;
    /**
     * One shared helper for all instances; isParentReachable asks it whether the parent screen can
     * be reached under the "material" theme.
     */
    static private AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Both ids are passed to showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it again on every showing, so the content always comes from the
     * trackInfo fields or pendingItem at that moment.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_BAD7_PROGRESS_ID = 3;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the option id (1 ringtone, 2 notification, 3 alarm) while a permission request is
     * under way. -1 means none is pending. The same value also serves as the runtime permission
     * request code.
     */
    private int pendingRequestCode = -1;
    /**
     * In spite of its name, this holds the playlist index of the chosen track, taken from the
     * index parameter of checkPermissionAndSet and requestWriteSettingsPermission.
     * onRequestPermissionsResult passes it back to setAsSound as the index. -1 means none.
     */
    private int pendingRingtoneType = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * When it is true, onStop saves the playlist and onRestart reloads or re-expands it. The value
     * survives rotation through the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed, and then
     * cleared, by setupList or onServiceConnected, whichever runs while both a playlist and the
     * service are present.
     */
    private boolean autoPlay;
    /**
     * Track index from the "AutoPlayTrack" launch extra. A value of 0 or more takes precedence
     * over autoPlay, and -1 means no request.
     */
    private int autoPlayTrack = -1;

    // context menu and options menu entries
    private boolean ringtoneOptionShown = true;
    /**
     * Each flag is true and never changed here, so every one of these menu entries depends only on
     * its other conditions, such as hasPhone for the ringtone entry.
     */
    private boolean notificationOptionShown = true;
    private boolean alarmOptionShown = true;
    private boolean shareItemOptionShown = true;
    private boolean shareOptionShown = true;

    /**
     * Set only by onServiceConnected. onServiceDisconnected leaves it set, and only onDestroy
     * clears it, so code that is handed a non-null value can still meet a service that is not
     * bound.
     */
    private AudioService audioService;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested becomes true as soon as bindService is called, before the connection arrives.
     * This stops onStart and playTrack from binding a second time, and lets onStop unbind even if
     * the connection never completed.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to AudioService. On connect it refreshes the UI, reconciles the playlists,
     * applies any pending auto-play, and finally refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. get() can yield null, and the checks
            // below allow for that before any call is made on audioService.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and title already
            // reflect the service's own state even when the local playlist is still loading.
            updatePlayerUi();

            // Reconnecting to a service that is paused on this playlist restarts the blinking of
            // the elapsed-time label, which signals the pause state again after rotation or a
            // return to the screen.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // see if playlist is the same
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds nothing (a null or empty list), so the local list becomes its
                // list. retryCount and auto-play are reset, so the service does not resume a retry
                // or start on its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // service does not have a playlist - give it one
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // service has the same one, use theirs
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack takes precedence over autoPlay. Both are cleared after use so a
                // later reconnect after onStop and onStart does not start playback again. This
                // only runs when a playlist exists, and starts only a stopped service or one paused
                // on another playlist, as in setupList.
                boolean serviceIdle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on a different playlist and autoPlayTrack = 3,
                // serviceIdle is true and track 3 plays. With the service playing anything, or
                // paused on this playlist, nothing starts, but both requests are still cleared.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }

            // The indicators are refreshed last because getRepeatMode and getShuffleMode can fall
            // back to the service's modes, which are only reachable now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here. audioService keeps its last value, and
        // bindRequested stays set, so onStop still calls unbindService.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Cache service instance and its bound flag, both set by cacheServiceConnection. The
     * context-menu download cases use the instance directly when it is non-null, and otherwise
     * fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // As with the audio service, the instance comes from the reference that the binder
            // carries.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Both file names are fixed literals. The service is switched to the shared cache
            // file, and the file for this screen is preloaded.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio46334_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears pendingCallback together with the bound flag, so no controller obtained from
            // the old connection stays reachable.
            pendingCallback = null;
        }
    };

    /**
     * Background pass that brings the cache flags and playback states of each playlist track into
     * line with the files on disk and with what the service is playing. The activity field must be
     * set before execute, because every step reads the activity's fields. The result is a Boolean
     * that says whether any cache entry changed, and onPostExecute uses it to refresh the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio46334 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Becomes true on every write to the cache service, so the UI is redrawn only when
            // something was actually changed.
            boolean dataChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Caching counts as allowed only on Wi-Fi. With any other connection, every
                // downloaded flag met below is dropped, and the file is treated as gone.
                boolean cacheAllowed = NetworkState.isWifi();
                boolean queueAllowed = NetworkState.isDownloadAllowed();

                // With a bound audio service, the pass also updates playing, paused and stopped
                // states. Without one (the else branch further down), only the downloaded flags
                // are reconciled.
                if (activity.audioService != null) {
                    // only touch cached state of current track
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this is not the playlist the service holds, AudioItem.empty() is used
                    // as the current item, so no track of this list is treated as the current
                    // track.
                    AudioItem current = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled() on every step, so the cancel issued in onStop
                    // ends the pass after at most one more track.
                    for (int i = 0; (i < numTracks) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String mediaUrl = track.uri;
                            boolean isCurrentTrack = track.isSameAs(current);

                            // Tracks the cache service has no record of are skipped by the cache
                            // checks. They can still receive a live state in the current-track
                            // step further down.
                            if (activity.audioCacheService.isDownloaded(mediaUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUrl);

                                // check cache state
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only while caching is allowed and
                                    // the file still exists on disk.
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(mediaUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The entry reports DOWNLOADED but its flag is unset. When
                                    // caching is allowed and the file exists, the flag is set.
                                    // Otherwise the state goes back to NONE. Either way the entry
                                    // has changed.
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUrl, true);
                                    } else {
                                        // mark file deleted
                                        activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // check queued state
                                CacheItem.CacheState newState = cacheItem.state;
                                // The value comes from the cacheItem fetched above. A track that
                                // is queued while downloads are allowed is handed to
                                // queueDownload, but only if it is cacheable and not a live
                                // stream.
                                if (queueAllowed && (newState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        // queued but no downloading - start downloading
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (((newState == CacheItem.CacheState.PLAYING) || (newState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // set to stopped state
                                    activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING state left on a track that the
                                    // service is no longer playing is reset to STOPPED, which
                                    // prevents two rows from showing as playing at once.
                                    dataChanged = true;
                                }
                            }

                            // check if current track
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // The current track gets the service's live state: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused. In any other
                                // service state, continue leaves the entry untouched and does not
                                // set dataChanged.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(mediaUrl, newState);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // set cached state of all tracks
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String mediaUrl = track.uri;
                            if (activity.audioCacheService.isDownloaded(mediaUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUrl);

                                // check cache state
                                if (cacheItem.downloaded) {
                                    // The flag is set and the file is present, so the entry is
                                    // already consistent. continue skips the dataChanged
                                    // assignment.
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(mediaUrl, false);
                                }
                                else {
                                    // The flag is unset, and the state is something other than
                                    // DOWNLOADED, so there is nothing to reconcile for this track.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUrl, true);
                                    } else {
                                        // mark file deleted
                                        activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because doInBackground returns Object. onPostExecute unboxes it
            // again.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean dataChanged = ((Boolean)result).booleanValue();

            // A cancelled task does not touch the adapter, so a pass stopped in onStop cannot
            // redraw the list of a screen that is no longer visible.
            if (!isCancelled()) {
                if (dataChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Only onStop touches this field here: it cancels a running task and clears the reference.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Refreshes the seek bar and the elapsed-time label once, then schedules itself again after
     * 1000 ms for as long as the service is playing. The chain therefore ends by itself on pause
     * or stop. A position of -1 means there is no position, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    }
                    else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The delayed post goes through seekBar, so the next run waits on that
                        // view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. showProgressLabel
     * stops the timer and forces the label visible again, which ends the blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the playback broadcasts sent by AudioService. Any broadcast that arrives while the
     * service is not on this playlist is ignored, so another playlist's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name as a string, and it is mapped back to the enum.
            // Enum.valueOf throws on a null or unknown name.
            if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                int playerType = intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);

                // State handling: Stopped resets the controls, Preparing shows the pause button
                // early, Paused starts the blink, and Playing does a full refresh.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showProgressLabel();

                        // On a stop, the title is cleared unless it already reads no_track. This
                        // leaves an empty title after a track ends.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // The pause button appears while the track is still preparing, so the user
                        // can act on it before any sound starts.
                        updatePlayPauseButtons(true);
                        showProgressLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showProgressLabel();
                        break;
                }

                // After every state change the rows are redrawn, so the adapter can mark the
                // current row with its new state. recyclerView is set in onCreate and used here
                // without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {
                // update seek bar
                if (seekBar != null) {
                    // Moves the seek bar and elapsed-time label to the position in the broadcast.
                    // A missing extra reads as 0.
                    int position = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // set audio title
                String text = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes no_track. A non-empty text is blanked instead
                // while the service is stopped and the title shows something other than no_track.
                // Example: after a stop, with the title "" and the text "Song", the title stays
                // "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                // show title
                String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                // The error message from the service replaces the title. A broadcast without a
                // message leaves the title as it is.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the set-ringtone results. Both actions it matches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("fr.norvivan.andalous.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the replies of the playlist manager. LOADED and EXPANDED replace the playlist with
     * the shared one that the manager holds. NOT_LOADED starts an expansion from resources. An
     * ERROR while expanding stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A service with no playlist counts as current (isCurrentPlaylist = true), a null
            // service does not, and otherwise the service's list is compared with the old local
            // one. This is computed before the playlist is replaced, because the comparison needs
            // the old list.
            if ("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        isCurrentPlaylist = currentPlaylist.isSameAs(playlist);
                    }
                }
                // The modes are read before the swap, so the user's repeat and shuffle choices
                // carry over to the newly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // take new playlist
                Playlist loadedPlaylist = Audio46334_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the screen unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync with service
                    synchronizePlaylistWithService(playlist);

                    // setupList binds the adapter to the new list. It may also start auto-play,
                    // which is why the service synchronization has to run first.
                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save
                    savePlaylist();

                    // if this was already current, then set audio service to play from here on
                    if (isCurrentPlaylist) {
                        // The service already played the old copy of this playlist, so it is
                        // handed the new instance and playback continues from the loaded list.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // show current state
                    updatePlayerUi();

                    // start blinking if paused
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Same blink rule as on connect: the elapsed-time label blinks when the
                        // service is paused on this playlist.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // create new playlist
                expandPlaylist();
            }
            else if ("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is sent from here. The expand
                // request in expandPlaylist already asks the manager to save after expanding.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        isCurrentPlaylist = currentPlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // take new playlist
                Playlist expandedPlaylist = Audio46334_PlaylistManager.getSharedPlaylist();
                // The refresh spinner is stopped after this block, whether or not a playlist came
                // back.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync with service
                    synchronizePlaylistWithService(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // if this was already current, then set audio service to play from here on
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // cancel progress dialog
                hideRefreshButton();
            }
            else if ("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is mapped to PlaylistStatus with valueOf. Only ERROR_EXPANDING
                // has an effect, because a failed expansion must still stop the spinner that
                // expandPlaylist started.
                String statusString = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // cancel progress dialog
                            hideRefreshButton();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * pendingItem is the track whose info is being fetched, and it is saved in the bundle so a
     * fetch survives rotation. currentTask is the running fetch, which the progress dialog's
     * cancel and onDestroy can cancel. lastHtml is the last stream url whose fetch ended with
     * error code -3 or -1, so isNewHtml returns false for that url.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    volatile String lastHtml;

    /**
     * Fills the trackInfo fields from the item and the stream metadata, then shows the info
     * dialog. The work is posted to handler, so the method can be called from a task callback.
     * pendingItem and currentTask are cleared straight away, because the fetch has ended.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingItem = null;
        currentTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one for the next fetch.
                    removeDialog(DIALOG_BAD7_PROGRESS_ID);

                    String shoutcast = "";
                    // StreamMetadata.empty() marks "no metadata" and is compared by identity.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // The platform line separator joins the title and every stream line.
                        String lineSep = System.getProperty("line.separator");

                        String combinedTitle = item.title;
                        // Example: with item title "Radio" and song title "Live set", the dialog
                        // title becomes "Radio", two line breaks, then "Live set". An empty song
                        // title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            combinedTitle += lineSep + lineSep + metadata.getSongTitle();
                        }
                        trackInfoTitle = combinedTitle;

                        // A non-zero status selects the online text, and zero selects the offline
                        // text.
                        if (metadata.status != 0) {
                            shoutcast += getString(R.string.metadata_status_online);
                        } else {
                            shoutcast += getString(R.string.metadata_status_offline);
                        }
                        // Each line is filled from a string resource with the metadata counts as
                        // format arguments. The listener, peak, max and bitrate values are shown
                        // in that order.
                        shoutcast += lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream metadata has no artist, album or year, so these are set to empty, and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll position 0 opens the new content at its top, instead of at the offset
                    // saved for an earlier dialog.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Track-info helper step: the fetch is over, as in showTrackInfo. */
    void clearTrackInfoState() {
        pendingItem = null;
        currentTask = null;
    }

    /** Track-info helper step: the refilled dialog opens at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Track-info helper step: nothing more, onPrepareDialog fills the dialog. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Returns true only for a non-null link that differs from lastHtml. Example: with lastHtml
     * "u", the link "u" gives false, "v" gives true, and null gives false.
     */
    private boolean isNewHtml(String link) {
        boolean result = ((link != null) && !link.equals(lastHtml));
        return result;
    }

    /**
     * Text shown in the track-info dialog. onSaveInstanceState and onCreate carry it across
     * rotation, so the dialog reappears with the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * View inflated in onCreateDialog. onPrepareDialog reads it to fill the fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * The list is built in onCreate. Methods such as playTrack, setupList and the receivers later
     * use recyclerView without a null check.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppColors, and the share text passes
     * it to AppColors.getAppName.
     */
    int defaultColor = -1;

    /**
     * Holds the swatch color from onToolbarSwatchReady, which is also painted onto the music
     * controls.
     */
    private int toolbarColor;
    /**
     * One Toast reused for every message. setText replaces the shown text, so quick toggles of
     * shuffle or repeat do not queue a string of toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty text is ignored. The Toast is created on first use with an empty text, which
     * is then replaced.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Dispatches on the id of the clicked control. Play, pause and stop are sent to the service as
     * intents, prev and next act on the service or on the local selection, and the two indicators
     * cycle the playback modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play first hands the local playlist to the service, so the index in the intent
            // refers to this list. Without a bound service the click does nothing.
            if (id == R.id.play) {
                // play
                if (audioService != null) {
                    // make sure audio service has playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // play intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist gives index 0.
                    int audioIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", audioIndex);
                    intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    // The service is bound already. startService delivers the play action as a
                    // started command.
                    startService(intent);

                    // analytic event and screen names
                    String startupEventName = getEventName();
                    String startupScreenName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // pause
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // prev
                if (isPlayingThisPlaylist()) {
                    // When the service is on this playlist, the previous action goes to the
                    // service. Otherwise only the local selection moves back and the rows are
                    // redrawn, without starting playback.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Playlist.previous moves the current index of the local list. The adapter
                    // refresh shows the new selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // next
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so a click always
                // leads to one of the two modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Each step
                // persists the mode and shows the matching toast.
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
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a click on a row without an adapter position does not
        // reach playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // analytic event and screen names
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, and its group id selects the action.
     * onContextItemSelected reads both. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions or a missing playlist add nothing, so the menu stays empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that hasPhone reports as having a phone
            // type.
            if (ringtoneOptionShown && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionShown) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionShown) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemOptionShown) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes by group id, using the item id as the playlist index. Any branch that ends in break
     * falls through to the final return true, so such a selection counts as consumed even when
     * nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries with item id -1 carry no row index, so they go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // track info
                if (playlist != null) {
                    // A live-stream check on the track does not change the flow. The track becomes
                    // pendingItem, and the progress dialog's onPrepareDialog starts the fetch from
                    // it.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_BAD7_PROGRESS_ID);
                    }
                }
                break;
            case 1:
                // Setting a sound is done in two stages. WRITE_SETTINGS comes first, through
                // system settings, then storage permission through checkPermissionAndSet. The
                // option id (1, 2 or 3) is carried to the later stages.
                if (ringtoneOptionShown) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationOptionShown) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmOptionShown) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Shares the "listening to" text of the chosen track. When that text is empty, the app
            // name is used instead.
            case 4:
                if (shareItemOptionShown) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String nowPlayingText = getNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    // Download then play. The cache service fires pendingPlayIntent once the file
                    // is cached, and it asks AudioService to play this index. Only cacheable
                    // tracks that are not live streams qualify.
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so two intents
                        // for the same service are not merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX", Audio46334_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("fr.norvivan.andalous.extra.TITLE", title);
                        }
                        // The pending load intent lets the service reload this screen's playlist
                        // file when it receives the play request while holding a different list.
                        Intent loadIntent = Audio46334_PlaylistManager.createLoadIntent(this, "Audio46334_playlist.json");
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent could be made, a toast is shown and the selection
                        // still counts as handled.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise an explicit DOWNLOAD
                        // intent starts it with the same uri, the autoplay flag and the play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri, false, true, pendingPlayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        // analytic event and screen names
                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Download without playing. A bound service queues the track; otherwise a
                        // DOWNLOAD intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling is possible only through a bound cache service; without one this
                    // branch falls to break.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track through playTrack.
            case 14:
            case 15:
                playTrack(itemId);

                // analytic event and screen names
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop apply only when the row is the service's current track on
                    // this same playlist. retryCount and auto-play are reset first, so the service
                    // does not restart playback by itself.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // Restart: for the service's current track the playback seeks to 0 and the
                    // saved progress is reset. For any other track only the saved progress is
                    // reset, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The rows are redrawn so the cleared progress is shown. A null adapter goes
                    // to break, which returns true as well.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    // Deletes the cached file, directly through a bound service or otherwise with
                    // a DELETE intent.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * statusText is stored before the view is touched. Other code compares it with no_track, and
     * onSaveInstanceState saves it, so it must hold the title even when the view is missing.
     */
    protected void setTitleText(String text) {
        statusText = text;

        // The view is looked up lazily, because onStop and playTrack set titleView to null.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    protected void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    protected void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * If currentTimeView has not yet been looked up, nothing happens, and the blinker keeps
     * running.
     */
    private void showProgressLabel() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: with playing = true but the service on a different playlist, showPause is
        // false, so the play button stays visible on this screen.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false with no cache service or a null or empty path. The path is resolved through
     * getCachedPath before checking the file.
     */
    private boolean cacheFileExists(String cacheFilePath) {
        // Example: with a bound service and the name "t.dat", true is returned only if the path
        // that getCachedPath builds from "t.dat" exists on disk.
        return (audioCacheService != null) && (cacheFilePath != null) && (cacheFilePath.length() > 0)
                && new File(audioCacheService.getCachedPath(cacheFilePath)).exists();
    }

    /**
     * Copies the service's current position and playback state into newPlaylist, then hands
     * newPlaylist to the service. Both callers set the playlist field to newPlaylist first, so the
     * field and the argument are the same object here.
     */
    private void synchronizePlaylistWithService(Playlist newPlaylist) {
        // With no service or no new list, nothing is done. With a service that holds no list, the
        // new list is handed over without any position syncing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the comparisons below.
                Playlist.prepare();
                // Lists that are already equal skip the index search. Only the playback state is
                // copied, and the list is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service holds some other playlist, so nothing is changed and the service
                    // keeps playing it.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // find the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item equals the service's
                    // current item. Otherwise the current item is searched in newPlaylist by item,
                    // then by uri. Example: a current item found only by uri at position 4 gives
                    // index 4.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            // With no current item, the index becomes -1, which isValidIndex
                            // rejects, so newPlaylist keeps its own index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows of the new list show the same playing or paused
                // status as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuResId = R.id.shuffle_mode_off;
                switch (shuffleMode) {
                    case SHUFFLE:
                        shuffleMenuResId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleModeMenu = shuffleSubMenu.findItem(shuffleMenuResId);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }

        // repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenu = repeatSubMenu.findItem(repeatMenuResId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service is not
     * on this playlist, the controls are disabled and reset. The seek bar is looked up again on
     * every call.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only when the service plays this playlist. Otherwise the else
            // branch shows no_track and zero times.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // get state
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is set to the service's duration, and
                    // getCurrentPosition uses the same scale for the position.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // set title and time
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when none is set yet, or when it shows
                        // no_track, so an error message from a broadcast stays visible.
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The duration is read again for the label. -1 means unknown and is shown as
                    // 0:00.
                    duration = audioService.getDuration();
                    String text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);

                    // update seekbar
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which then keeps running for as long
                        // as the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // activate seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The seek listener is set again on every refresh. A drag seeks the
                        // service only when the service is on this playlist, while the label
                        // follows the drag in every case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The button state follows the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showProgressLabel();

                // The rows are redrawn so no row keeps a playing marker after the service has left
                // this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the adapter to the current playlist, restores the list scroll position, and applies
     * any pending auto-play. It returns early only when the list view does not exist yet.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls swap in the new playlist, so scrolling and
        // listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46334));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved state
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // listIndex is written by savePlaybackState. With no saved value, the list scrolls to
            // row 0.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs the service. Without it, the request stays pending until
        // onServiceConnected handles it with the same rule.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(servicePlaylist);

                // if audio service is stopped, or is playing a different playlist, then start playing
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    // Starts only when the service is stopped, or paused on another playlist.
                    // Example: with the service playing some list, autoPlayTrack is cleared
                    // without starting.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlay = false;
            }
            else if (autoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(servicePlaylist);

                // if audio service is stopped, or is playing a different playlist, then start playing
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }

                autoPlay = false;
            }
        }
    }

    /**
     * Selects the track, hands the playlist to the service and sends the play action for that
     * index. If the adapter has no item at the index, the method returns after moving the
     * selection and before reaching the service.
     */
    private void playTrack(int index) {
        // make sure track index is selected in playlist
        if (playlist != null) {
            // The index is set first, so that the service receives a list whose current index
            // already points at the track.
            playlist.setCurrentIndex(index);
        }

        // get track from the list adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, not from the playlist. A null adapter or item ends the
        // call.
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(index) : null);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // make sure service has playlist
            audioService.setPlaylist(playlist);
            // Resetting retryCount and auto-play gives the new track a fresh start, free of any
            // earlier retry or automatic start.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // start intent to play track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // add extras
            intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting titleView to null forces setTitleText to look the view up again.
            titleView = null;

            // If the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed here.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The reply comes as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // start load intent
        Intent intent = new Intent("fr.norvivan.andalous.Audio46334.PlaylistManager.action.LOAD", null, this, Audio46334_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46334_playlist.json");
        // maxAgeInMilliseconds is passed as given. onCreate uses 86400000 (24 × 60 × 60 × 1000,
        // one day) or 0, and onRestart uses the same one-day product.
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the track resource arrays, then save it.
        // The reply comes as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("fr.norvivan.andalous.Audio46334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46334_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key and the mode settings match the expander that onCreate builds for a playlist
        // that cannot be expanded.
        expander.key = "Audio46334/playlist_384734_266178_46334";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // set playlist expander for service
        Audio46334_PlaylistManager.setSharedPlaylist(expander.build());

        // add extra for resource array
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46334_track_files);
        // The manager receives resource ids, not data, and reads the four arrays itself.
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46334_track_titles);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46334_track_descriptions);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46334_track_types);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46334_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING reply, or until
        // onStop.
        showRefreshButton();
    }

    /**
     * Places the current playlist in the manager's shared slot, then asks the manager to write it
     * to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        // start save intent
        Intent intent = new Intent("fr.norvivan.andalous.Audio46334.PlaylistManager.action.SAVE", null, this, Audio46334_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46334_playlist.json");
        Audio46334_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets up the controls and the list, restores the saved track-info and menu state, reads the
     * auto-play extras, and then either builds the playlist directly or asks the manager for it.
     * The service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46334_activity_title);

        // inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control layout is inflated from the stub. With NO_ID, the inflated root keeps the id
        // from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control gets this activity as its listener, and onClick tells them apart by view
        // id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this list. It is used without a null check here and later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set is kept.
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefault(this);
        }

        // restore track info state
        boolean hasTrackInfoState;
        if (savedInstanceState != null) {
            // A pending fetch also counts as track-info state, and the playlist is then loaded
            // with maximum age 0 instead of one day.
            hasTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfoState;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Only the scroll offset has a default, 0. Missing strings come back as null and are
            // treated as empty by onPrepareDialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // refreshAnimating restores a spinner request that is waiting for the menu.
            // onCreateOptionsMenu starts the spinner when it sees the flag.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasTrackInfoState = false;
        }

        // check for auto play
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher sets autoPlay. A rotation (saved state
        // present) or a launch from the notification does not.
        autoPlay = (savedInstanceState == null) && !fromNotification;

        // The playlist manager is asked for the playlist only when it is not already loading or
        // expanding. Otherwise its coming broadcast supplies the list.
        if (!Audio46334_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46334_track_types, R.array.Audio46334_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Loading is asked for before the spinner state is known. needRefresh puts the
                // refresh item into the options menu.
                loadPlaylist((!showingTrackInfo && !hasTrackInfoState) ? 86400000L : 0L);
            }
            else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays, and no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46334/playlist_384734_266178_46334";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio46334_track_files,
                        R.array.Audio46334_track_titles, R.array.Audio46334_track_descriptions, R.array.Audio46334_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh launch computes these flags. After rotation, the values restored
                // from the bundle are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio46334_track_types, R.array.Audio46334_track_files);
            }
            // Shows the spinner when an expansion is still running from before, since its reply
            // will stop it.
            if (Audio46334_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 picks the colors from the toolbar theme. onToolbarSwatchReady later applies colors
        // again with the swatch text color.
        applyColors(-1);
    }

    /**
     * Builds each dialog once per id. The track-info dialog keeps its inflated view in
     * trackInfoView, and onPrepareDialog fills it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, so the
                                // dialog is not shown again after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_BAD7_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item. If no task is running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_BAD7_PROGRESS_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, shows or hides each section depending on whether its field has text.
     * For the progress dialog, starts the fetch for pendingItem and returns at once; the result
     * later arrives through showTrackInfo or the InfoCallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // Only filled while showingTrackInfo is set, so a dialog restored by the framework
            // without its state is shown unfilled.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title is shown as the track_has_no_title text.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional section (artist, album, year, stream lines, description) has a
                // heading, a line and a text view. All three are shown or hidden together,
                // depending on whether the matching field has text.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted, so it runs after the new text has been laid out.
                        // Scrolling at once would act on the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_BAD7_PROGRESS_ID) {
            // A local copy is taken because the callbacks below capture it as final, while
            // pendingItem may be changed in the meantime.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when isNewHtml reports a new url.
                // Otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // live stream - query stream metadata
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Both outcomes end in showTrackInfo, which closes the progress dialog. An
                        // error shows the item with empty metadata.
                        StreamInfoTask task = new StreamInfoTask(new MetadataDownloader.DownloadListener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // For error codes -3 and -1 the url is stored in lastHtml, so
                                // isNewHtml later returns false for it and the fetch is not
                                // repeated.
                                if (code == -3 || code == -1) {
                                    lastHtml = url;
                                }
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        // currentTask is stored before execute, so a cancel from the progress
                        // dialog can reach the task.
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and the url fetch. It clears the pending state, then posts
                // the dialog update to the handler, so it works from a background callback.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingItem = null;
                        currentTask = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_BAD7_PROGRESS_ID);

                                    // A tag title wins when it is non-empty; otherwise the item
                                    // title is used. Null info gives empty artist, album and year.
                                    trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                    trackInfoArtist = (info != null) ? info.artist : "";
                                    trackInfoAlbum = (info != null) ? info.album : "";
                                    trackInfoYear = (info != null) ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };

                // Bundled tracks are read from the app's assets.
                if (item.isAsset()) {
                    // read tags from the bundled asset
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3". A null or
                        // empty folder leaves just "a.mp3".
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If opening the asset fails, the fetch state is cleared and the progress
                        // dialog is removed through the handler, so the dialog does not stay open.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_BAD7_PROGRESS_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // read tags from the remote file
                UrlInfoTask task = new UrlInfoTask(listener);
                // Any other track is read from its uri by UrlInfoTask, and the result arrives
                // through the same listener.
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item, so there is nothing to fetch, and the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_BAD7_PROGRESS_ID);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService, registers the three local receivers, and refreshes the player UI.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio service
        if (!audioBound && !bindRequested) {
            // bindRequested is set before bindService, so a playTrack call before the connection
            // arrives does not bind a second time.
            bindRequested = true;
            Intent intent = new Intent("fr.norvivan.andalous.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, which keeps the registrations paired.
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.andalous.Audio46334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the state known so far. onServiceConnected refreshes them
        // again once the service is bound.
        updatePlayerUi();
    }

    /**
     * Saves the playlist if needed, cancels the cache pass, unbinds, unregisters the receivers and
     * drops the cached views, in that order, before the screen goes out of view.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio46334_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from audio service
        if (audioBound || bindRequested) {
            // Unbinds also when only a bind was requested. Both flags are reset, so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }

        // unregister receivers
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

        // The cached views are dropped, and the lazy lookups find them again after the next start.
        titleView = null;
        seekBar = null;

        // Stops the spinner. An expansion that finishes while the screen is stopped is handled by
        // onRestart, through the manager's status.
        hideRefreshButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save playback state
        savePlaybackState();
        // Cleared here, so it is true only between onRetainCustomNonConfigurationInstance and the
        // next pause.
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For a manager playlist, reads what the manager finished while the screen was stopped.
        // EXPANDED leads to another expansion, SAVED to a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();

            // playlist may be available
            PlaylistStatus status = Audio46334_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // start intent to expand playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // start intent to load playlist
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission passes to
        // startActivityForResult. If the settings permission is now granted, the flow goes on to
        // the storage permission with the saved option and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    checkPermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Without the permission, the pending option and index are dropped, and no sound
                // is set.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the option id used by checkPermissionAndSet: 1 ringtone, 2 notification,
     * 3 alarm. A grant sets the sound for the index kept in pendingRingtoneType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, granted or not, and also for request
        // codes handled by the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46334_activity_title);
    }

    /**
     * Inflates the options menu, marks share as always shown, and keeps or removes the refresh
     * item. The refresh item is stored so the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only when the refresh action is wanted. A spinner requested
        // before the menu existed starts now.
        if (needRefresh) {
            // get item
            refreshItem = menu.findItem(R.id.refresh);

            // start animation if needed
            if (refreshAnimating) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on with false to the superclass's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled stays false for the shuffle cases, so those selections also reach
     * super.onOptionsItemSelected. The repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;

        // handle item selection
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // share
                String nowPlayingText = "";
                // With a track in the service, the text is "listening to" plus the now-playing
                // title, unless that title is empty or no_track. A remote item's uri is appended
                // after a space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the text is built from the playlist's current item.
                    AudioItem current = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(current);
                }
                // Empty text falls back to the "listening to" text with the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // save playback state
                savePlaybackState();
                // The scroll position and player state are saved before the playlist is rebuilt.
                expandPlaylist();

                // analytic event and screen names
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return ((handled ? true : super.onOptionsItemSelected(menuItem)));
    }

    /**
     * Saves the track-info fields, the menu flags and the title under the keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved as the parcelable item, and onCreate treats its presence as
        // track-info state.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves the waiting spinner request, so that onCreateOptionsMenu can start it after
        // rotation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // options menu
    private boolean refreshAnimating;
    /**
     * needRefresh decides whether the options menu keeps the refresh item. refreshAnimating is
     * true while a spinner request is waiting for that item to exist.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * Saves the first fully visible row for setupList, and the playlist's state and current index.
     * commit writes synchronously, so the values are stored before the pause completes.
     */
    private void savePlaybackState() {
        // save position
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and the saved index becomes 0.
            if (lastIndex == -1) {
                lastIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);

                    // track playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * A swatch of -1 means no swatch color, and only the text colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cleared by the cache connection's onServiceDisconnected.
     */
    private AudioCacheController pendingCallback;
    /**
     * Starts as STREAM and is replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only when the service is set, a playlist exists, and Playlist.isSameAs matches the two.
     * Every receiver and control update depends on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts false, so the first blink tick hides the label, and the next one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on the thread that created it.
     * The task callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Cancels a running track-info fetch, stops the blinker and drops the service reference before
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Gives "audio_event": the base name in lower case, followed by the suffix.
     */
    private static String getEventName() {
        String eventNameBase = "Audio";
        String eventNameSuffix = "_event";
        return eventNameBase.toLowerCase() + eventNameSuffix;
    }

    /**
     * If the menu item exists, the spinner view is attached right away. Otherwise refreshAnimating
     * records the request, and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else {
            // start once the menu item is available
            refreshAnimating = true;
        }
    }

    /**
     * A null action view removes the spinner. The waiting request is cleared in both cases.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * A preferences file shared by this screen's shuffle and repeat modes. It is separate from the
     * getPreferences file that holds listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.andalous.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is read first, with OFF as its default. valueOf throws on an unknown name.
     * The playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            String repeatModeDefault = Playlist.RepeatMode.OFF.name();
            String repeatModeValue = sharedPref.getString("REPEAT_MODE", repeatModeDefault);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
        if (repeatMode == null) {
            // pull from playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            String shuffleModeDefault = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeValue = sharedPref.getString("PLAYLIST_MODE", shuffleModeDefault);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }
        if (shuffleMode == null) {
            // pull from playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Example: title "Song", artist "A", year "1999" give "Song (A, 1999)". A link is appended
     * after a space. Without a title the uri is used. A non-empty result is wrapped in
     * listening_to; an empty one stays empty for the callers' fallback.
     */
    private String getNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = null;
            // With no title, the uri alone is used. Artist, album and year are added only when a
            // title exists.
            if ((track.title == null) || (track.title.length() == 0)) {
                if ((track.uri != null) && (track.uri.length() > 0)) {
                    title = track.uri;
                    text = track.uri;
                }
            }
            else {
                title = track.title;

                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasText = (hasArtist || hasAlbum || hasYear);
                // The parts inside the brackets are joined with ", " in the order artist, album,
                // year. Example: album "B" and year "2001" without an artist give "Song (B,
                // 2001)".
                if (hasText) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (track.isRemote()) {
                    // Example: a remote track "Song" with uri "u" gives "Song u".
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                text = title;
            }
        }
        // A non-empty text is wrapped in the listening_to string, and an empty text is returned as
        // it is.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Applies the mode to the local list, then to the service's list, then to the indicator, the
     * preferences and a toast, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // save to playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local list is shuffled first, so that the hasSameOrder check below compares
            // against its new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set loop mode in audio service
        Playlist servicePlaylist = null;
        // The service's list receives the mode even when it holds another playlist.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports that it is
                // not synchronized with the local one.
                boolean syncedPlaylist = ((playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false);
                if (!syncedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // mark play mode icon as active
        updateShuffleIndicator(shuffleMode);

        // set shared preferences
        SharedPreferences prefs = getPrefs();
        // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads back.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // give feedback
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sends the mode to the service, stores it on the local list, updates the indicator, and
     * persists the name under REPEAT_MODE. A null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // mark loop mode icon as active
        updateRepeatIndicator(repeatMode);

        // set shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // give feedback
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE only switches to the active color and keeps the current drawable. SEQUENTIAL and any
     * other mode reset the plain shuffle icon with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }

            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the icon and color for each mode: the repeat-one icon for ONE_TRACK, the plain icon
     * otherwise, and the active color for any mode except OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int imageResId = R.drawable.ic_repeat_black_24dp;
            int colorFilter = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageResId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = inactiveColor;
                    break;
                case ALL_TRACKS:
                    imageResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(imageResId));
                    // This theme-color filter is replaced by the filter applied after the switch,
                    // so the active color is what stays visible.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                case ONE_TRACK:
                    imageResId = R.drawable.ic_repeat_one_black_24dp;
                    colorFilter = activeColor;
                    break;
            }

            indicator.setImageDrawable(getResources().getDrawable(imageResId));
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone present for a ringtone. Each failure shows a toast and returns. Only when all pass
     * does SetRingtoneService receive the item, the folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        // check external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // storage is available
            if (playlist == null) {
                // A missing playlist stops the request with a toast before any index is used.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // get track
            AudioItem item = null;
            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // check for streaming
                if (item.type.isLiveStream()) {
                    // unable to set streaming file for ringtone
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    // A live stream has no file that could be set as a sound.
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // check for phone service
                if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // Ringtones need a phone. Notification and alarm sounds are still allowed on
                    // devices without one.
                    int errorMessageId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    return;
                }

                // run intent to set ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
                // The folder is sent along with the item, so the service can locate the track's
                // file.
                intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                // could not get item
                int errorMessageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // storage not ready
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, and setAsSound is only called with these three.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Records the option and the index, then asks the user to allow system-settings writes.
     * Confirming opens the system screen, whose result arrives in onActivityResult with code 50.
     * Declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int optionId, int index) {
        pendingRequestCode = optionId;
        pendingRingtoneType = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // manage write settings
                        String packageName = "fr.norvivan.andalous";
                        // The data uri points the system settings screen at this package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cleanup
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog without a button clears the pending fields, just as the negative
        // button does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cleanup
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so true is returned. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel);
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * When no TelephonyManager is available, the device is assumed to have a phone. Otherwise any
     * phone type other than PHONE_TYPE_NONE counts.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Records the option and the index, then makes sure storage permission is granted before
     * setAsSound runs. If it is missing, the request is made (after a rationale dialog when the
     * platform asks for one), and onRequestPermissionsResult completes it with the option id as
     * the request code.
     */
    private void checkPermissionAndSet(int optionId, int index) {
        pendingRequestCode = optionId;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check if we should show request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Confirming the rationale requests the permission with pendingRequestCode as its
                // code. Declining or cancelling drops the pending option and index.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request corresponding permission
                                ActivityCompat.requestPermissions(Audio46334.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cleanup
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cleanup
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, optionId);
            }
        }
        else {
            // call implementation function
            switch (optionId) {
                // The permission is already granted, so the option id picks the sound type and the
                // sound is set at once. Any other option id sets nothing, and the pending fields
                // are cleared either way.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clean up
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Picks the active color from the toolbar theme when textColor is -1, or else from textColor.
     * inactiveColor is derived from it, and both are painted onto the controls. The two indicators
     * start out with the inactive color.
     */
    private void applyColors(int textColor) {
        // get color
        if (textColor == -1) {
            // get palette
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A toolbar theme of 0 means none was resolved, and activeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = textColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme provides a secondary text
        // color, derived from the active color.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators get the inactive color here. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the active color for modes other than the
        // defaults.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }
}
