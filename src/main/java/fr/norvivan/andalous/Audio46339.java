/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar and time labels) that drives playback in AudioService
 * and caching in AudioCacheService. The playlist is either built straight from the Audio46339
 * resource arrays or obtained from the Audio46339_PlaylistManager service. That service receives
 * LOAD, EXPAND and SAVE intents, publishes the resulting Playlist through its static
 * setLoadedPlaylist/getLoadedPlaylist pair, and reports back with local broadcasts. onStart binds
 * the audio service and registers the local broadcast receivers; onStop saves, unbinds and
 * unregisters them. Playback state reaches the UI through AudioServiceReceiver and a once-a-second
 * progress runnable. Shuffle and repeat modes are kept in SharedPreferences and pushed to both the
 * activity's playlist and the service's.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons (wired in onCreate) and is passed
 * as the first three arguments of PlaylistAdapter, so row taps arrive in onItemClick and row
 * context menus are built in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio46339 extends AndromoActivity implements View.OnClickListener, 
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Registered in onStart for five service actions and removed in onStop, so it only updates the
     * UI while the activity is started; TRACK_CHANGED is in its filter but matches none of the
     * branches below, so that action has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is bound and plays the same playlist
            // this screen shows, so playback of another playlist never changes this seek bar,
            // title or buttons.
            if (!isPlaylistActive())
                return;
            
            // The STATE extra must be the exact name of an AudioService.PlaybackState constant,
            // because Enum.valueOf throws for an absent or unknown name and the switch below would
            // not be reached.
            if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(extra)) {
                case Stopped:
                    // seekBar is set to null in onStop, so after a restart it may have to be found
                    // again before the progress can be reset.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // After a stop, a real track title is cleared to an empty string, while the
                    // no_track placeholder is left in place; for example "Listening to Song"
                    // becomes "", but the no_track text stays as it is.
                    if (Audio46339.this.statusText != null && 
                            !Audio46339.this.statusText.equals(getString(R.string.no_track))) {
                        Audio46339.this.setTrackTitleText("");
                    }
                    break;
                // While the service prepares, the pause button is shown already, blinking stops
                // and the position resets to 0:00 so the previous track's time is not left on
                // screen.
                case Preparing:
                    if (audioService != null)
                        Audio46339.this.setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // updatePlaybackUi sets the seek bar maximum from the service duration and starts
                // progressUpdater, which then moves the bar every second while playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Pausing shows the play button and starts the blinker, whose runnable toggles the
                // current-time label between visible and invisible until stopBlinking runs.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                default:
                    break;
                }
                // Every row is rebound after any state change; recyclerView is set in onCreate, so
                // it is non-null for the whole time the receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // updatePlaybackUi takes from audioService.getDuration(); a missing extra reads as
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder; a non-empty text is
                // blanked when the service is stopped and a real title is showing, which matches
                // the Stopped handling above, so a late text broadcast cannot bring back a stopped
                // track's title.
                String extra = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    extra = "";
                }
                Audio46339.this.setTrackTitleText(extra);
            }
            else if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title untouched; any other message
                // replaces it until the next title update.
                String msg = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                if (msg != null)
                    Audio46339.this.setTrackTitleText(msg);
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of Audio46339_PlaylistManager: a loaded playlist, a failed load (which
     * falls back to expanding from resources), an expanded playlist, or an error status.
     * PLAYLIST_SAVED is in its filter but matches no branch, so a finished save changes nothing
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays the same list as the one shown so far. Computing it after the
                // swap would compare the service against the new list and give a different answer.
                boolean bindPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                
                // get shuffle and repeat modes from preferences or service, then playlist
                Playlist.RepeatMode repeatMode = Audio46339.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46339.this.getSavedShuffleMode();
                // The loaded list is passed through a static on the manager rather than in the
                // intent; null means there is nothing to apply, and the current playlist stays.
                Playlist newPlaylist = Audio46339_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved preference modes overwrite whatever modes the loaded file carried,
                    // so the user's last shuffle and repeat choice wins over stored playlist data.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at the new list at this call, so inside
                    // syncServicePlaylist the field and the argument are the same object.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(Audio46339.this.getSavedShuffleMode());
                    updateRepeatIcon(Audio46339.this.getSavedRepeatMode());

                    // Only a loaded playlist is written back here; the expand path asks the
                    // manager to save through the SAVE_AFTER_EXPANDING extra instead.
                    savePlaylistFile();

                    // When the service had no list or was on the previous one, this hands it the
                    // new list even on the path where syncServicePlaylist returned without doing
                    // so, and resets its retry count.
                    if (bindPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // A paused service on this playlist restarts the blinker, because replacing
                    // the list and refreshing the UI does not change the service's paused state.
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
            }
            else if ("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without the save and without the UI and blink
                // refresh; the refresh spinner is hidden even when no playlist came back.
                boolean bindPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                
                // get shuffle and repeat modes from preferences or service, then playlist
                Playlist.RepeatMode repeatMode = Audio46339.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46339.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio46339_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(Audio46339.this.getSavedShuffleMode());
                    updateRepeatIcon(Audio46339.this.getSavedRepeatMode());

                    if (bindPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }
                hideRefreshAction();
            }
            else if ("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has a visible effect, hiding the refresh spinner started by
                // expandPlaylist.
                String statusName = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both branches are empty, so
     * the outcome of setAudioAsType shows nothing on this screen.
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
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state, returning whether any record changed so onPostExecute can
     * redraw the list. It reads everything through the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio46339 activity;
        
        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true when any record is changed, and is the only result passed to
            // onPostExecute.
            boolean updateList = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cached files count as present only while NetworkState.isWifi() is true, so off
                // that network every downloaded record below is marked as not downloaded.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                
                if (activity.audioService != null) {
                    // Only when the service plays this same playlist is its current item compared
                    // with rows; otherwise AudioItem.empty() stands in so that no row counts as
                    // the current one.
                    boolean bindPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = bindPlaylist ? 
                            activity.audioService.getCurrentItem() : 
                            AudioItem.empty();
                    int n = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass within one item.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaPath = item.uri;
                            boolean isMatch = item.isSameAs(currentItem);
                            // Two repairs. A record flagged downloaded whose file is missing, or
                            // with cacheAvailable false, loses the flag. A record in DOWNLOADED
                            // state without the flag gets the flag when the file exists, or else
                            // is reset to NONE. For example, a file deleted from storage moves the
                            // first kind to not downloaded.
                            if (activity.cacheService.isDownloaded(mediaPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(mediaPath);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(mediaPath, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Changes updateList in both outcomes, because either
                                    // setDownloaded(true) or the reset to NONE changes what the
                                    // row shows.
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(mediaPath, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                mediaPath, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                
                                // The state is read from the record fetched above, before the
                                // changes just made through the cache service.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are handed to the download queue again only when
                                // downloads are allowed and the item is cacheable and not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || 
                                        state == CacheItem.CacheState.STREAMING) {  // check for stuck state
                                    // A record left in PLAYING or STREAMING for an item that is
                                    // not the service's current one is set to STOPPED, so only one
                                    // row can show active playback.
                                    if (!bindPlaylist || !isMatch) {
                                        activity.cacheService.setItemStatus(
                                                mediaPath, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when stopped it keeps
                            // whatever state it had.
                            if (bindPlaylist && isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? 
                                            CacheItem.CacheState.STREAMING : 
                                            CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(mediaPath, state);
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    // PAUSED is written on each pass for the current item while
                                    // the service is paused, so updateList is true on every such
                                    // pass.
                                    activity.cacheService.setItemStatus(
                                            mediaPath, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound audio service only the two download-flag repairs run; queue
                    // restarts and playback states need the service.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaPath = item.uri;
                            if (activity.cacheService.isDownloaded(mediaPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(mediaPath);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(mediaPath, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(mediaPath, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                mediaPath, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task uses the raw AsyncTask type; onPostExecute unboxes it.
            return Boolean.valueOf(updateList);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a pass that changed nothing leaves the list as it is.
            boolean updateList = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and fills them
     * in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes for setting a sound; they are also stored in pendingRequestCode and
     * mapped to RingtoneManager types in requestStoragePermissionAndSet and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;

    /**
     * Context menu group ids select the action, while the menu item id carries the row position.
     * onCreateItemContextMenu adds items with five of these groups; onContextItemSelected handles
     * all of them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_CURRENT = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_FREE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_REMOVE = 19;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;

    /**
     * Static helper shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means no theme color yet; onCreate replaces it with AppColors.getDefault, and the share
     * fallback passes it to AppColors.getAppName.
     */
    int themeColor = -1;
    private static boolean enabled = true;

    /**
     * Mirror of the title text set through setTrackTitleText; comparing it with the no_track
     * string decides whether a real title is showing, and it survives recreation through the saved
     * instance state.
     */
    private String statusText;

    /**
     * Starting colors for the control icons and for the shuffle and repeat indicators;
     * applyThemeColors overwrites both in onCreate and again in onToolbarSwatchReady.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Background color reported by onToolbarSwatchReady and applied to the music controls layout.
     */
    private int toolbarColor;
    
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Flags gating the context menu and share items; onCreateItemContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean shareEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside the app's process; the receivers above are registered here in
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; almost every
     * method checks for null, because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and the unbind; serviceBindRequested is true
     * from the bind call. Together they keep onStart from binding twice and let onStop unbind a
     * bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: each blinker tick sets the time label visible or invisible from this flag and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the track info fallbacks use it to touch dialogs from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The activity's playlist; after onServiceConnected it may be the very same object the service
     * plays, so changes to one are then seen by the other.
     */
    private Playlist playlist;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceReference and may be null, which
            // is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar and buttons reflect the service even when
            // no playlist is ready.
            updatePlaybackUi();
            if (audioService != null &&
                    isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // An empty or missing service playlist gets this activity's list without autoplay;
            // when the service already plays the same list, the activity adopts the service's
            // instance and hands it to the adapter, so rows show the service's current index and
            // state.
            if (playlist != null && audioService != null) {
                Playlist pl;
                pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                // An explicit track from the launching intent wins over the default first-track
                // autoplay. Both are cleared so autoplay runs at most once per launch. As in
                // refreshPlaylistView, it never interrupts current playback.
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle)
                        playTrackAt(autoPlayTrack);
                    // The explicit track is cleared even when the service was busy, so a later
                    // reconnect will not start it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // get shuffle and repeat modes from preferences or service
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and points it at CACHE_FILENAME, then preloads
            // CACHE_PRELOAD_FILENAME, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.switchFile(CACHE_FILENAME);
            cacheService.preloadFile(CACHE_PRELOAD_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session tied to the connection is dropped together with the binding.
            boundSession = null;
        }
    };
    /**
     * Null until cacheConnection connects; context menu actions fall back to starting
     * AudioCacheService with intents while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheController boundSession;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is in progress and the task doing it; pendingItem is saved in
     * the instance state so the lookup dialog can resume after recreation, and both are cleared
     * when info is shown or cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml with a stream URI; declared volatile so a write from a background
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from Audio46339_PlaylistManager; then onStop saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it lets the first track
     * start once the service and playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Each tick toggles the current-time label, producing the blinking time of a paused track;
     * stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Views looked up lazily by the setters below; titleView and seekBar are set to null in onStop
     * and playTrackAt so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu item whose action view becomes an indeterminate progress spinner while the
     * playlist expands; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshItem is known.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Reposts itself every 1000 ms only while the service is playing, so the chain ends on its own
     * after a pause or stop; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With no title the URI alone is used; otherwise the title
     * is followed by whichever of artist, year and album exist, for example "Song (Artist, 1999,
     * Album)" or "Song (Album)", and a remote item appends " " plus its URI. The result is
     * formatted into the listening_to string, so a null item yields that string around an empty
     * text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    msg = item.uri;
            }
            else {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasArtist || hasYear || hasAlbum) {
                    msg = title + " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                    } else {
                        if (hasYear) {
                            msg += year;
                            if (hasAlbum) {
                                msg += ", " + album;
                            }
                        } else if (hasAlbum) {
                            msg += album;
                        }
                    }
                    msg += ")";
                }
                else {
                    msg = title;
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Stores the request code and playlist index, then, if storage write permission is missing,
     * shows a rationale dialog or asks directly; the answer arrives in onRequestPermissionsResult
     * under the same request code. With the permission already granted, the sound is set at once
     * and the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingRequestType = item;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener; only the positive button
						// requests the permission, any other button clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio46339.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else {
                // No rationale needed: the system prompt is shown at once and its result is
                // matched by requestCode.
                ActivityCompat.requestPermissions(this, 
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing but
            // still clears the pending values.
            switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                setAudioAsType(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                setAudioAsType(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_SETTINGS_ALARM:
                setAudioAsType(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as -1 for a row no longer in the adapter, is ignored.
        if (position < 0)
            return;
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item uses the row position as its item id and the action as its group id,
        // which onContextItemSelected decodes; the track info entry is added only when the row has
        // an item.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, 
                    position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; hasPhoneService returns false only for a
        // TelephonyManager reporting no phone type.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, 
                    position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, 
                    position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CONTEXT_MENU_GROUP_ALARM, 
                    position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_GROUP_SHARE, 
                    position, 0, R.string.audio_context_menu_share);
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the file at the
     * path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * The manager reuses the saved playlist file when it is younger than maxAge milliseconds;
     * onCreate passes a day normally and 0 when restoring a track info dialog. The result comes
     * back as a PlaylistManagerReceiver broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent playlistIntent = new Intent(
                "fr.norvivan.andalous.Audio46339.PlaylistManager.action.LOAD", null, this,
                Audio46339_PlaylistManager.class);
        playlistIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", PLAYLIST_SERIALIZED_FILENAME);
        playlistIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * May be called from a background task callback, so the dialog work is posted to the main
     * thread; the pending lookup is cleared at once so a cancel arriving meanwhile finds nothing
     * to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata counts only when it is not null and not the StreamMetadata.empty()
                    // instance (an identity comparison). With a song title the dialog title
                    // becomes the item title, a blank line and the song, for example "Radio" + sep
                    // + sep + "Song".
                    if (info != null && info != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() == 0) ?
                            item.title :
                            item.title + sep + sep + info.getSongTitle();
                        // A status of 0 shows the offline text and any other value the online
                        // text, followed by listener counts and bitrate on separate lines.
                        trackInfoShoutcast = "" +
                            getString((info.status == 0) ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online
                            ) + sep +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These are always blank here, so onPrepareDialog hides the artist, album and
                    // year sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // returns without filling the view when it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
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
    void prepareTrackInfoDialog() {
    }

    // Hands the new playlist to the service, carrying over the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.prepare();
                // When the service's list is not equal to the field but is the same list as the
                // new one, the service's current track is located in the new list so playback
                // keeps its place; a service on an unrelated list is left alone.
                if (!pl.isEqualTo((Object) playlist)) {
                    if (!pl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only if it still names the
                    // service's current item; otherwise the item is searched by identity and then
                    // by URI. For example, a track at index 3 that moved to 5 after reload is
                    // found again at 5; when no current item exists, index is -1.
                    int index = pl.getCurrentIndex();
                    if (index == -1 || 
                            !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {  // try locating by path
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so the new list keeps its own current index
                    // when the track could not be found.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, which savePlaylistPosition
                // later stores as playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the early return above is not taken; the retry counter restarts for
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * SHUFFLE tints the current drawable with the control color; SEQUENTIAL and any other mode set
     * the shuffle drawable with the dimmer indicator color. A null mode makes the switch throw, so
     * callers pass the result of getSavedShuffleMode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        switch (shuffleMode) {
        case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // shuffle both playlist instances
        if (playlist != null) {
            // SHUFFLE reorders the activity list at once; switching to SEQUENTIAL only changes the
            // mode field and does not reorder.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist pl;
        pl = (audioService != null) ?
                audioService.getPlaylist() :
                null;
        // The service's list is shuffled only when pl.hasSameOrder(playlist) is false; with no
        // activity list it is always shuffled.
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !pl.hasSameOrder(playlist) : true))
                pl.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        // save shuffle mode in preferences
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        // The mode is stored by enum name and read back with valueOf in getSavedShuffleMode;
        // commit writes before returning.
        if (prefs != null &&
                        (editor = prefs.edit()) != null) {
            editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
            editor.commit();
        }
        // The options menu passes null, so only the shuffle button in the control bar shows a
        // toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Final tint: OFF uses the indicator color with the repeat icon, ALL_TRACKS the control color
     * with the repeat icon, ONE_TRACK the control color with the repeat-one icon; the shared
     * setColorFilter at the end applies the chosen color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (imgView == null)
            return;
        // A null mode makes the switch throw; the default case covers any other constant and
        // returns after tinting with the indicator color.
        switch (repeatMode) {
        case OFF:
            imgView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
            color = indicatorColor;
            break;
        case ALL_TRACKS:
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = controlColor;
            break;
        case ONE_TRACK:
            imgView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
            color = controlColor;
            break;
        default:
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service receives the mode through its setter, the activity list through its field; when
     * both hold the same instance the field simply gets the same value twice.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // apply repeat mode to the service and the playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        // save repeat mode in preferences
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every call here passes one of the three.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Both time setters look their view up on first use and do nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the title view is missing, so the value saved in
     * onSaveInstanceState matches what was last requested.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * False when the service is unbound, no playlist exists, or the service plays a different
     * list; most UI updates from the service depend on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && 
                playlist != null && 
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is published through the manager's static before the service starts, so the
     * SAVE action finds the list to write.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "fr.norvivan.andalous.Audio46339.PlaylistManager.action.SAVE", null, this,
                Audio46339_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", PLAYLIST_SERIALIZED_FILENAME);
        Audio46339_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the index on the activity list first, then gets the item through the adapter, so
     * nothing is played when no adapter exists or the index has no item. Without a bound service
     * only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter;
        // recyclerView is assumed non-null here; it is set in onCreate.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
            return;
        // The service is given this list before the play intent so TRACK_INDEX refers to its
        // positions, and autoplay is turned off so only this explicit request plays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            titleView = null;
            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Needs both the blinker and the time label; without the label the blinker is not stopped.
     */
    private void stopBlinking() {
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the menu item available the spinner appears at once; otherwise the request is
     * remembered in startProgressPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needStart;
        if (refreshItem != null) {
            needStart = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
        else {
            needStart = true;
        }
        startProgressPending = needStart;
    }

    /**
     * Also clears a pending spinner request, so a later menu creation will not show it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only when show is true and
     * this playlist is the active one, play in every other case.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showStop;
        showStop = show && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showStop)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showStop)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar is always looked up again here, since onStop clears it. With this playlist
     * active it is enabled and synchronized with the service; otherwise every control is reset to
     * zero, the title to no_track and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // getDuration sets the seek bar maximum, so positions from POSITION_CHANGED and
                // progressUpdater are in the same units.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // showing, so a stopped-and-blanked title or an error message is not
                    // overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String timeText;
                    // -1 marks an unknown position and is shown as 0:00 with the bar at the start;
                    // the duration uses the same rule.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? 
                            TimeFormatter.format(duration) :
                            "0:00");
                    // Each call while playing posts another progressUpdater run one second later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh; it reacts only to user drags and
                // seeks only while this playlist is active, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play or pause visibility follows the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
                
            } 
            else {
                // Inactive branch: a disabled bar with zero progress, both times 0:00 and the
                // no_track title, so stale values from another playlist are not left on screen.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * File names passed to the cache service and to the playlist manager;
     * PLAYLIST_SERIALIZED_FILENAME is used by LOAD, SAVE and EXPAND alike.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_PRELOAD_FILENAME = 
        "Audio46339_cache.dat";
    private static final String PLAYLIST_SERIALIZED_FILENAME = 
        "Audio46339_playlist.json";
    /**
     * SharedPreferences keys holding the enum names of the saved shuffle and repeat modes.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after the first autoplay attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code and playlist index kept while the permission dialog or the system settings
     * screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Named preferences file holding shuffle and repeat modes, separate from getPreferences(0),
     * which holds this activity's list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "fr.norvivan.andalous.AudioActivity", 
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws for a stored name that is no
     * RepeatMode constant. The playlist and service fallback is used only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;
        prefs = getPrefs();
        repeatMode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                REPEAT_MODE_KEY, 
                                Playlist.RepeatMode.OFF.name())) :
                null;
        if (repeatMode == null) {
            // get repeat mode from playlist or service
            repeatMode = (playlist != null) ? 
                    playlist.repeatMode :
                    ((audioService != null) ?
                            audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode with SEQUENTIAL as the default; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;
        prefs = getPrefs();
        shuffleMode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                                PLAYLIST_MODE_KEY, 
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (shuffleMode == null) {
            // get shuffle mode from playlist or service
            shuffleMode = (playlist != null) ? 
                    playlist.shuffleMode :
                    ((audioService != null) ? 
                            audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order, and each failure shows a long toast and returns: external storage
     * mounted, a playlist, a valid index, not a live stream, and a phone radio for ringtones.
     * SetRingtoneService does the actual work and reports through SetRingtoneReceiver.
     */
    private void setAudioAsType(int item, int type) {
        String storageState = Environment.getExternalStorageState();
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!hasStorage) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, msg, 1).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        AudioItem audioItem = null;
        // An out-of-range index, such as one stored before the playlist was reloaded, is treated
        // like a missing item.
        if (playlist.isValidIndex(item)) {
            audioItem = playlist.getItem(item);
        }
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, 
                            getSoundTypeLabel(type)), 1).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        // The service gets the item itself, the playlist folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns true when no TelephonyManager is available; false only for a device reporting
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks before opening the system's write-settings screen for this package; the answer comes
     * back to onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the storage
     * permission step.
     */
    private void requestWriteSettingsAndSet(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingRequestType = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46339_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The "material" argument is passed through to the shared helper unchanged.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled: if permission was granted the stored request
     * continues to the storage permission step, else the pending values are cleared; super is
     * always called.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop act only through a bound service; previous and next use the service
     * when this list is active and otherwise just move the local current index and redraw; shuffle
     * and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                                    audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no playlist, after
                    // the service has been given this list.
                    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                                    audioService.getStopAction(), null, this, 
                                    audioService.getClass()));   
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(
                                    audioService.getPreviousAction(), null, this, 
                                    audioService.getClass()));
                } 
                else if (playlist != null) {
                    // Moves only the activity's current index; nothing plays, but the highlighted
                    // row changes.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(
                                    audioService.getNextAction(), null, this, 
                                    audioService.getClass()));
                } 
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not on the
                // playlist field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);
            }
            else if (id == R.id.indicator_repeat) {
                String msg;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a saved
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                this.setRepeatMode(repeatMode, msg);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id (see onCreateItemContextMenu), so the id read here is a row index, not a resource
        // id.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {

        // Downloads one track with autoplay: a play intent for this position, carrying the
        // playlist id, manager prefix, title and a nested immutable intent that reloads the
        // playlist, is wrapped in an immutable PendingIntent and handed to the cache service,
        // which can fire it when the download ends.
        case CONTEXT_MENU_GROUP_DOWNLOAD:
            if (playlist == null)
                break;
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
                if (!audioItem.type.isLiveStream()) {
                    // Separate IdGenerator request codes keep the two PendingIntents from matching
                    // each other or earlier ones, since PendingIntents with equal intents and
                    // request codes resolve to the same object.
                    final int requestCode = IdGenerator.next();
                    Playlist pl;
                    pl = playlist;
                    String title = audioItem.title;
                    final Intent playPendingIntent = new Intent(
                            "fr.norvivan.andalous.audio.action.PLAY", null,
                            this, 
                            AudioService.class);
                    playPendingIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", position);
                    playPendingIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    if (pl != null)
                        playPendingIntent.putExtra(
                                "fr.norvivan.andalous.extra.PLAYLIST_ID", 
                                pl.id);
                    playPendingIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio46339_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        playPendingIntent
                                .putExtra("fr.norvivan.andalous.extra.TITLE", title);
                    Intent loadIntent = Audio46339_PlaylistManager.createLoadIntent(
                            this,
                            PLAYLIST_SERIALIZED_FILENAME);
                    playPendingIntent.putExtra(
                            "fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, 
                                    IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent pending = PendingIntent.getService(this, 
                            requestCode, playPendingIntent, PendingIntent.FLAG_IMMUTABLE);
                    // A null PendingIntent cancels the download request and only shows an error
                    // toast.
                    if (pending == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the same autoplay request.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, true, pending);
                        } else {
                            Intent intent = new Intent(
                                    "fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

        // Queues the download without autoplay; live streams and non-cacheable items are skipped
        // silently.
        case CONTEXT_MENU_GROUP_DOWNLOAD_FREE:
            if (playlist == null)
                break;
            audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
                if (!audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the menu choice does nothing.
        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            if (playlist == null || cacheService == null)
                break;
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
            }
            break;

        // Deletes the cached copy, directly when the cache service is bound or through a DELETE
        // intent otherwise.
        case CONTEXT_MENU_GROUP_REMOVE:
            if (playlist == null)
                break;
            audioItem = playlist.getItem(position);
            if (audioItem == null)
                break;
            
            if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
                Intent intent = new Intent(
                        "fr.norvivan.andalous.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                startService(intent);
            }
            break;

        case CONTEXT_MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem item2;
                item2 = playlist.getItem(position);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // The lookup is not started here: showDialog calls onPrepareDialog, which
                    // reads pendingItem and starts the task.
                    pendingItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Each sound type first needs the write-settings permission, then storage permission, then
        // setAudioAsType; whichever step is missing is requested first.
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (!ringtoneEnabled)
                break;
            if (canWriteSystemSettings()) {
                requestStoragePermissionAndSet(REQUEST_WRITE_SETTINGS_RINGTONE, position);
            }
            else {
                requestWriteSettingsAndSet(REQUEST_WRITE_SETTINGS_RINGTONE, position);
            }
            break;

        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (!notificationEnabled)
                break;
            if (canWriteSystemSettings()) {
                requestStoragePermissionAndSet(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
            }
            else {
                requestWriteSettingsAndSet(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
            }
            break;

        case CONTEXT_MENU_GROUP_ALARM:
            if (!alarmEnabled)
                break;
            if (canWriteSystemSettings()) {
                requestStoragePermissionAndSet(REQUEST_WRITE_SETTINGS_ALARM, position);
            }
            else {
                requestWriteSettingsAndSet(REQUEST_WRITE_SETTINGS_ALARM, position);
            }
            break;

        // Shares the row's text as plain text; when the text built is empty it falls back to
        // listening_to with the app name.
        case CONTEXT_MENU_GROUP_SHARE:
            if (!shareEnabled)
                break;
            Intent intent = null;
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String subject;
                    subject = buildNowPlayingText(audioItem);
                    if (subject.length() == 0) {
                        subject = 
                            getString(R.string.listening_to, 
                                    AppColors.getAppName(this, themeColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, subject);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;

        // Both groups start the selected row through playTrackAt.
        case CONTEXT_MENU_GROUP_SET_CURRENT:
        case CONTEXT_MENU_GROUP_PLAY:
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        // Pause, stop and reset act only when the row is the current track of the list the service
        // plays; other rows are ignored.
        case CONTEXT_MENU_GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, 
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            
        case CONTEXT_MENU_GROUP_STOP:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // For the current track the service seeks to 0 and the cached progress resets; for any
        // other row only the cached progress resets, which needs the cache service. The list is
        // redrawn when something changed.
        case CONTEXT_MENU_GROUP_RESET:
            boolean refresh = false;
            if (audioService != null && playlist != null) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String mediaPath = playlist.getUri(position);
                        cacheService.setProgress2(mediaPath, 0);
                    }
                    refresh = true;
                }
                else if (cacheService != null) {
                    String mediaPath = playlist.getUri(position);
                    cacheService.setProgress2(mediaPath, 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
               
        // Unknown groups go to the superclass; every handled group returns true even when its
        // action did nothing.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state, reads
     * autoplay from the intent, then either asks the playlist manager to load or builds the
     * playlist from resources, and finally loads the ad and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        boolean restoredState = false;
        boolean fromNotification = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46339_activity_title);
        
        ViewStub stub = 
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout, which the later
            // findViewById calls rely on.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls below would throw on a missing one.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppColors.getDefault(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A track info lookup in progress at recreation counts as restored state and forces a
            // fresh load below.
            restoredState = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is allowed only on a fresh launch that did not come from a
        // notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is not already loading, expandable playlists are loaded through it; a
        // fresh start accepts a saved file up to a day old, while a restore with track info passes
        // 0. Fixed playlists are built from the resource arrays here.
        if (!Audio46339_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio46339_track_types,
                    R.array.Audio46339_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(
                        !showingTrackInfo && !restoredState ? 
                        DateUtils.DAY_IN_MILLIS : 
                        0);
            }
            else {
                // The expander gets a fixed key and the saved modes, so the resource-built list
                // carries the user's shuffle and repeat choice.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46339/playlist_384734_266178_46339";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, 
                            R.array.Audio46339_track_files, 
                            R.array.Audio46339_track_titles,
                            R.array.Audio46339_track_descriptions,
                            R.array.Audio46339_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // With a load already running, expandability is computed only on a fresh start,
            // because a restore reads it from the bundle; the spinner is shown if an expansion is
            // in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio46339_track_types,
                        R.array.Audio46339_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio46339_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
 
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Rotation is captured only when the window manager returns a display.
        Display windowDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (windowDisplay != null)
            lastRotation = windowDisplay.getRotation();
        
        // -1 makes applyThemeColors derive colors from the toolbar theme instead of a swatch.
        applyThemeColors(-1);
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Before Android M the write-settings permission does not need a runtime grant, so the result
     * is always true there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
                Settings.System.canWrite(this) :
                true;
    }
    
    /**
     * Managed dialogs are created once per id and reused until removeDialog, so per-show content
     * belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup task and removes the dialog so the
            // next request creates a fresh one; with no task running, the cancel leaves the
            // pending state as it is.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and onSaveInstanceState
        // stop treating the dialog as open.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder;
            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown on the action bar with the share icon while
        // shareMenuVisible is true; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument onCreateOptionsMenu of the superclass receives the inflater and the
        // menu as filled above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is loaded again into the same layout after the superclass' delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout;
 
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the service reference makes any late callback see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sound and playback items set handled; the shuffle items apply their mode but leave handled
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, 
                    R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before the refresh replaces the playlist.
            savePlaylistPosition();
            expandPlaylist();

            getEventName();
            handled = true;
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        // Repeat items need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.share:
            String nowPlayingText;
            nowPlayingText = "";
            // The service's now-playing text is preferred when it has a track, skipping the
            // no_track placeholder; a remote item appends its URI. Without a service track, the
            // playlist's current item is described with buildNowPlayingText.
            if (audioService != null && 
                    audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && 
                        !text.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, text);
                }
                AudioItem audioItem;
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } 
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(currentItem);
            }
            
            // Falls back to listening_to with the app name when no text could be built.
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, 
                        AppColors.getAppName(this, themeColor));
            Intent intent;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Handled items return true; others return whatever the superclass returns.
        return handled ? true : 
                super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * Fills the track info dialog from the stored fields, showing each section's heading, line and
     * text only when its text is non-empty. For the lookup dialog it starts the task that fetches
     * the info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled after the dialog was closed or before its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView;
            textView = (TextView) trackInfoView
                .findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? 
                        getString(R.string.track_has_no_title) : 
                        trackInfoTitle);
            }
            // Each of the five sections hides its heading, divider and text together when its
            // field is null or empty.
            View header;
            View horizLine;
            header = 
                trackInfoView.findViewById(R.id.artist_heading);
            horizLine = 
                (View) trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) 
                trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (horizLine != null)
                    horizLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (horizLine != null)
                    horizLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            header = 
                trackInfoView.findViewById(R.id.album_heading);
            horizLine = 
                (View) trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) 
                trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (horizLine != null)
                    horizLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (horizLine != null)
                    horizLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            header = 
                trackInfoView.findViewById(R.id.year_heading);
            horizLine = 
                (View) trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) 
                trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (horizLine != null)
                    horizLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (horizLine != null)
                    horizLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            header = 
                trackInfoView.findViewById(R.id.shoutcast_heading);
            horizLine = 
                (View) trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) 
                trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (horizLine != null)
                    horizLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (horizLine != null)
                    horizLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            header = 
                trackInfoView.findViewById(R.id.description_heading);
            horizLine = 
                (View) trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) 
                trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (horizLine != null)
                    horizLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text has been laid out;
                    // trackInfoScrollY is 0 for a new track and the saved value after recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (horizLine != null)
                    horizLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A lookup dialog without an item, for example after recreation with no pending item
            // saved, posts an Audio46339$19 and returns.
            AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio46339$19(this));
                }
                return;
            }
            // Live streams get a StreamInfoTask only when isNewHtml accepts the URI; otherwise the
            // dialog shows the track with empty metadata right away.
            if (item.type.isLiveStream()) {
                String mediaPath = item.uri;
                boolean isNewHtml = isNewHtml(mediaPath);
                if (isNewHtml) {
                    pendingItem = item;
                    Audio46339$16 callback = 
                            new Audio46339$16(this, item);
                    StreamInfoTask task = 
                            new StreamInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[] {
                        mediaPath
                    });
                }
                else {
                    StreamMetadata metadata;
                    metadata = StreamMetadata.empty();
                    showTrackInfo(item, metadata);
                }
            }
            else {
                // Other items are looked up by URL with UrlInfoTask, or, for assets, by opening
                // the asset with AssetMetadataTask; the same Audio46339$17 instance is passed to
                // either task.
                pendingItem = item;
                Audio46339$17 callback;
                callback = new Audio46339$17(this, item);
                if (!item.isAsset()) {
                    UrlInfoTask task = new UrlInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[] {
                        item.uri
                    });
                }
                else {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    pendingTask = task;
                    try {
                        // Asset paths are prefixed with the playlist folder when one is set, for
                        // example "sounds" plus "a.mp3" gives "sounds/a.mp3".
                        String file = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            file = folder + "/" + file;
                        task.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(file)
                        });
                    } catch (IOException e) {
                        // When the asset cannot be opened the pending state is cleared and an
                        // Audio46339$18 is posted instead of running a task.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            Audio46339$18 fallback = new Audio46339$18(this, item);
                            handler.post(fallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the saved shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu;
            shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                switch (getSavedShuffleMode()) {
                case SEQUENTIAL:
                    shuffleMode = shuffleMenu.findItem(R.id.shuffle_mode_off);
                    break;
                default:
                    shuffleMode = shuffleMenu.findItem(R.id.shuffle_mode_on);
                    break;
                }
                if (shuffleMode != null)
                    shuffleMode.setChecked(true);
            }
        }

        // The repeat entry id starts at repeat_mode_off and every case sets it, so an unmatched
        // mode checks "off".
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu;
            repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }
                repeatMode = repeatMenu.findItem(menuItemId);
                if (repeatMode != null)
                    repeatMode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for the stored playlist index with the type matching the request
     * code; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int item;
        int type;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    item = pendingRequestType;
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAudioAsType(item, type);
                }
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    item = pendingRequestType;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAudioAsType(item, type);
                }
                break;
            case REQUEST_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    item = pendingRequestType;
                    type = RingtoneManager.TYPE_ALARM;
                    setAudioAsType(item, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, so a later grant cannot reuse a stale
        // index.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists the manager's status decides: an expanded playlist is expanded
     * again, a saved one is reloaded if under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio46339_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog state, the pending lookup item, spinner flags and the title so
     * onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while the dialog is open; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a player type changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding starts only if no bind is active or in progress; the START action with player
        // type 0 is the intent the service receives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent(
                        "fr.norvivan.andalous.audio.action.START", null,
                        this, 
                        AudioService.class);
            intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when missing, and onStop sets them back to
        // null, so every start registers them exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                            "fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.andalous.Audio46339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        // The UI is refreshed right away, even though the service may not be connected yet;
        // onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    /**
     * Order: save an expandable playlist unless a save is already running, cancel the cache pass,
     * unbind the service, unregister the receivers, drop cached views and hide the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio46339_PlaylistManager.isSaving(this))
                savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was requested but not yet connected is unbound as well, and both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background color other than -1 colors the music controls; the control color then goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int controlColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(controlColor);
    }

    /**
     * Sets controlColor from the given color or, for -1, from the toolbar theme's text color; then
     * the indicator color becomes the theme's secondary text color for that control color, and
     * both are applied to the control bar views.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, 
                            R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils
                        .getThemedContext(this, toolbarTheme));
                controlColor = color;
            }
        }
        else
            controlColor = color;

        // The indicator color equals the control color when the theme has no toolbar_theme
        // attribute.
        indicatorColor = controlColor;
        int toolbarTheme = 
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                            toolbarTheme), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout is set here, which lets onCreate's findViewById calls find the controls and
     * recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, and then runs the same one-time autoplay as onServiceConnected once both the
     * service and playlist exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio46339);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is private to this activity; listIndex is written by
        // savePlaylistPosition.
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        // Without a service or playlist the autoplay flags stay set, so onServiceConnected can act
        // on them later.
        if (playlist != null && audioService != null) {
            boolean isAutoPlay = false;
            boolean isPlaylistEqual;
            if (autoPlayTrack >= 0) {
                isAutoPlay = true;
                isPlaylistEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistEqual)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                isAutoPlay = true;
                isPlaylistEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistEqual)) {
                    playTrackAt(0);
                }
            }
            // autoPlayPending is cleared after any attempt, played or not, so autoplay runs at
            // most once.
            if (isAutoPlay) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
            // is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Empty messages are ignored; one toast is reused and its text replaced each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;
        toast.setText(message);
        toast.show();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An expander with no
     * tracks added is published as the loaded playlist, while the array ids go in the intent, and
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent pmIntent = 
                new Intent("fr.norvivan.andalous.Audio46339.PlaylistManager.action.EXPAND", null, 
                        getApplicationContext(), Audio46339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46339/playlist_384734_266178_46339";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist loadedPlaylist = expander.build();
        // Published before startService so the manager finds a playlist carrying the key and saved
        // modes when it handles the intent.
        Audio46339_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

        pmIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio46339_track_files);
        pmIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio46339_track_titles);
        pmIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio46339_track_descriptions);
        pmIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio46339_track_types);
        pmIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", PLAYLIST_SERIALIZED_FILENAME);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylistFile.
        pmIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        // The spinner stays until hideRefreshAction runs on PLAYLIST_EXPANDED, an ERROR_EXPANDING
        // status or onStop.
        showRefreshAction();
    }

}
