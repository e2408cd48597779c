/*
 * Runs a playlist screen that binds to a playback service and a cache service, and mirrors their
 * state in a control bar: play, pause, previous, next, shuffle, repeat, a seek bar and time
 * labels. The playlist is either built at once from resource arrays or arrives later from a
 * playlist-manager service, whose broadcasts install it here and hand it to the playback service.
 * Playback state comes back as local broadcasts and, while playing, from a one-second polling
 * runnable. Context menus can set a track as a system sound after permission round trips, share
 * it, or open a track-info dialog filled by background tasks. Binding and receivers last from
 * onStart to onStop.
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
import android.graphics.Color;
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

public class Audio46356 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //------------------------------------------------------------------------//
    // Private variables
    //------------------------------------------------------------------------//

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen is reachable
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * Background color from the last toolbar swatch whose color was not -1. onToolbarSwatchReady
     * paints the music controls layout with it.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate. Every receiver of this screen is registered with it in onStart and
     * removed in onStop, so the receivers only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation run. onStop cancels it and drops the reference, so a stopped
     * screen does not get its row refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its sections, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Fields shown by the track-info dialog. They are written when a fetch ends, read by
     * onPrepareDialog, and saved and restored with instance state, so a recreated screen can show
     * the same dialog again without fetching. A null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context menu request until the
     * fetch ends or is cancelled. It is saved as a parcelable, so after recreation onCreate knows
     * a fetch was running and loads the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -1 or -3. It is volatile
     * so that a value written on one thread is seen on another. It is also saved with instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads through the manager or builds the playlist directly, and whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first track is then
     * started once, when the service is idle. The flag is cleared after that attempt whether or
     * not playback began.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * Created in onCreate, and assumed present by the methods that read its adapter. The layout
     * manager supplies the first fully visible row to savePlaylistPosition and scrolls back to it
     * in refreshPlaylistView.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, non-null only while needsRefresh kept it in the menu. A spinner requested
     * before the menu exists sets refreshProgressPending, and onCreateOptionsMenu starts it once
     * the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needsRefresh;

    /**
     * True from the moment info is ready until the dialog's OK or cancel. onPrepareDialog fills
     * the dialog only while it is set, and it is saved with instance state.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not chosen yet. onCreate fills it from AppColors.getDefault, and share texts use it
     * to name the app when no track text exists.
     */
    int sourceId = -1;
    /**
     * Sound request waiting on a permission: code 1 for ringtone, 2 for notification, 3 for alarm,
     * plus the playlist index. -1 in both means none. They carry the request across the system
     * settings screen and the runtime permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * This screen's playlist. When the service already holds an equivalent list, this field is
     * pointed at the service's instance so both sides change the same object.
     */
    private Playlist playlist;
    /**
     * Set from the binder on connect and used by most controls after a null check. onStop unbinds
     * but keeps the reference; only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Cache service from its own connection. Context actions call it directly when it is bound and
     * otherwise send intents to the cache service.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheServiceHolder;
    /**
     * Views looked up lazily on first use. onStop clears trackTitleView and seekBar, and playTrack
     * clears trackTitleView, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Player type, read again from podcast preferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused for every message, so a new message replaces the text of the one showing
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Masking white with 0xDFFFFFFF keeps the RGB and lowers alpha to 0xDF, 223 of 255 or about
     * 87% opaque. applyThemeColor replaces both colors. The active color tints the main controls;
     * the inactive one tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * audioBound is true between connect and disconnect or unbind. bindPending marks a bind
     * request not yet answered, so onStart does not bind twice and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Gates for the context menu entries and the share action. Each is checked when the menu is
     * built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility applied on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers each
     * one only when it is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with no looper argument while the activity is built, so it is tied to the main
     * thread and runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Text last put in the title, kept even when the view is missing. Comparing it with the
     * no_track string decides whether incoming text may overwrite it. It is restored after
     * recreation.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * precedence over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation, read in onCreate.
     */
    private int lastRotation = -1;

    // Define audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on connect. It stores the service, refreshes the controls, then decides whose
        // playlist the service keeps. A service with no list receives this playlist. One holding
        // an equivalent list makes this screen adopt the service's instance. One holding another
        // list is left alone. Auto play follows, then the indicators are redrawn from the saved
        // modes.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service object; get() supplies the instance
            // this screen calls directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // The controls are refreshed before the handover so they show whatever the service was
            // already doing.
            refreshPlayerControls();

            // Animate title text if paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {

                    // If there is no current playlist, supply this activity's playlist
                    audioService.setPlaylist(playlist);
                    // Retry count is reset and auto play switched off whenever this screen hands
                    // its playlist to the service, as playTrack also does.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(serviceList)) {
                        // Adopting the service's instance keeps one shared playlist, so the
                        // current index and state changed by the service show in the rows.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Ensure list view shows data from the items in the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // If initialized to autoplay an item, start it playing, but only when the service
                // is idle or paused on another playlist, as in refreshPlaylistView
                boolean serviceIdle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives serviceIdle true, and the
                // track starts. A service paused on this very playlist gives false, and the user's
                // paused track is kept. Both flags are cleared either way, so auto play is tried
                // once per launch.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else {
                    if (autoPlayOnStart) {

                        // Automatically start the first track playing
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // The indicators come from saved preferences rather than from the service, matching
            // what the menus show.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to the shared cache file and this screen's own
     * cache info file is preloaded. On disconnect, the bound flag and the holder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");

            // Preload the cache information file
            cacheService.preloadFile("Audio46356_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    
    /**
     * Each tick shows or hides the current-time label in turn, so it blinks while paused.
     * stopTitleBlink ends the blinking and forces the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Copies the service position into the seek bar and time label, showing -1 as 0:00. It reposts
     * itself after 1000 ms only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    //------------------------------------------------------------------------//
    // Private methods
    //------------------------------------------------------------------------//

    private String getListeningText(AudioItem item) {
        // Builds the share text for one item. Example: title Song, artist A, album B and year 1999
        // give Song (A, B, 1999); title Song with only year 2001 gives Song (2001); a remote item
        // adds a space and its uri. With no title the uri alone is used, and the result is always
        // wrapped in the listening_to format.
        String titleText = "";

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
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The title is non-empty here, so a remote item always gets a separating space
                // before its uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                titleText = title;
            }
            else {
                // Untitled item: the uri is used alone, with no parenthesised details even if
                // artist or album exist.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    titleText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }


    // Request external storage permission if necessary; if granted, make the change
    private void setSoundWithPermission(final int requestCode, final int itemIndex) {
        // The pending values are stored first so the rationale dialog callbacks and
        // onRequestPermissionsResult can find the request later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if app has permission to write to external storage, which is needed to
        // access the audio file in order to set it as the ringtone, alarm, or notification sound
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is missing. The code either explains first, when the platform says a
        // rationale is due, or requests directly. The answer arrives in onRequestPermissionsResult
        // with the same code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Request permission if necessary
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive requests the permission with pendingRequestCode. Negative, any other
                // button and cancel all drop the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio46356.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Unable to write file -- clear pending
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Unable to write file -- clear pending
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio46356.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {

            // If app can already write to external storage, start the service to copy the file
            int ringtoneType;

            // Code 1 maps to ringtone, 2 to notification and 3 to alarm. Any other code starts
            // nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(itemIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(itemIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(itemIndex, ringtoneType);
                    break;
            }

            // Already handled, so clear pending variables
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    /**
     * Asks the playlist manager to load the saved json playlist if it is younger than
     * maxAgeMillis. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources. onCreate and onRestart normally pass
     * 86400000 ms, which is 24 hours.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {

        // Do a background load of the playlist to see if it is saved and recent enough that it is not necessary to expand it
        Intent intent = new Intent("fr.norvivan.andalous.Audio46356.PlaylistManager.action.LOAD",
                null, this, Audio46356_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46356_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Shared end point of the track-info fetches. Task and item are cleared at once on the calling
     * thread. The dialog work is posted to the main-thread handler, so callbacks from background
     * tasks do not touch views directly.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {

        // After fetch finishes, hide dialog and display info
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Progress dialog 3 is removed rather than dismissed, so a later fetch gets a
                    // freshly created one.
                    removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");

                    // Identity test against the empty sentinel: a null or sentinel info gives the
                    // plain title and no stream section.
                    if (info != null && info != StreamMetadata.empty()) {

                        // Use the stream name returned from ShoutCast
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // Example layout: online status, then current and unique listeners, peak,
                        // max and bitrate, one per line. A status of 0 reads offline.
                        String liveStreamDetail =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = liveStreamDetail;
                    } else {

                        // No metadata obtained
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so these sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Display results
                    showDialog(2);

                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /** Track-info helper step: the fetch is over, as in showTrackInfoDialog. */
    void dismissTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Track-info helper step: the refilled dialog opens at its top. */
    void setDescriptionTextIndex() {
        trackInfoScrollY = 0;
    }

    /** Track-info helper step: nothing more, onPrepareDialog fills the dialog. */
    void saveTrackInfoPreference() {
    }


    /**
     * Tints the shuffle indicator. SHUFFLE only changes the tint to active and keeps the current
     * image. SEQUENTIAL and any other mode reset the image and use the inactive tint. A missing
     * indicator view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * saves the mode name under PLAYLIST_MODE, and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        // When both fields refer to the same object, the list was just shuffled above,
        // hasSameOrder is true, and it is not shuffled twice. A different service list is shuffled
        // when its order differs or this screen has no playlist.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save shuffle type into preferences
        SharedPreferences prefs = getAppPreferences();
        // commit writes the preference before returning, so the next getSavedShuffleMode already
        // reads the new value.
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * OFF shows the repeat image in the inactive tint. ONE_TRACK shows the repeat-one image and
     * ALL_TRACKS the repeat image, both in the active tint. Unknown modes fall back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {

                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Sets the mode on the service first, then on this playlist, redraws the indicator and stores
     * the mode name under REPEAT_MODE. Either target may be missing. msg is shown only when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save repeat type into preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and outside taps, which fire neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service plays this screen's playlist. Playing another list
        // shows play, so exactly one of the two buttons is visible.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Track whether bad item is new
    private boolean isNewLastBadHtml(String html) {
        // True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml
        // holding uri A, uri B is new and A is not; null is never new.
        boolean isNew = false;

        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }


    // Request permission to change system settings; if granted, make the change 
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stores the request, then explains why the system settings screen is needed. Positive
        // opens that screen for this package with request code 50, and onActivityResult then
        // checks the permission again and continues.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Unable to write settings -- clear pending
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Unable to write settings -- clear pending
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }


    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio46356.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * A color of -1 means derive the active color from the toolbar theme's text color; if the
     * theme attribute is missing, the previous active color stays. The inactive color starts equal
     * to the active one, and becomes the theme's secondary text color for it when the theme
     * exists.
     */
    private void applyThemeColor(int color) {

        // Apply color to drawable icons and text as appropriate
        int contrastColor;
        if (color == -1) {
            int resId;

            // Get color from theme set as toolbar theme
            resId = ThemeUtils.resolveResourceId(Audio46356.this, R.attr.toolbar_theme);
            if (resId != 0) {
                contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio46356.this, resId));
                activeColor = contrastColor;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(Audio46356.this, R.attr.toolbar_theme);

        if (resId != 0) {

            // Compute an inactive color from the active color based on theme
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio46356.this, resId), activeColor);
        }
        // Playback buttons and the time and title texts take the active color. Shuffle and repeat
        // start inactive, and their update methods switch them to active when a mode is on.
        ImageView img;

        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }


    /**
     * Starts SetRingtoneService for one playlist item after a series of checks, each failing with
     * a long toast: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone service. The service receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        AudioItem audioItem;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {

                        // Only allow setting ringtone if a phone service is present
                        boolean hasPhoneService = hasPhoneService();

                        // Notification and alarm sounds are allowed without a phone service; only
                        // ringtones are refused.
                        if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * Plays one index: marks it current in this playlist, reads the item from the adapter, hands
     * this playlist to the service and sends the play action with the index. Nothing is sent when
     * the adapter has no item or the service is not yet known.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next title update look it up again.
                trackTitleView = null;

                // If the connection was lost, the same intent is used to bind again and the
                // connection callback refreshes the controls; otherwise they are refreshed now.
                if (!audioBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerControls();
                }
            }
        }
    }


    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private static String getEventName() {
        // Builds the lower-cased name audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException. startSetRingtone's callers pass only the three types listed.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    
    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * see the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private SharedPreferences getAppPreferences() {
        // Named preference file holding the shuffle and repeat modes. The list position goes to
        // this activity's own getPreferences file instead.
        return getSharedPreferences("fr.norvivan.andalous.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf requires a stored RepeatMode name. The
     * playlist, service and OFF fallbacks below are reached only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }


    /**
     * Works like getSavedRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    // Save the list position and player state
    private void savePlaylistPosition() {
        // Stores the first fully visible row, plus the playlist's playback state name and current
        // index, in this activity's preferences. Only the row is read back, by
        // refreshPlaylistView.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }


    private boolean isPlayingCurrentPlaylist() {
        // This screen counts as controlling the service only when the service playlist isSameAs
        // this one. Receivers and controls use the test to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android 6.0 on; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as a phone being present; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Swaps the refresh action for an indeterminate progress view.
     */
    private void startRefreshProgress() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        else {

            // Menu item not ready yet; start once it is
            pending = true;
        }
        refreshProgressPending = pending;
    }


    /**
     * Restores the refresh icon and clears any pending spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }


    private void refreshPlayerControls() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Draws the controls for the service's current track only when the service plays this
            // playlist. Otherwise the code below shows the stopped look with no_track and
            // refreshes the rows.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar range equals the track duration, so progress and the service's
                    // position values share units.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when there is no view yet, no
                    // status text, or the no_track placeholder. An error message or a newer title
                    // is therefore not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by the updater or by receivers
                        // arrives with fromUser false. Dragging while another playlist plays only
                        // moves the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or busy with another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * The playlist reaches the manager through a static holder, not through the intent, so it must
     * be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46356.PlaylistManager.action.SAVE",
                null, this, Audio46356_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46356_playlist.json");
        Audio46356_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void stopTitleBlink() {
        // Forcing the label visible matters because the blinker may stop in its hidden phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    // Ensure that the audio service currently has the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its current track. If the service list
        // neither isEqualTo this screen's playlist nor isSameAs the new one, it belongs elsewhere
        // and nothing changes. Otherwise the index is checked against the service's current item,
        // then searched by item and by uri. Example: the playing item was at 4 and sits at 2 in
        // the new list, so 2 becomes current. Playback state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            // With no service playlist, the new one is handed over directly without index
            // matching.
            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = serviceList.getCurrentIndex();

                    // Ensure that audio item at current index in audio service list is still the same as in playlist
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // The item search comes first. The uri search then finds a track whose
                            // item object differs but whose uri matches.
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            // If the same item is not found, attempt to find the same URI
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or any index outside the list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    /**
     * True when the cache service maps path to an existing file; false without a cache service or
     * for an empty path.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }


    /**
     * Asks the playlist manager to expand this screen's resource arrays into a full playlist. A
     * builder with the folder key and the saved modes seeds the static holder, the intent carries
     * the array resource ids, and the save-after-expanding extra is set. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final String MUSIC_FOLDER = "Audio46356/playlist_384734_266178_46356";
        Intent intent = new Intent("fr.norvivan.andalous.Audio46356.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio46356_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = MUSIC_FOLDER;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Unlike the direct path in onCreate, no tracks are added to this builder; the array
        // resource ids travel in the intent instead.
        Audio46356_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46356_track_files);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46356_track_titles);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio46356_track_descriptions);

        
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46356_track_types); 
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46356_playlist.json");
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }


    /**
     * Attaches the adapter or gives it this playlist, scrolls to the saved row, then performs any
     * pending auto play. With no service yet, auto play is left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created only once; later calls just give it the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46356));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same rule as in the connection callback: start only when the service is stopped, or
            // paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no auto play request, the method returns without touching the flag.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    //------------------------------------------------------------------------//
    // Inner classes
    //------------------------------------------------------------------------//

    final class CacheSyncTask extends AsyncTask {
        Audio46356 owner;


        /**
         * Background pass that reconciles the cache service's records with files on disk for each
         * playlist item, and reports whether anything changed. It stops early when cancelled. An
         * item keeps downloaded status only when on Wi-Fi with its cached file present. With a
         * service, queued items start downloading when allowed, stale playing or streaming marks
         * become stopped, and the current track is marked playing, streaming or paused.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean dirty = false;

            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (playlist != null && owner.cacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean autoDownloads = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {

                    // Have audioService and playlist
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist plays, the empty item is compared instead, so no row
                    // matches as current.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = owner.playlist.size();

                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);

                                if (ci.downloaded) {
                                    if (!(onWifi && owner.isCachedFilePresent(ci.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Item is reported as downloaded in cache info file, but it may not really be so
                                    if (onWifi && owner.isCachedFilePresent(ci.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // The state comes from the record fetched before the updates
                                // above, so decisions use the state as it was.
                                CacheItem.CacheState cacheState = ci.state;

                                // Download items that are queued when auto downloads are allowed
                                if (autoDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items are queued.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else {

                                    // Clear any status items that are marked as playing or streaming but are not the current track
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isCurrentPlaylist || !isCurrentTrack)) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's mark is written whether or not the track is
                            // downloaded.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {

                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else {
                                    if (owner.audioService.isPaused()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {

                    // Don't have audioService but do have a playlist -- this is stopped state
                    int cnt = owner.playlist.size();

                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // If this item is downloaded, verify that the file still exists
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);

                                // Without a service every item counts as stopped, so only
                                // downloaded status is checked. A record whose file is present
                                // while on Wi-Fi is skipped and leaves dirty unchanged.
                                if (ci.downloaded) {
                                    if (onWifi && owner.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }

                                    // Mark as not downloaded
                                    owner.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    // A record not marked downloaded but holding the DOWNLOADED
                                    // state is either confirmed or reset to NONE.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (onWifi && owner.isCachedFilePresent(ci.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {

                // We have a playlist but no cache service -- do nothing
            }
            return (Object) new Boolean(dirty);
        }


        @Override
        protected final void onPostExecute(Object result) {
            // Rows are refreshed only when something changed and the task was not cancelled.
            Boolean dirty = (Boolean) result;

            if (!isCancelled()) {

                if (dirty && owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


        @Override
        protected final void onCancelled() {
        }

    }


    // Define receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to playback broadcasts only while the service plays this screen's playlist. State
         * changes update buttons, blinking, seek bar and title, then refresh every row. Position,
         * now-playing text and error broadcasts update only their own views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Exit if not current controller of audio service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            else {

                if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {

                    // Get the state
                    String s = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                    intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(s)) {
                        // A full refresh sets the duration and restarts the progress updater.
                        case Playing:
                            refreshPlayerControls();

                            // Update the play-pause buttons
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // Animate title
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        // Stopped resets progress and time. The title is emptied only when it
                        // shows real status, so no_track stays in place.
                        case Stopped:

                            // Bind the seek bar if necessary
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Update the play buttons
                            updatePlayPauseButtons(false);
                            stopTitleBlink();

                            // Clear the status text if it is showing actual status
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());

                            }
                            // Preparing shows the pause button as if playing, and resets progress
                            // to 0:00.
                            updatePlayPauseButtons(true);
                            stopTitleBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Update the row adapter  (implicitly sets track status)
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Player position has changed, so update views
                    if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {

                        // Update the progress bar
                        if (seekBar != null) {
                            // The position extra defaults to 0 and is shown in the same units as
                            // the seek bar.
                            int pos = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                            seekBar.setProgress((int) pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }
                    else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                        // Notification that text to display in play window has changed            
                        String titleText = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");

                        // Example: empty text shows no_track. Non-empty text, arriving while the
                        // service is stopped and the title already shows real status, becomes an
                        // empty title. Otherwise the text is shown as it is.
                        if (titleText != null && titleText.length() != 0) {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                                // If playback stopped but we already have some text, clear it
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                        else {
                            titleText = getString(R.string.no_track);
                        }
                        setTrackTitle(titleText);
                    }
                    else if ("fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)) {
                    }
                    else if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");

                        // A null message leaves the current title in place.
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }


    // Define receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED install the playlist from
         * the static holder with the saved modes, sync it to the service and redraw. NOT_LOADED
         * starts an expansion. ERROR with ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist;

            if ("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it asks whether the service had no
                // list or the old one. Example: a service playing the old version of this list
                // gives true, and the new list is handed over below.
                isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Playlist fetched from local storage
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadReceived = Audio46356_PlaylistManager.getCurrentPlaylist();

                if (loadReceived != null) {
                    playlist = loadReceived;
                    // The saved modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // savePlaylist puts the loaded list into the manager's static holder and
                    // starts a save.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls are redrawn here because the service may now hold this new
                    // instance.
                    refreshPlayerControls();

                    // Animate title if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist
                expandPlaylist();
            }
            else if ("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same before-replacement test as in the loaded branch.
                isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadReceived = Audio46356_PlaylistManager.getCurrentPlaylist();

                if (loadReceived != null) {
                    playlist = loadReceived;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                stopRefreshProgress();
            }
            else if ("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do here
            }
            else if ("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus name. Only an expansion error
                    // affects this screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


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


    //------------------------------------------------------------------------//
    // Public methods
    //------------------------------------------------------------------------//


    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other index starts playing at once.
        if (itemIndex < 0) return;

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected reads back: 6 is track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. An invalid index or a missing playlist gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);

            }
            else {
                // A null item still gets the sound and share entries, but no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The following context items are only available if this device has a phone service
            if (ringtoneMenuEnabled && hasPhoneService()) {
                // Ringtone needs a phone service, matching the check in startSetRingtone.
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    //------------------------------------------------------------------------//
    // Protected methods
    //------------------------------------------------------------------------//

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46356_activity_title);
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


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material key.
        return themeChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and both
     * pending values are set, the storage-permission step continues; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        switch (request) {

            case 50:
                if (canWriteSettings()) {

                    // If permission has now been granted, proceed with pending operation, if any
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    // Permission was denied, so clear pending request
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(request, response, data);
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
        return;
    }


    /**
     * Control bar clicks. Play hands this playlist to the service and starts its current index.
     * Previous and next go through the service only when it plays this playlist; otherwise they
     * only move this playlist's current index and refresh the rows. Shuffle toggles, and repeat
     * cycles through the saved modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Index 0 is used only when there is no playlist.
                        intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Toggle the repeat status and show a toast
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF, each with its toast.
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
                    break;
            }
        }
    }


    /**
     * Context menu actions keyed by group id, with the track index as item id. Groups 1 to 3 need
     * write-settings permission first, then storage through setSoundWithPermission. Group 4 shares
     * text, 6 opens track info, and 11 to 19 download, play, pause, stop, reset or delete a track.
     * Unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {

                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemIndex);
                        }
                        else {
                            // Permission must be requested
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemIndex);
                        }
                        else {
                            // Permission must be requested
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemIndex);
                        }
                        else {
                            // Permission must be requested
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String titleText = getListeningText(item);
                                // The fallback names the app when the listening text is empty.
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to, AppColors.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The item must be stored before showDialog(3), because onPrepareDialog for that
                // id reads trackInfoItem to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play. A play intent for the service carries the index, player type
                // 0, playlist id, manager preference prefix, an optional title, and a pending
                // intent that loads the saved playlist. It is wrapped in a pending intent handed
                // to the download.
                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // A fresh request code for each pending intent keeps different tracks'
                            // play intents apart. For a given request code, PendingIntent treats
                            // intents that differ only in extras as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio46356_PlaylistManager.getPreferencePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("fr.norvivan.andalous.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio46356_PlaylistManager.createLoadIntent(this,
                                    "Audio46356_playlist.json");
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE prevents whoever fires the pending intent from
                            // changing its contents.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the uri, the autoplay flag and the pending
                                // intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Queues directly when bound; otherwise starts the cache service with
                            // autoplay false.
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the item the service is currently playing from this
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case 18:
                    // Reset the playback position of the track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the current track, seek to 0 and zero its stored progress. Any other
                        // track only has its stored progress zeroed, which needs the cache
                        // service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else return super.onContextItemSelected(menuItem);

        // Groups that reach break still count as handled.
        return true;
    }


    /**
     * Builds the screen. It inflates the controls stub, wires the buttons, sets up the list,
     * restores track-info and menu state, and reads the launch extras. It then obtains the
     * playlist either through the playlist manager or directly from resources. Volume keys are
     * routed to music, the content ad is loaded, and theme colors are applied last, once all
     * controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46356_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View inflate = controls.inflate();
            if (inflate == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add listeners for buttons
        ImageButton button;


        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in the layout; it is used without a null check here and later.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppColors.getDefault(this);
        }
        boolean hasFetchedTrackInfo = false;

        // Restores the state written by onSaveInstanceState. A non-null trackInfoItem means a
        // fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasFetchedTrackInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack picks a track to start, -1 when absent. fromNotification suppresses
            // auto play of the first track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation brings saved state, so false; a fresh launch from the launcher gives
        // true; a launch from a notification gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded if it was saved within 24
        // hours (86400000 ms), or else expanded. Max age 0 is used when a track-info fetch or
        // dialog was active. A plain playlist is built at once from the four resource arrays.
        if (!Audio46356_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46356_track_types,
                    R.array.Audio46356_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = hasFetchedTrackInfo || showingTrackInfo ? 0 : 86400000L;
                loadPlaylistIfStale(maxAge);
            }
            else {

                final String MUSIC_FOLDER = "Audio46356/playlist_384734_266178_46356";
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = MUSIC_FOLDER;
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio46356_track_files, R.array.Audio46356_track_titles, 
                                R.array.Audio46356_track_descriptions, 
                                R.array.Audio46356_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {

            // The manager is busy, and its broadcast will deliver the playlist. Only a fresh start
            // recomputes the flags; restored ones stay. The spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio46356_track_types,
                        R.array.Audio46356_track_files);
                playlistExpandable = expandable;
                needsRefresh = expandable;
            }

            if (Audio46356_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may apply others
        // later.
        applyThemeColor(-1);
    }


    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2:
                // Track Info dialog

                LayoutInflater infl = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog takes it as its view. It is
                // kept in trackInfoView for onPrepareDialog.
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                // Progress dialog while track info is fetched

                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and clears its state.
                        // Removing the dialog makes the next request build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is shown as an always-visible action when enabled, and removed otherwise. The refresh
     * item is kept only when needsRefresh is set, and a spinner requested earlier is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Reloads the content ad into the same layout after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }


    /**
     * Cancels any fetch, stops the blinker and drops the service reference. Unbinding and receiver
     * removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }


    /**
     * Options menu actions. Share builds text from the service's now-playing text and remote uri,
     * or from this playlist's current item, falling back to the app name. Refresh saves the list
     * position and expands again. The mode items call setShuffleMode or setRepeatMode without a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String message = "";
                // If there is audio content playing indicate that it is being listened to
                if (audioService != null && audioService.hasTrack()) {
                    // The no_track placeholder is never shared as a title.
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else {

                    // With no track in the service, this playlist's current item is used if one is
                    // set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getListeningText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {

                // Turn on shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {

                // Turn off shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat choices are applied only when a playlist exists.
            case R.id.repeat_mode_off: {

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

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

        }

        // Unhandled items go to the base class, and its answer is returned.
        if (handled) return true;

        if (!super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * The list position is saved on every pause, so a recreated screen returns to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current position when stopping
        savePlaylistPosition();
        
        retainingInstance = false;
    }


    /**
     * Fills a dialog each time it is shown. For id 2, each section with its heading and line is
     * shown only when its text is non-empty. For id 3 it starts the fetch for trackInfoItem; with
     * no item it removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Track info dialog
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View ruler = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    ruler = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    ruler = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    ruler = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Restore scroll position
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

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }

                    }
                }
                break;

            case 3:
                // "Getting track info" progress dialog
                final AudioItem item = trackInfoItem;

                // Live streams use stream metadata unless their uri is the last one that failed.
                // Files read their tags from an asset or from the url.
                if (item != null) {

                    // If the track is a live stream, get its stream metadata
                    if (item.type.isLiveStream()) {

                        if (!isNewLastBadHtml(item.uri)) {

                            // Don't process a bad item again - show basic info
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                        else {

                            trackInfoItem = item;
                            MetadataDownloader.DownloadListener listener = new MetadataDownloader.DownloadListener() {


                                @Override
                                public final void onMetadata(final StreamMetadata info) {

                                    showTrackInfoDialog(item, info);
                                }


                                // A stream without a usable 7.html (-1, -3) is not fetched again.
                                @Override
                                public final void onError(final String url, final int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfoDialog(item, StreamMetadata.empty());
                                }
                            };

                            // The task is kept in trackInfoTask so that cancelling the progress
                            // dialog, or onDestroy, can cancel it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }

                    }
                    else {

                        // Get metadata from the audio file
                        trackInfoItem = item;

                        // Unreadable tags arrive as null info: artist, album and year stay empty.
                        InfoCallback listener = new InfoCallback() {

                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // Same ending as showTrackInfoDialog, but run directly in the
                                // callback, using the helper steps to clear the fetch and reset
                                // the scroll.
                                removeDialog(3);
                                dismissTrackInfo();
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                setDescriptionTextIndex();
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets sit under the playlist folder when one is set. Example: folder
                        // music and uri a.mp3 open music/a.mp3; an empty folder opens a.mp3.
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {

                                String assetName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the fetch, then shows the
                                // dialog with only title and description, posted to the main
                                // thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Unable to get info from asset
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {

                            // Not an asset - get metadata from the URL
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {

                    // With no item, the progress dialog is removed on a later main-thread turn.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

        }
    }


    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem option = menu.findItem(R.id.shuffle_mode);

        if (option != null) {
            SubMenu sub = option.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                option = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        option = menu.findItem(R.id.repeat_mode);

        if (option != null) {
            SubMenu sub = option.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int optionId = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case OFF:
                        break;

                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }
                option = sub.findItem(optionId);

                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission; when granted, each starts the matching
     * sound type for the stored index. The pending values are cleared afterwards in every case,
     * including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * For expandable playlists only, the ad manager resumes. EXPANDED status expands again, SAVED
     * reloads the saved playlist if it is under 24 hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();
            PlaylistStatus status = Audio46356_PlaylistManager.getStatus(Audio46356.this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                // Reload the saved playlist if it is recent enough
                loadPlaylistIfStale(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {

        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while the base class retains its instance, and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves everything onCreate reads back. The dialog scroll offset is read from the live scroll
     * view only while the dialog is shown; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Rereads the player type, binds to the playback service with the START action unless already
     * bound or a bind is pending, registers the three receivers and draws the controls. The
     * connection callback later performs the playlist handover.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("fr.norvivan.andalous.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Drawn now from any service reference kept from before, then again when the connection
        // arrives.
        refreshPlayerControls();
    }


    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the receivers, forgets the cached
     * views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If this activity is driving the playlist, save it
        if (playlistExpandable) {
            if (!Audio46356_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a bind is pending releases a request whose connection has not
        // arrived yet.
        if (audioBound || bindPending) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }

        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }


    /**
     * A background of -1 keeps the current controls background. The foreground color goes to
     * applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        // Supplies the recycler and the other views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

}
