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

public class Audio46354 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache records with the playlist; onStop cancels it and clears
     * the field so a stopped activity does not receive its result.
     */
    private Audio46354.CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
     * dialog is showing and reapplied by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of track info dialog 2; they survive recreation
     * through the saved-instance bundle, and onPrepareDialog hides the heading, divider and text
     * of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is cleared when the
     * fetch ends or is cancelled, and when it is restored in onCreate the playlist reload uses a
     * max age of zero.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch for dialog 3; cancelling dialog 3 and onDestroy both cancel it with
     * interruption and null it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URI whose metadata fetch failed with code -1 or -3; isNewTrackInfoHtml
     * returns false for it so the fetch is skipped next time. Declared volatile so a write from
     * one thread is seen by reads on another, and persisted under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * True when the track resources need the playlist manager service; it gates loading in
     * onCreate and onRestart and saving in onStop, and it is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 on a fresh launch that did not come from a notification.
     * Whichever of onServiceConnected or refreshPlaylistView first runs with both a playlist and a
     * bound service consumes it and clears it.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is built or when the refresh action was
     * removed; showRefreshAction falls back to progressWanted while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is found. It is saved across recreation.
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be a different object from the service's playlist;
     * isSameAs decides whether both describe the same list, and onServiceConnected adopts the
     * service's instance when they match.
     */
    private Playlist playlist;
    private AudioCacheController activeTrackInfoCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private boolean cacheServiceBound;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppColors.getDefault, and it is later
     * used to look up the app name for the share fallback text.
     */
    int accentColorIndex = -1;
    /**
     * Together with pendingItemIndex, this holds the sound request (1 ringtone, 2 notification, 3
     * alarm) and the track position while the permission dialogs run; -1 in either field means
     * nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat taps replace the visible
     * message instead of queueing a new toast for each tap.
     */
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF; // Material contrast primary (87% white)
    /**
     * The dimmer tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it
     * from the theme and primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries offered and the handling in
     * onContextItemSelected, so a disabled action does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * The visibility the blinker applies to the current time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so posted runnables run on the main
     * thread's looper; the dialog changes for track info go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayPending and is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Playback service connection. onServiceConnected takes the service from the binder's
     * serviceReference, refreshes the controls, reconciles the two playlists, resolves any pending
     * autoplay, and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // serviceReference.get() can yield null, so every use of audioService below is
            // guarded.
            if (audioService != null) {
                // Reconnecting while the service is paused on this very playlist restarts the
                // blinking time label that shows the paused state.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // Playlist reconciliation: an empty service receives this playlist without
                // autoplay; a service already holding the same playlist is kept, and this activity
                // adopts the service's instance so the current index and playback state are
                // shared. A service on another playlist is left untouched.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio46354.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (Audio46354.this.playlist.isSameAs(playlist)) {
                    // After this assignment the field and the service point at one object, so the
                    // adapter is handed the same instance to draw from.
                    Audio46354.this.playlist = playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay is resolved here because playTrackAt needs a bound service. An explicit
                // AutoPlayTrack index wins over the plain first-track autoplay. Both flags are
                // cleared so a later rebind in onStart does not replay. As in refreshPlaylistView,
                // playback starts only when the service is idle or paused on another playlist.
                boolean serviceIdle = audioService.isStopped()
                        || audioService.isPaused() && !Audio46354.this.playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are read again from preferences because the service can now act as a
            // fallback source of the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the playback controls keep their audioService reference
            // until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Audio46354_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeTrackInfoCallback = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the label. blinkVisible starts false, so the first tick hides
                // the label and sets the flag to true, the second shows it, and so on until
                // showTrackIndicator stops the timer.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and the current time once, then schedules itself again 1000 ms later
     * only while the service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads "0:00" instead of
                    // a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio46354.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static helper with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46354_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row taps arrive with the adapter position; negative values such as RecyclerView.NO_POSITION
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is only offered when the row has an item, because the info path
                    // needs its uri and type.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtones are offered only when the device reports a phone radio; notification
                // and alarm sounds need no phone.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }

    }

    /**
     * Formats an item for sharing. Artist, album and year that are non-empty are joined in
     * parentheses after the title: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
     * album "B" and year "1999" gives "Song (B, 1999)"; only year gives "Song (1999)". A remote
     * item appends a space and its uri, and an item without a title falls back to its uri alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String content = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String xref = title + " (";

                    if (hasArtist) {
                        xref += artist;
                        if (hasAlbum) xref += ", " + album;
                        if (hasYear) xref += ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear) xref += year;
                    }
                    else {
                        xref += album;
                        if (hasYear) xref += ", " + year;
                    }
                    xref += ")";
                    title = xref;
                }
                content = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    content = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when no content was
        // found.
        return getString(R.string.listening_to, content);
    }

    /**
     * From API 23 on, changing system sounds needs the user to grant write-settings at runtime;
     * older releases grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Second step of the sound chain. The request is stored first because the permission result
     * arrives later in onRequestPermissionsResult, which reads pendingItemIndex. If storage access
     * is already granted (checkSelfPermission returns 0, PERMISSION_GRANTED), the sound is set at
     * once and the pending state cleared.
     */
    private void requestSetSoundPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms; otherwise it is made directly, with requestCode doubling as the
            // permission request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // The ids are DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE
                        // (-2); any other button also drops the pending request.
                        switch (id) {
                            case -1: {
                                // Positive button pressed.
                                ActivityCompat.requestPermissions(Audio46354.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            }
                            case -2: {
                                // Negative button pressed.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to the RingtoneManager types; any other code sets
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Dispatches a context menu choice: the item id is the row position and the group id the
     * action. An id of -1 goes to super; any recognised group that ends with break still returns
     * true, while unknown groups go to super through the default case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int menuItemType = item.getGroupId();
            switch (menuItemType) {
                case 1: {  // Ringtone
                    // The three sound actions share a chain: without write-settings permission the
                    // user is sent to grant it first, and onActivityResult then continues to the
                    // storage permission step with the stored request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, menuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {  // Notification
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, menuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {  // Alarm
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, menuItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {  // Share
                    if (shareEnabled) {
                        // Sharing uses the selected row's formatted text, with a fallback naming
                        // the app when the text is empty, and a toast explains a missing item or
                        // playlist.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppColors.getAppName(this, accentColorIndex));
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {  // Track Info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuItemIndex);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The item is remembered before showDialog(3), because onPrepareDialog
                            // for dialog 3 reads gettingTrackInfoItem to start the fetch.
                            gettingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play: offered only for cacheable items that are not live streams. A
                // PendingIntent that starts playback of this track is handed to the cache service
                // to fire after the download, so playback can begin even if this activity is gone.
                case 11: {  // Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // Intents that differ only in extras match the same PendingIntent,
                                // and without FLAG_UPDATE_CURRENT an earlier one would keep its old track index.
                                int nextId = IdGenerator.next();
                                Playlist pl = playlist;
                                String title = audioItem.title;
                                // The play intent carries the track index, player type 0, the
                                // playlist id when there is a playlist, the manager prefix and the
                                // title when it is non-empty.
                                Intent autoplayIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null, this, AudioService.class);
                                autoplayIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", menuItemIndex);
                                autoplayIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    autoplayIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", pl.id);
                                }
                                autoplayIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX", Audio46354_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoplayIntent.putExtra("fr.norvivan.andalous.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio46354_PlaylistManager.newLoadIntent(this, "Audio46354_playlist.json");
                                // A nested PendingIntent to load the saved playlist file travels
                                // with the play intent, with its own request code from IdGenerator
                                // so it does not collide with the outer one.
                                autoplayIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, nextId, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (autoplayPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // service is started with an intent carrying the same uri,
                                    // autoplay flag and PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri, false, true, autoplayPendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                                        intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download: queued on the bound cache service, or started through an intent
                // with autoplay false. Live streams and non-cacheable items fall through to the
                // shared return true without any action.
                case 12: {  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing is sent and true is
                // still returned.
                case 13: {  // Cancel Download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                case 15: {  // Play 2
                    playTrackAt(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop only act when the service is playing this playlist and the chosen
                // row is its current track, so the command cannot affect a different track or
                // playlist.
                case 16: {  // Pause 2
                    if (audioService != null) {
                        if (playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {  // Stop 2
                    if (audioService != null) {
                        if (playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Reset rewinds the current track to 0 and clears its saved progress, or, for any
                // other row, only clears the saved progress; the list is redrawn only when
                // something changed and the adapter exists.
                case 18: {  // Reset 2
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;

                            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Delete removes the cached copy, directly through the bound cache service or
                // through a started service intent carrying the uri.
                case 19: {  // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves the track;
                // otherwise only this playlist's cursor moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
                if (isPlayingCurrentPlaylist()) {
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
                // Any mode other than SEQUENTIAL counts as shuffle and is switched back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else { // Playlist.ShuffleMode.SHUFFLE
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46354_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated root keep its own id.
            // onToolbarSwatchReady finds it again as R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColorIndex == -1) {
            accentColorIndex = AppColors.getDefault(this);
        }
        // showDialog only chooses the max age of the playlist reload below; the dialogs themselves
        // are restored by the framework.
        boolean showDialog = false;
        Intent intent;
        boolean fromNotification;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showDialog = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key restores 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last track title is shown again at once so the control bar does not flash the
            // no_track text after a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showDialog = false;
        }
        intent = getIntent();
        fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch (no saved state) that did not come from a notification autoplays: a first
        // start gives true, a rotation or a notification tap gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file; otherwise the playlist is built directly from the four resource arrays with
        // the stored shuffle and repeat modes and shown at once.
        if (!Audio46354_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46354_track_types, R.array.Audio46354_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long k; // max age if we have to reload the playlist
                if (showingTrackInfo || showDialog) {
                    // A max age of 0 is used when a track info dialog is being restored, otherwise
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                    k = 0;
                }
                else {
                    // Limit to 24 hours
                    k = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFile(k);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46354/playlist_384734_266178_46354";
                expander = expander.addTracks(this, R.array.Audio46354_track_files, R.array.Audio46354_track_titles, R.array.Audio46354_track_descriptions, R.array.Audio46354_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46354_track_types, R.array.Audio46354_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio46354_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then scrolls to the row
     * stored under "listIndex". Autoplay follows the same rule as onServiceConnected: it plays
     * only when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create an adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46354));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Without a bound service autoplay stays pending for onServiceConnected; with one, an
        // explicit AutoPlayTrack wins over plain autoplay of track 0, and both end cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean alreadyPlaying = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();
                boolean alreadyPlaying = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system write-settings screen: if permission now exists and a request
        // is stored, the chain continues to the storage step; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog to
     * fill; OK and cancel clear showingTrackInfo so the dialog is not restored after recreation.
     * Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog trackDialog = new ProgressDialog(this);
                trackDialog.setMessage(getString(R.string.getting_track_info));
                trackDialog.setIndeterminate(true);
                trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes dialog 3, so the next
                        // showDialog(3) builds a fresh dialog and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppColors.getAppName(this, accentColorIndex));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }
            // Repeat choices are handled only when a playlist exists; otherwise the item falls
            // through to super.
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
            // The shuffle choices leave handled false, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Refresh stores the scroll position and playback cursor before asking the manager
            // service to rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                View trackInfo = trackInfoView;
                if (trackInfo != null) {
                    TextView trackInfoTitleView = (TextView)trackInfo.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfo.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfo.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfo.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfo.findViewById(R.id.album_heading);
                    View albumLineView = trackInfo.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfo.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfo.findViewById(R.id.year_heading);
                    View yearLineView = trackInfo.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfo.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfo.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfo.findViewById(R.id.shoutcast_line);
                    TextView shoutcastContentView = (TextView)trackInfo.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastContentView != null) {
                            shoutcastContentView.setText(trackInfoShoutcast);
                            shoutcastContentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastContentView != null) {
                            shoutcastContentView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfo.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfo.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfo.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfo.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; scrolling earlier would be clamped to the old content
                                // height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // With no item to fetch, for example when a restored dialog 3 has nothing left to do,
            // its removal is posted so it runs after preparation returns.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            else {
                // Live streams fetch server metadata unless the uri is the remembered failed one;
                // then the dialog shows at once with empty metadata and no fetch runs.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataDownloader.DownloadListener streamCallback = new MetadataDownloader.DownloadListener() {
                            @Override
                            public final void onMetadata(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }

                            // A stream without a usable 7.html (-1, -3) is not fetched again.
                            @Override
                            public final void onError(String url, int code) {
                                // Codes -1 and -3 remember the url so the same stream is not
                                // queried again; on any error the dialog still opens with empty
                                // metadata.
                                if (code == -3 || code == -1) {
                                    lastHtml = url;
                                }
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    // Unreadable tags arrive as null info: artist, album and year stay empty.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // Order matters here: the progress dialog goes first, setTrackInfo
                            // fills title and description and blanks the tags, and only then are
                            // the tag values copied in before dialog 2 opens.
                            removeDialog(3);
                            clearTrackInfoState();
                            setTrackInfo(item, StreamMetadata.empty());
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            refreshTrackInfoViews();
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3". Other items are read from their
                    // uri by UrlInfoTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem mi = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = repeatMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_RINGTONE: {  // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_CODE_NOTIFICATION: {  // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_CODE_ALARM: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio46354_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("fr.norvivan.andalous.audio.action.START", null, this, AudioService.class);
                intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist, if we have one.
            if (!Audio46354_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With -1, primaryColor comes from the toolbar theme's text colour; otherwise the given colour
     * is used. secondaryColor is the theme's secondary text colour derived from primaryColor, or
     * equals primaryColor when the theme attribute is missing. Playback buttons and time labels
     * take primaryColor, the shuffle and repeat indicators secondaryColor.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getTextColor(themeContext);
            }
        }
        else {
            primaryColor = accentColor;
        }
        accentColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            accentColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
        }
        secondaryColor = accentColor;
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * First step of the sound chain. After the user confirms, the system write-settings screen
     * opens for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case -1: {
                            // Positive button pressed.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                            startActivityForResult(intent, Audio46354.WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case -2: {
                            // Negative button pressed.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's state name and current index; commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Counts the device as having a phone unless the telephony service reports PHONE_TYPE_NONE; a
     * missing telephony service also counts as a phone.
     */
    private boolean hasPhone() {
        boolean phone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }
        return phone;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist built without calling addTracks, carrying key, modes and owner, is
     * placed in the manager's static slot before the service starts; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46354_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46354/playlist_384734_266178_46354";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio46354_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46354_track_files);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46354_track_titles);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46354_track_descriptions);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46354_track_types);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46354_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Named preferences, shared by any activity that opens "fr.norvivan.andalous.AudioActivity".
     * listIndex uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("fr.norvivan.andalous.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for an unknown name. The playlist and service fallbacks are only
     * reached when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * True only when a service is connected and its playlist describes the same list as this one;
     * a null playlist on either side gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameList = false;
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            sameList = playlist != null && playlist.isSameAs(p); // Avoid comparing nulls.
        }
        return sameList;
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46354.PlaylistManager.action.LOAD", null, this, Audio46354_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46354_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id passed to
     * it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Replaces the refresh item with a spinner when the item exists; otherwise progressWanted is
     * set so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            deferred = false;
        }
        progressWanted = deferred;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWanted = false;
    }

    /**
     * Returns false for a null uri or for the uri stored in lastHtml; for example, after "x"
     * failed, isNewTrackInfoHtml("x") is false and any other uri is true.
     */
    private boolean isNewTrackInfoHtml(String html) {
        boolean newHtml = true;
        if (html != null) {
            if (html.equals(lastHtml)) {
                newHtml = false;
            }
        }
        else {
            newHtml = false;
        }
        return newHtml;
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks that the file is
     * on disk; with no cache service or an empty name the answer is false.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Fills the dialog fields for an item. Real metadata (compared by reference with
     * StreamMetadata.empty()) makes the title the item title, two line breaks and the song title
     * when one exists, and the status block lists online state, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always blanked here.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String status;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + line + line + metadata.getSongTitle() : item.title;
            status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + line + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + line + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + line + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + line + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the fetch state immediately, then posts the dialog switch through the handler so the
     * dialogs change on the main thread: progress dialog removed, fields filled, scroll reset to
     * the top, info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /** Track-info helper step: the fetch is over, as in showTrackInfo. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** Track-info helper step: the refilled dialog opens at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Track-info helper step: nothing more, onPrepareDialog fills the dialog. */
    void prepareTrackInfoDialog() {
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // A service playlist that equals this activity's playlist is kept as is; one that
                // describes a different list causes an early return, and the service keeps its own
                // playlist untouched.
                if (!oldPlaylist.isEqualTo((Object)playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The index is carried over: the old index is kept when it still points at the
                    // service's current item, otherwise the item is looked up in the new playlist
                    // by identity and then by uri. If the service plays item X at index 3 and the
                    // new list holds X at 5, the new index becomes 5.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks up the seek bar on each call. With the service on this playlist, the bar is enabled
     * and set from the service's duration and position, the title is rewritten only when none is
     * shown yet, and the one-second progress loop starts if playing. Otherwise every control is
     * reset, the blinking stops and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView means the view was dropped in onStop or playTrackAt,
                    // which forces the title to be written again.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the setProgress calls from the progress
                        // loop arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTrackIndicator();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves this playlist's cursor even without a service, then plays the row through the service.
     * The title view is dropped so updateControls rewrites the title for the new track. An unbound
     * service is bound with the same play intent, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter, so without an adapter or with an invalid index
        // nothing is played.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim colour; SHUFFLE keeps the current drawable and
     * tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each when SHUFFLE is
     * chosen. When the service shares this instance, hasSameOrder is true after the first shuffle
     * and the list is not shuffled a second time. The mode is then stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist(): null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ? (!p.hasSameOrder(playlist)) : true;
                if (shuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the dim colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the primaryColor tint set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then this playlist, the indicator and the stored
     * preference; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with an empty text and then reused with new text on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the item, playlist folder and sound type to SetRingtoneService. It refuses without
     * mounted external storage, for live streams, and for ringtones on devices without a phone,
     * each time with a toast naming the sound type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabel);
    }

    /**
     * statusText keeps the last title so it can be saved and restored; the view lookup is cached
     * until onStop or playTrackAt drops it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The view is cached after the first successful lookup; the blinker and showTrackIndicator act
     * on the same cached view.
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
     * The playlist is handed over through the manager's static slot before the service starts, so
     * the service finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46354.PlaylistManager.action.SAVE", null, this, Audio46354_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46354_playlist.json");
        Audio46354_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and leaves the time label visible; nothing happens until the label view
     * has been looked up once.
     */
    private void showTrackIndicator() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * These codes equal the context menu group ids 1 to 3, which is why the group id travels
     * straight through as the permission request code.
     */
    private static final int PERMISSIONS_REQUEST_CODE_RINGTONE = 1;  // Ringtone
    private static final int PERMISSIONS_REQUEST_CODE_NOTIFICATION = 2;  // Notification
    private static final int PERMISSIONS_REQUEST_CODE_ALARM = 3;  // Alarm
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the delivered playlist
     * with the stored modes, sync it into the service and redraw; NOT_LOADED starts an expansion;
     * an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean alreadyPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // alreadyPlaying is computed before the field is replaced, so it compares the
                    // service's playlist with the previous one; a service with no playlist counts
                    // as already playing this list.
                    alreadyPlaying = p == null || p.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46354_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once; after EXPANDED no save follows
                    // because the expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    alreadyPlaying = p == null || p.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46354_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // audioService cannot be null here, because alreadyPlaying is only true when a
                    // service was present.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            }
            else if ("fr.norvivan.andalous.Audio46354.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this playlist;
     * all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                    intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    // Preparing shows pause and resets the time; Stopped resets the bar and time,
                    // shows play and clears a real title; Playing refreshes all controls; Paused
                    // shows play and starts blinking. The list is redrawn afterwards so row states
                    // follow.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showTrackIndicator();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            showTrackIndicator();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            showTrackIndicator();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; while the service is stopped,
                    // a real title already on screen is blanked instead of replaced.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                    // The error message is shown in place of the track title.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist in the background and redraws the list when a
     * record changed. Downloaded records whose file is missing are reset, and a file counts as
     * present only when NetworkState.isWifi() is true and the file exists. Queued items are queued
     * again when downloads are allowed, and stale PLAYING or STREAMING marks become STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Audio46354 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifiEnabled = NetworkState.isWifi();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // With a service, the item it is playing from this playlist is the current
                    // item; AudioItem.empty() stands for none when the service is on another
                    // playlist.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before every item, so onStop stops the loop
                        // within one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean playing = playingCurrentPlaylist && isCurrentItem;
                                    if (!playing) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, and PAUSED
                            // while paused.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same as above, but without checking the current item (if any).
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is only applied when the task was not cancelled, and the list is redrawn
            // only when some record changed.
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

}
