/*
 * Runs a playlist screen: it lists audio tracks and drives a separately running playback service
 * by starting it with action intents, while also binding to it to read its state. The playlist is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service,
 * which hands the result over through a static slot and a local broadcast. Playback, playlist and
 * ringtone events all come back as local broadcasts, which update the seek bar, the time and title
 * texts, the play/pause buttons and the list rows. Long-pressing a row opens a context menu for
 * track info, ringtone, notification or alarm sounds, and sharing; the first three can pass
 * through permission dialogs and the system settings screen, with the pending choice kept in
 * fields. Shuffle and repeat modes are stored in shared preferences. onStart binds to the service
 * and registers the receivers, and onStop undoes both.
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
 * Implements the list adapter's click and context-menu callbacks and the click listener for every
 * transport button, so all user input reaches this one class. Most handlers read the audioService
 * and playlist fields without a lock; they are all called on the UI thread.
 */
public class Audio46353 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Brings the cache status of every playlist track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist, services and list view the task reads and updates. Both
         * doInBackground and onPostExecute dereference it without a null check, so it must be set
         * before execute is called.
         */
        Audio46353 host;

        /**
         * Walks the host's playlist on a worker thread and returns true as soon as any cache
         * record was changed, so onPostExecute knows to redraw the list. With a bound playback
         * service it also aligns the PLAYING, STREAMING, PAUSED and STOPPED marks with the
         * service; without one it only checks downloaded files.
         */
        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean result = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the task
            // returns false, so no redraw follows.
            if (host.playlist != null && host.audioCacheService != null) {
                // Both network flags are read once per run, so a network change during the loop
                // does not change how the remaining items are treated.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    // When the service is playing some other list, a placeholder from
                    // AudioItem.empty() stands in for the current item. The later current-track
                    // checks also require isSamePlaylist, so the play-state branches apply only to
                    // tracks of this list.
                    boolean isSamePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem =
                            isSamePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    AudioItem item;

                    for (int idx = 0; idx < count; idx++) {
                        // onStop cancels the task with interruption; checking before each item
                        // ends the walk early. onPostExecute then does not redraw anything.
                        if (isCancelled()) {
                            break;
                        }
                        item = host.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            boolean iFileExists = false;

                            // Only URIs for which isDownloaded reports true are reconciled at all.
                            // Inside, the record's own downloaded flag and its state decide which
                            // of the two cases applies.
                            if (host.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // The file is checked only on Wi-Fi and only when the record
                                    // has a nonempty file name. In every other case iFileExists
                                    // stays false, so the step below clears the downloaded flag.
                                    if (onWifi && host.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(
                                                        host.audioCacheService.getCachedPath(
                                                                cacheItem.fileName));
                                        iFileExists = file.exists();
                                    }
                                    // The record claims a download but no file was found, so the
                                    // flag is cleared and a redraw is requested.
                                    if (!iFileExists) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && host.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(
                                                        host.audioCacheService.getCachedPath(
                                                                cacheItem.fileName));
                                        iFileExists = file.exists();
                                    }
                                    if (iFileExists) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the record fetched above. QUEUED items
                                // are queued again only while downloads are allowed, the item is
                                // cacheable and it is not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track in this list is set to STOPPED.
                                    // Example: the service moves from track 2 to track 3, and
                                    // track 2 drops from PLAYING to STOPPED here.
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        host.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the mark as it was.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    boolean isStreaming = host.audioService.isStreaming();
                                    if (isStreaming) {
                                        host.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        host.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound playback service only the file checks run; no play-state mark
                    // is changed.
                    int count = host.playlist.size();
                    AudioItem item;

                    for (int idx = 0; idx < count; idx++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = host.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean iFileExists = false;
                                    if (onWifi && host.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(
                                                        host.audioCacheService.getCachedPath(
                                                                cacheItem.fileName));
                                        iFileExists = file.exists();
                                    }
                                    if (!iFileExists) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean iFileExists = false;
                                    if (onWifi && host.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(
                                                        host.audioCacheService.getCachedPath(
                                                                cacheItem.fileName));
                                        iFileExists = file.exists();
                                    }
                                    if (iFileExists) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is true if at least one record was written during the walk, even if the
            // walk was cut short.
            return new Boolean(result);
        }

        /**
         * No cleanup is done on cancellation: status changes already written through the cache
         * service stay, and onPostExecute is not run for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The whole adapter is redrawn because the walk does not record which rows changed;
            // the list view is optional and checked for null.
            if (!isCancelled()) {
                if (result.booleanValue() && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cache sync run in progress, if any. onStop cancels it with interruption and clears the
     * field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Its onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). onSaveInstanceState reads
     * the scroll view inside it to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog is
     * showing, restored through a posted scrollTo in onPrepareDialog, and reset to 0 whenever new
     * info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. A null or empty value hides its heading, divider and text;
     * an empty title shows the no-title string instead. All of them survive recreation through the
     * saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open. The dialog's OK button and its cancel clear
     * it, and onPrepareDialog(2) fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched, set before the progress dialog 3 opens and cleared once
     * the fetch ends or is cancelled. It is saved as a parcelable; when onCreate finds one, the
     * playlist load runs with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * URI of the last stream whose info fetch failed with code -1 or -3. hasNewHtml returns false
     * for it, so opening info for that stream again skips the fetch. volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastHtml;
    /**
     * Fetch task that is running for the info dialog. Cancelling the progress dialog and onDestroy
     * both cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Keys under which onSaveInstanceState stores, and onCreate reads back, the info dialog state,
     * the refresh-menu flags and the status text. Renaming one drops that value across a single
     * recreation.
     */
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    private final static String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Launch intent extra holding the index of the track to play once the service is connected.
     * When it is absent, -1 is used and no specific track is requested.
     */
    public final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * -1 until onCreate resolves the default app theme style. It is passed to the app-name lookup
     * that fills the fallback share text.
     */
    int themeStyle = -1;
    /**
     * Background color from the toolbar palette swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list position carried across
     * the permission dialogs and the system settings screen. -1 in either means nothing is
     * pending; each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Set when the binding connects and cleared only in onDestroy. It can be null before the first
     * connection, so nearly every handler checks it first.
     */
    private AudioService audioService;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Colors for the control icons and texts; applyToolbarColors replaces these defaults from the
     * toolbar theme or the palette swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentIconColor = 0xDFFFFFFF;
    /**
     * serviceBindingStarted is set before bindService, so onStart does not bind a second time
     * while a connection is still pending. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    /**
     * Set by cacheServiceConnection when it connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Feature switches read by the context menu and the share action. Each menu entry is added,
     * and each action runs, only while its flag is set.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate, before onStart registers the receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Blink phase: each timer tick applies it to the time text and then flips it.
     */
    private boolean textVisible = false;
    /**
     * Created on the main thread with the activity, so every runnable posted to it runs on the UI
     * thread, where the dialog calls are made.
     */
    private final Handler handler = new Handler();
    private AudioCacheController cacheServiceBinder;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Index from the launch intent; it is reset to -1 after one attempt to play it while the
     * service is bound.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification. While set, the first
     * track starts once the service is found stopped, or paused on another list.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    /**
     * Whether the track arrays need the playlist manager to expand them. It decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;
    /**
     * A spinner was asked for before the refresh menu item existed; onCreateOptionsMenu applies it
     * once the menu is built.
     */
    private boolean startProgressPending;
    /**
     * Null until the menu is built and also when the refresh item was removed; the spinner methods
     * check it for null.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by the list. It is swapped for the service's own instance when both are the
     * same list, and replaced by each list the playlist manager delivers.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily on first use. onStop clears seekBar and trackTitleView so the next
     * use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Does nothing until the time text has been looked up. Example: starting with
                // textVisible false, the first tick hides the text and sets the flag, and the
                // second tick shows it again.
                if (currentTimeView != null) {
                    if (textVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    textVisible = !textVisible;
                }
            }
        });
    /**
     * Polls the service once a second while it plays and stops posting itself as soon as isPlaying
     * is false. It is posted on the seek bar, so it runs on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00
                    // and the bar gets the -1 as is.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Runs each time the binding to the playback service is made, including after a restart. It
     * aligns the controls, the playlist instance and the autoplay request with what the service is
     * doing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes through the binder's reference; the null checks below
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled, so at first they
            // reflect only whether the service already holds the same list.
            refreshPlaybackUi();

            // Reconnecting to a service paused on this list restarts the blinking time text.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistPlaying = audioService.getPlaylist();
                // An empty service gets this list without starting playback. If it already holds
                // the same list, this screen adopts the service's instance so the rows show its
                // current track and state; for a different list the service is left alone.
                if ((playlistPlaying == null) || (playlistPlaying.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(playlistPlaying)) {
                        playlist = playlistPlaying;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistPlaying);
                        }
                    }
                }
                // An explicit track from the launch intent wins over plain autoplay. Both are
                // cleared here, so a later reconnect does not start playback again. As in
                // refreshList, playback starts only when the service is idle or paused on another
                // playlist.
                boolean serviceIdle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: the screen is launched with track 4 while the service is stopped; track
                // 4 starts here, and both requests are cleared so a rebind does not start it
                // again.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons follow the modes stored in preferences, not those of the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps the last instance and
            // serviceBindingStarted keeps its value until onStop.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service switches to one cache file and then preloads this screen's own
            // file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio46353_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Leaves audioCacheService as it was, so calls made through it after a disconnect
            // still reach the old instance.
            cacheBound = false;
            cacheServiceBinder = null;
        }
    };
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions fall back to
     * starting the cache service with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Builds the text used by share: the title followed by whichever of album, artist and year are
     * present, in parentheses. Example: title Song, album A, no artist, year 1999 gives Song (A,
     * 1999), plus a space and the URI for a remote item, wrapped in the listening_to string. An
     * item without a title uses its URI alone, and a null item leaves an empty track text.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean containsAlbum = false;
                boolean containsArtist = false;
                boolean containsYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if ((album != null) && (album.length() > 0)) {
                    containsAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    containsArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    containsYear = true;
                }
                if (containsAlbum || containsArtist || containsYear) {
                    title += " (";
                    if (containsAlbum) {
                        title += album;
                        if (containsArtist) {
                            title += ", " + artist;
                        }
                        if (containsYear) {
                            title += ", " + year;
                        }
                    } else if (containsArtist) {
                        title += artist;
                        if (containsYear) {
                            title += ", " + year;
                        }
                    } else if (containsYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is never empty here, so remote items always get the space before their
                // URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                track = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. Both callers assign the new list to the playlist field before calling, so the
     * comparison below is made against the new list.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistPlaying = audioService.getPlaylist();
            if (playlistPlaying != null) {
                int trackIndex;
                Playlist.prepare();
                // Index mapping is needed only when the service holds a different instance. If
                // that instance is not even the same list, the method returns without touching the
                // service.
                if (!playlistPlaying.isEqualTo((Object) playlist)) {
                    boolean samePlaylist = playlistPlaying.isSameAs(newPlaylist);
                    if (!samePlaylist) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise the item is looked up in the new list, first by item and then by
                    // URI. Example: the new list puts the playing track at index 7, so 7 becomes
                    // current even though the service had index 5.
                    trackIndex = playlistPlaying.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem
                                    .areSame(playlistPlaying.getItem(trackIndex),
                                            audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the playback state lets the rows of the new list show playing or paused
                // straight away.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service has no playlist, or holds an equal or the same list; each
            // such path replaces the service's playlist and resets its retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
         return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the material key whether the parent screen can be reached.
		return themeHelper.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Null and empty messages are ignored; the toast is created once and then only its text
     * changes.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) listener)
                .setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) listener)
                .setOnCancelListener((DialogInterface.OnCancelListener) cancelListener).create()
                .show();
    }

    /**
     * Maps the tone type codes used by setRingtoneFromItem to a label: 1 ringtone, 2 notification
     * and 4 alarm. Any other code throws IllegalArgumentException. Context-menu group 3 is passed
     * on as type 4.
     */
    private String getTypeLabel(int type) {
        int labelId;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * A missing telephony manager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String statusText;
    /**
     * Returns audio_event. Its callers call it without using the result.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With a menu item the spinner is shown at once and nothing stays pending. Without one the
     * request is recorded, and onCreateOptionsMenu shows the spinner once the menu exists.
     */
    private void updateRefreshItem() {
        boolean isLoading = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            isLoading = false;
        }
        startProgressPending = isLoading;
    }

    /**
     * Also drops a pending spinner request, so a menu built later does not start one.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * True for any non-null URI other than the last stream whose fetch failed; null gives false.
     * onPrepareDialog uses it to decide whether to fetch stream info.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * Makes the given index current on this list, hands the list to the service and starts it with
     * the play action and that index. Nothing is sent when the adapter has no item there or the
     * service is not yet bound, but the list's current index has already moved. recyclerView is
     * dereferenced directly, so onCreate must have run.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi fetch the title from the
                // service again instead of keeping an older status text.
                trackTitleView = null;
                // Without a connection, the same intent is also used to bind, and the connection
                // callback refreshes the controls; otherwise they are refreshed at once.
                if (!serviceBound) {
                    serviceBindingStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list travels through the manager's static
     * slot, which must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46353.PlaylistManager.action.SAVE", null, this,
                Audio46353_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46353_playlist.json");
        Audio46353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Despite its name, the parameter is a maximum age in milliseconds: onCreate passes 0 while
     * track info is being restored and 86400000 (one day) otherwise. The result comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistIfStale(long minTime) {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46353.PlaylistManager.action.LOAD", null, this,
                Audio46353_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46353_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", minTime);
        startService(intent);
    }

    /**
     * The manager expands an empty list built with this screen's key and current modes, filling it
     * from the four resource arrays and saving it afterwards. The result comes back as
     * PLAYLIST_EXPANDED or as an error broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46353.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio46353_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio46353/playlist_384734_266178_46353";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio46353_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio46353_track_files);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio46353_track_titles);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio46353_track_descriptions);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46353_track_types);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46353_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    /**
     * A named preferences file, separate from this activity's own getPreferences file, holds the
     * shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.andalous.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL. valueOf throws for a name that is not a ShuffleMode
     * constant, and the fallbacks to the list, the service and SEQUENTIAL apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode: the stored name defaults to OFF, an unknown name makes
     * valueOf throw, and the fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to this list, shuffling it for SHUFFLE, then to the service's list. The
     * service's list is shuffled only when there is no local list or its order differs from this
     * one, so a list that already matches keeps the order just produced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistPlaying = null;
        if (audioService != null) {
            playlistPlaying = audioService.getPlaylist();
        }
        if (playlistPlaying != null) {
            playlistPlaying.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !playlistPlaying.hasSameOrder(playlist))) {
                playlistPlaying.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the next getShuffleMode call, for example in
        // onPrepareOptionsMenu, already reads the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through its setter, while this list only gets its field set; both store
     * the mode in preferences the same way shuffle does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            showToast(toastMessage);
        }
    }

    /**
     * Records the request, then either runs it at once when storage permission is held or asks for
     * it. With a rationale shown, the OK button requests the permission with the stored code;
     * otherwise it is requested directly. onRequestPermissionsResult finishes the job. Example:
     * group 3 with the permission granted runs setRingtoneFromItem(index, 4) right away.
     */
    private void checkStoragePermissionThenSet(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = listIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            boolean allowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (allowRequest) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio46353.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 become tone types 1, 2 and 4; any other code does nothing,
            // and both pending fields are cleared afterwards.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(pendingRequestValue, 1);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(pendingRequestValue, 2);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(pendingRequestValue, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Opens the system screen for writing settings with request code 50 after the user agrees.
     * onActivityResult then checks the grant and continues with the storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Before API 23 no separate grant exists, so the check always passes there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony. It then passes
     * the item, the playlist folder and the tone type to the ringtone service. Each failed check
     * shows its own long toast.
     */
    private void setRingtoneFromItem(int itemIndex, int toneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(toneType)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean phoneAvailable = hasTelephony();
                        // Only ringtones need telephony; notification and alarm sounds are set on
                        // any device.
                        if (phoneAvailable || toneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE",
                                    toneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries come from the stored modes: any shuffle mode other than SEQUENTIAL
        // checks the on entry, and a repeat mode without its own case checks off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is always shown as an action with its icon, or removed when disabled. The refresh item
     * is kept only while the list can be refreshed, and a spinner requested earlier is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshItem();
            }
        }

        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class is given the inflater, the menu and false through its own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each case decides whether the item counts as handled. The shuffle cases leave handled false,
     * so those items are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Always shows the no-current-track toast, whatever the service is playing.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expansion starts, so it is kept once
                // refreshList runs with the new list.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices take effect only while a playlist exists; without one the item
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The subject uses the service's now-playing text, unless it is empty or the no-track
            // string, plus the URI of a remote current item. Without a track in the service, it
            // describes this list's current item. If the subject is still empty, it names the app.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        subject += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        subject += describeTrack(playlist.getCurrentItem());
                    }
                }
                if (subject.length() == 0) {
                    subject += getString(R.string.listening_to,
                            AppColors.getAppName(this, this.themeStyle));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", subject);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no index outside the list reaches the playlist from
        // here.
        if (position < 0) return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds nothing, so the menu stays empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for a row that has an item; the sound and share
                    // entries do not depend on it.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with telephony, matching the check in
                // setRingtoneFromItem.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position; an id of -1 is passed straight to the base class.
        int index = menuItem.getItemId();
        if (index != -1) {
            AudioItem item = null;
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item is kept in a field because onPrepareDialog(3), which starts
                            // the fetch, reads it from there.
                            gettingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        String itemTitle = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // Shares this item's description, or the app-name text if it comes
                                // out empty; a missing item or playlist shows an error toast
                                // instead.
                                itemTitle = describeTrack(item);
                                if (itemTitle.length() == 0) {
                                    itemTitle = getString(R.string.listening_to,
                                            AppColors.getAppName(this, themeStyle));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", itemTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 1: {
                    // Each sound type first needs the right to write system settings and only then
                    // storage permission. The group number travels as the request code through
                    // both steps.
                    if (ringtoneEnabled) {
                        boolean systemSettingsOk = canWriteSettings();
                        if (systemSettingsOk) {
                            checkStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        boolean systemSettingsOk = canWriteSettings();
                        if (systemSettingsOk) {
                            checkStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        boolean systemSettingsOk = canWriteSettings();
                        if (systemSettingsOk) {
                            checkStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Both groups play the selected row.
                case 14:
                case 15: {
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise the service is started with a download
                                    // intent whose autoplay extra is false.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(item.uri);
                                    } else {
                                        intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("fr.norvivan.andalous.extra.FROM_URI",
                                                item.uri);
                                        intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads the track and lets the cache service start playback when it is done.
                // The play intent, with index, player type, playlist id, manager prefix, title and
                // a pending intent for reloading the saved list, is wrapped in an immutable
                // pending intent. Each pending intent gets a request code from IdGenerator.next(),
                // so they do not replace one another.
                case 11: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist playlistToPlay = playlist;
                                    String trackTitle = item.title;
                                    intent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
                                    intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                                    if (playlistToPlay != null) {
                                        intent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID",
                                                playlistToPlay.id);
                                    }
                                    intent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio46353_PlaylistManager.getPrefsPrefix());
                                    if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                        intent.putExtra("fr.norvivan.andalous.extra.TITLE",
                                                trackTitle);
                                    }
                                    Intent loadIntent = Audio46353_PlaylistManager.buildLoadIntent(
                                            this, "Audio46353_playlist.json");
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                    intent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                                            loadPendingIntent);
                                    PendingIntent pendingIntent = PendingIntent
                                            .getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                                    // If no pending intent could be made, an error toast is shown
                                    // and no download starts.
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(item.uri,
                                                    false, true, pendingIntent);
                                        } else {
                                            intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);
                                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        analyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; with no connection nothing is
                        // sent.
                        if (audioCacheService != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the row is the current track of the
                            // list the service holds; for any other row nothing is sent.
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean settingProgress = false;
                            // For the track being played, playback seeks to 0 and its saved
                            // progress is reset; for any other row only the saved progress is
                            // reset, and only when the cache service is bound. The list is redrawn
                            // only when something was reset.
                            boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                            if (wasPlaying) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                settingProgress = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                    settingProgress = true;
                                }
                            }
                            if (settingProgress) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file directly when bound; otherwise the cache
                                // service is started with a delete intent for the URI.
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.norvivan.andalous.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every group handled above reports the selection as consumed, even when no action was
            // taken.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 is the progress dialog, and preparing it starts the fetch. Dialog 2 is the info
        // dialog, and preparing it copies the trackInfo fields into its views.
        switch (id) {
            case 3: {
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream whose last fetch failed, or whose URI is null, goes straight to
                        // the info dialog with empty metadata instead of being fetched again.
                        if (hasNewHtml(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            StreamInfoTask infoTask = new StreamInfoTask(
                                    new MetadataDownloader.DownloadListener() {
                                        @Override
                                        public final void onMetadata(StreamMetadata result) {
                                            showTrackInfo(trackItem, result);
                                        }

                                        // A stream without a usable 7.html (-1, -3) is not queried
                                        // again.
                                        @Override
                                        public final void onError(String url, int code) {
                                            // Only the codes -1 and -3 mark the URI as failed; any
                                            // error still opens the dialog with empty metadata.
                                            if (code == -3 || code == -1) {
                                                lastHtml = url;
                                            }
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    });
                            trackInfoTask = infoTask;
                            String[] streams = new String[] { trackItem.uri };
                            infoTask.execute(streams);
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = trackItem;
                        // Unreadable tags arrive as null info: artist, album and year stay empty.
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo result) {
                                // Closes the progress dialog and clears the fetch fields, then
                                // takes the title and description from the item and the tags from
                                // the result. An item without usable tags shows only title and
                                // description.
                                removeDialog(3);
                                cancelTrackInfoLookup();
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                updateTrackInfoViews();
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetMetadataTask infoTask = new AssetMetadataTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String track = trackItem.uri;
                                // Assets live under the playlist folder when it is set. Example:
                                // folder music and URI a.mp3 open music/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    track = folder + "/" + track;
                                }

                                // openFd throws an IOException when the asset cannot be opened as
                                // a descriptor, for example when it is stored compressed; the
                                // catch below then shows the dialog with empty info.
                                AssetFileDescriptor afd = getAssets().openFd(track);
                                AssetFileDescriptor[] fds = new AssetFileDescriptor[] {
                                        afd
                                };
                                infoTask.execute(fds);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // The dialog is shown through a post, so it is not opened while
                                // the progress dialog is still being prepared.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask infoTask = new UrlInfoTask(listener);
                            trackInfoTask = infoTask;
                            String[] streams = new String[] {trackItem.uri};
                            infoTask.execute(streams);
                        }
                    }
                } else {
                    // Without a track there is nothing to fetch; the progress dialog is removed
                    // through a post, after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2: {
                // Only filled while the dialog should be showing and its view has been inflated;
                // otherwise the views keep what they had.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        TextView textView2;
                        View view;
                        { // Block for title
                            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                            if (textView != null) {
                                String title = trackInfoTitle;
                                if ((title == null) || (title.length() <= 0)) {
                                    title = getString(R.string.track_has_no_title);
                                }
                                textView.setText(title);
                            }
                        }

                        { // Block for artist
                            view = trackInfoView.findViewById(R.id.artist_heading);
                            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            View lineView = trackInfoView
                                    .findViewById(R.id.artist_line);
                            // Each section shows its heading, divider line and text only when its
                            // value is nonempty, and hides all three with GONE otherwise, so no
                            // empty rows remain.
                            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoArtist);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        { // Block for album
                            view = trackInfoView.findViewById(R.id.album_heading);
                            textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                            View lineView = trackInfoView.findViewById(R.id
                                    .album_line);
                            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoAlbum);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }
                        }

                        { // Block for year
                            view = trackInfoView.findViewById(R.id.year_heading);
                            textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                            View lineView = trackInfoView.findViewById(R.id.year_line);
                            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoYear);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }
                        }

                        { // Block for shoutcast
                            view = trackInfoView.findViewById(R.id.shoutcast_heading);
                            textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            View lineView = trackInfoView.findViewById(R.id
                                    .shoutcast_line);
                            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoShoutcast);
                                    textView2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }
                        }

                        { // Block for description
                            view = trackInfoView.findViewById(R.id.description_heading);
                            textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                            View lineView = trackInfoView.findViewById(R.id
                                    .description_line);
                            if ((trackInfoDescription != null) &&
                                    (trackInfoDescription.length() > 0)) {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (textView2 != null) {
                                    textView2.setText(trackInfoDescription);
                                    textView2.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView = (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // The scroll is restored through a post, so it runs after
                                        // the new text has been laid out and the full height is
                                        // known.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (textView2 != null) {
                                    textView2.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The progress dialog cannot end the fetch by itself; cancelling it cancels the task
            // with interruption and removes the dialog so it is created anew next time. If no task
            // is set, the cancel does nothing more.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState use
                // it after the dialog is created.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Can be called from any thread: the fetch fields are cleared at once, and all dialog and
     * field work is posted to the UI thread. Stream metadata fills the title and the status text,
     * and artist, album and year are blanked because streams have none.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String desc = "";
                    // The comparison with StreamMetadata.empty() is by reference. Example: song
                    // title Tune for item Radio gives a title of Radio, a blank line, then Tune;
                    // status 0 gives the offline line, any other value the online line.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        String nl = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + nl + nl + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        desc = getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + nl;
                        // The status text has five lines in a fixed order: online state, current
                        // and unique listeners, peak, maximum and bitrate.
                        desc += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + nl;
                        desc += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        desc += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        desc += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = desc;
                    desc = "";
                    trackInfoArtist = desc;
                    trackInfoAlbum = desc;
                    trackInfoYear = desc;
                    trackInfoDescription = item.description;
                    // New info always opens at the top; only a restored dialog uses a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** Track-info helper step: the fetch is over, as in showTrackInfo. */
    void cancelTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Track-info helper step: the refilled dialog opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Track-info helper step: nothing more, onPrepareDialog fills the dialog. */
    void prepareTrackInfoDialog() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores the dialog and menu state, decides on autoplay
     * and starts or builds the playlist. The service binding happens later in onStart, so autoplay
     * can only take place once it connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46353_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id of its own root view instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView  = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view: it is used here without a null check, and
        // refreshList and playTrackAt rely on it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeStyle == -1) {
            themeStyle = AppColors.getDefault(this);
        }
        boolean showingInfo = false;
        // Restores the dialog and menu state. A restored status text is shown at once, before the
        // service reports anything.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch that was running when the activity was destroyed is not resumed. It only
            // makes the playlist load below skip the age limit.
            if (gettingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track plays automatically only on a fresh launch that did not come from the
        // notification. A rotation keeps the saved bundle, so it does not start playback again.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent: the flags are
        // recomputed on a fresh launch, the spinner is shown during an expansion, and the list
        // arrives by broadcast.
        if (!Audio46353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46353_track_types,
                    R.array.Audio46353_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day. While track info is being restored, 0 is passed instead,
                // as the age limit for the load.
                long maxAge = 86400000L;
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the same four arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio46353/playlist_384734_266178_46353";
                expander = expander.addTracks(this, R.array.Audio46353_track_files,
                        R.array.Audio46353_track_titles,
                        R.array.Audio46353_track_descriptions,
                        R.array.Audio46353_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46353_track_types,
                        R.array.Audio46353_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio46353_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * -1 means there is no swatch color, and the icon color then comes from the toolbar theme's
     * text color. The accent color starts equal to it and is replaced by the theme's secondary
     * text color when the theme resolves.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor != -1) {
            iconColor = swatchTextColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        accentIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain icon in the accent color; SHUFFLE keeps the
     * current drawable and uses the full icon color, so the two states differ by tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = iconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
     * icon color, and ALL_TRACKS the plain icon in the icon color, so OFF and ALL_TRACKS differ by
     * tint only.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dispatches on the view id. Play, pause and stop need a bound service; previous and next use
     * the service only when it holds this list and otherwise move this list's own current index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list's current index is played; without a list, index 0 is sent. The
                    // service gets this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // The service is playing another list, or none, so only the highlighted
                        // row moves and the list is redrawn.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves on by one: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the flag is set and the service
     * holds this list, and play in every other case.
     */
    private void updatePlayButtons(boolean updatePlaying) {
        boolean isPlayingThisPlaylist = updatePlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds the same list as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState. When the service is bound, a requested track or the
     * pending first track starts only if the service is stopped or paused on another list.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio46353));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // This is the activity's own preferences file, which savePlaylistState writes, not the
        // shared modes file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean shouldStartPlay = false;
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    shouldStartPlay = true;
                }
                if (shouldStartPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isPlayingCurrentPlaylist) {
                        shouldStartPlay = true;
                    }
                    if (shouldStartPlay) {
                        playTrackAt(0);
                    }
                } else {
                    // Without any autoplay request the method stops here and leaves
                    // autoPlayPending as it is.
                    return;
                }
            }
            // After any attempt made while the service is bound, the pending request is dropped,
            // even if playback did not start.
            autoPlayPending = false;
        }
    }

    /**
     * Looks up the seek bar again each time because onStop drops it. If the service holds this
     * list, the controls are filled from the service; otherwise they are reset to a stopped,
     * no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the view is not cached, there is no status,
                    // or the status is the no-track text. A message set by a broadcast therefore
                    // stays until playTrackAt drops the cached view.
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        // A position of -1 shows 0:00 with the bar at 0; the same -1 rule applies
                        // to the total time below.
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    currentTime = "0:00";
                    position = audioService.getDuration();
                    if (position != -1) {
                        currentTime = TimeFormatter.format(position);
                    }
                    setTotalTime(currentTime);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling; it ends by itself when the service
                        // stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only drags by the user seek, and only while the service still holds this
                        // list at that moment; the time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds a different list, so events from another
     * list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must always send
                // one of the PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (playbackState) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            // A pause keeps the position shown and starts the blinking time;
                            // Playing and Preparing stop the blinking again.
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A stop clears the title to an empty text unless it already reads
                        // no-track; the list is redrawn below for every state.
                        if ((statusText != null) && (!statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTxt = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track. While the service is stopped, any other text is
                // replaced by an empty one, matching the Stopped case above.
                if (nowPlayingTxt == null || nowPlayingTxt.length() == 0) {
                    nowPlayingTxt = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && (!statusText.equals(
                                    getString(R.string.no_track))))) {
                        nowPlayingTxt = "";
                    }
                }
                setTrackTitle(nowPlayingTxt);
            } else if ("fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes
            } else if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                // Error messages go into the title line and stay there, because refreshPlaybackUi
                // only replaces a missing or no-track title.
                String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks the view up once and then reuses it; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the timer and makes the time text visible again, so a pause does not leave it hidden.
     * It does nothing before the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list becomes the shown list
     * with the stored modes and is handed to the service; a failed load starts an expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service counts as on this list when
                // it has no playlist or holds the same list as the old one.
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46353_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The delivered list takes the modes from preferences, so a user's choice
                    // survives the reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back with those modes. The expansion path below
                    // does not save, because the expand intent asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else {
                if ("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
                            (action)) {
                        boolean isPlayingCurrentPlaylist = audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist)));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio46353_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            adoptPlaylist(playlist);

                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (isPlayingCurrentPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }

                        // The spinner stops after any expansion result, even when the slot held no
                        // list.
                        stopRefreshAnimation();
                    } else {
                        if ("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            // Nothing to do once the playlist is saved
                        } else {
                            if ("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusStr = intent.getStringExtra(
                                        "fr.norvivan.andalous.PlaylistManager.extra.STATUS");
                                if (statusStr != null) {
                                    // valueOf throws for an unknown status name; the saving and
                                    // loading errors are accepted and ignored.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                                    switch (status) {
                                        case ERROR_EXPANDING: {
                                            stopRefreshAnimation();
                                            break;
                                        }
                                        case ERROR_SAVING:
                                        case ERROR_LOADING: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received and ignored; the user gets no feedback from this
            // receiver.
            if ("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("fr.norvivan.andalous.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Binds to the playback service once, with a START intent, unless bound or binding already,
     * and registers each of the three receivers only if it is not already registered. The controls
     * are refreshed at once, showing the stopped state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("fr.norvivan.andalous.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the list's state each time the screen is paused.
        savePlaylistState();
        activityPaused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state name and current index, in the activity's own preferences. Nothing is
     * stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds, unregisters every receiver, and drops the cached views and the spinner.
     * onStart restores all of this.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio46353_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also when only a binding had been started keeps the connection from arriving
        // after the screen has stopped.
        if (serviceBound || serviceBindingStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Only expandable lists are refreshed: a stored EXPANDED status starts a new expansion, and
     * SAVED reloads the list if it is older than one day (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio46353_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistIfStale(86400000L);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track being fetched is saved only when there is one, so onCreate can tell a fetch in
        // progress by its presence.
        if (gettingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise it is not
        // saved and the restored value is 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled with interruption before the activity goes away, and the service
        // reference is dropped before the base class is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 become tone types 1, 2 and 4, and only a first result equal to
        // PERMISSION_GRANTED continues. An empty result or a denial ends the request without a
        // message.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue, 2);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // Both pending fields are cleared for every request code, including the ones passed to the
        // base class.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The flow continues only if
        // the grant now holds and both pending values are still set; a refusal clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved with the instance
     * state and controls whether refreshPlaybackUi may replace the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container as in onCreate once the delayed load is ready.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        // -1 means no background swatch, and the controls bar keeps its color. The text color is
        // passed on as is, and -1 there makes applyToolbarColors use the theme colors.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(txtColor);
    }
}
