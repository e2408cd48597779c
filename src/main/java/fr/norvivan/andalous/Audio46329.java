/*
 * Shows one audio playlist in a RecyclerView with transport buttons, a seek bar and shuffle and
 * repeat indicators, and drives a bound AudioService by sending it start intents and listening to
 * its local broadcasts. The playlist is either built on the spot from resource arrays or loaded
 * and expanded by a background playlist-manager service that hands the result back through a
 * static current playlist and a broadcast; PlaylistManagerReceiver then installs it and syncs it
 * to the playback service. onStart binds the service and registers three receivers, and onStop
 * undoes both. A pending auto-play request is consumed by whichever of onServiceConnected or
 * refreshPlaylistView first has both a playlist and a service. Shuffle and repeat modes live in
 * shared preferences and are reapplied to every playlist that arrives; context menu actions set
 * sounds after permission checks, share tracks, fetch metadata for a dialog or control caching.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport buttons and is passed three times to
 * the PlaylistAdapter constructor in refreshPlaylistView, so row clicks and row context menus come
 * back to onItemClick and onCreateItemContextMenu below.
 */
public class Audio46329 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Looked up in onCreate with no null check, so the layout must contain R.id.recycler; several
     * methods later call recyclerView.getAdapter() directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible position is stored as "listIndex" by savePlaybackState and
     * scrolled back to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean parseMp3Metadata = true;
    /**
     * Shared by all instances; only isParentReachable uses it here, asking whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet chosen; onCreate replaces it with AppColors.getDefault, and the share paths
     * use it to look up the app name for the fallback share text.
     */
    int accentThemeStyle = -1;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted onto the music controls
     * layout.
     */
    private int toolbarBackgroundColor;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once onServiceConnected or refreshPlaylistView consumes it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to start on a fresh launch that did not come from the notification; it only
     * matters when autoPlayTrackIndex is -1 and is cleared once consumed.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; true whenever
     * the playlist is expandable, and saved across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * Null while the menu isn't created or the refresh item was removed; the refresh animation
     * helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is found; saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays contain automatically expanding items; such playlists go through
     * the manager service for loading, saving and refreshing.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The last URL whose metadata could not be fetched; kept across configuration changes.
     */
    volatile String lastBadUrl;

    /**
     * Obtained in onCreate, before onStart registers the three receivers through it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set while a non-configuration instance is being retained.
     */
    private boolean retainingConfiguration;

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * The pause button shows only when the service is playing and its playlist is the one on
     * screen; otherwise play shows, so exactly one of the two is visible whenever both views
     * exist. Buttons are looked up lazily because this can run before or after the controls stub
     * is inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * From API 23 (M) writing system settings needs the special grant that
     * Settings.System.canWrite reports; on older releases there is no runtime check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its "which" argument;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of setting a sound on API 23+: the request code (1 ringtone, 2 notification, 3
     * alarm) and the list index are parked in the pending fields until the settings screen
     * returns. Declining or cancelling the dialog resets both to -1, so onActivityResult finds
     * nothing to resume.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the write-settings screen for this app alone; 50
                        // is the request code onActivityResult looks for to resume the pending
                        // action.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancel_listener);
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE (0 from checkSelfPermission is
     * PERMISSION_GRANTED). Without it, either a rationale dialog precedes the system request or
     * the request goes out at once, and the outcome returns to onRequestPermissionsResult under
     * the same code. With it, the code is mapped to a RingtoneManager type and the pending fields
     * are cleared.
     */
    private void handleSoundPermission(int requestId, int itemId) {
        pendingRequestCode = requestId;
        pendingRingtoneType = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestId here, as it was set
                                        // at the top of this method; the pending index stays
                                        // parked for onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio46329.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the sound-type selector, so onRequestPermissionsResult
            // can tell ringtone, notification and alarm apart without extra state.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
            return;
        }

        // Example: group 2 chosen on list row 5 with the permission already held gives
        // setAsRingtoneOrSound(5, TYPE_NOTIFICATION); unknown codes do nothing but still clear the
        // pending fields.
        switch (requestId) {
            case 1:
                setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * -1 in both means no sound request is waiting; pendingRingtoneType holds the list index of
     * the chosen track, taken from the context menu item id.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * For codes 1 to 3 a non-empty result whose first entry is 0 (granted) sets the parked track
     * as the matching sound type; a denied or cancelled request just falls through. The pending
     * fields are cleared afterwards in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as this activity's content.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub must be inflated before buttons are wired, the recycler
     * must exist before any playlist is shown, and saved state is restored before the playlist
     * source is chosen because the restored flags steer that choice.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46329_activity_title);

        // NO_ID as the inflated id leaves the inflated root with the id from its own layout; a
        // null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Optimize for performance when the changes in content do not change the layout size of RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);



        // Keeps a value already assigned elsewhere; only the -1 default triggers the lookup.
        if (accentThemeStyle == -1) {
            accentThemeStyle = AppColors.getDefault(this);
        }

        // Possibly restore the UI to the state prior to a configuration change such as
        // an orientation change.
        boolean justFetchedMetadata = false;
        // A non-null bundle means the activity is being recreated, e.g. after rotation; the keys
        // match those written in onSaveInstanceState.
        if (state != null) {

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            // Restoring the last failing stream URL lets the track info path keep skipping that
            // URL after recreation.
            lastBadUrl = state.getString("LastBad7Html");

            // A non-null item means a metadata fetch was running when state was saved; the
            // restored managed progress dialog triggers onPrepareDialog, which starts the fetch
            // again.
            gettingTrackInfo = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                justFetchedMetadata = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Puts the last title text back on screen before the service connects.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras decide auto-play: an explicit track index, and whether the launch came
        // from the playback notification.
        Intent originatingIntent = getIntent();
        boolean fromNotification = false;
        if (originatingIntent != null) {
            autoPlayTrackIndex = originatingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = originatingIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that was not launched from the playback notification.
        autoPlayPending = (state == null) && !fromNotification;

        // When the manager service is idle this activity picks the source itself; when it is busy,
        // its broadcast will deliver the playlist and only the flags and spinner are set here.
        if (!Audio46329_PlaylistManager.isLoadingOrExpanding(this)) {

            // Playlist manager service isn't currently loading or expanding the playlist...

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46329_track_types, R.array.Audio46329_track_files);
            // Expandable playlists are loaded asynchronously, and the result arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
            if (playlistExpandable) {

                needRefreshAction = true;

                // Playlist has automatically expanding items in it, so load it...
                final long maxCacheAge = (!justFetchedMetadata && !this.showingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                // maxCacheAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, on a normal start,
                // and 0 when recreating around a metadata fetch or an open track info dialog.
                loadPlaylist(maxCacheAge);

            } else {

                // Playlist has no automatically expanding items, so expand it here!
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist, so both paths build their playlist under one
                // identity.
                expander.key = "Audio46329/playlist_384734_266178_46329";
                // addTracks returns the expander that carries the tracks, and the modes are set on
                // that object rather than on the first one, with shuffle and repeat taken from
                // preferences.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio46329_track_files,
                        R.array.Audio46329_track_titles,
                        R.array.Audio46329_track_descriptions,
                        R.array.Audio46329_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // Built synchronously, so refreshPlaylistView can show it at once and, if the
                // service is already bound, consume auto-play.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }

        } else {

            // The playlist manager service is busy loading or expanding our playlist.
            if (state == null) {
                // Only on a fresh start; after recreation the restored values for both flags are
                // kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46329_track_types, R.array.Audio46329_track_files);
                needRefreshAction = playlistExpandable;
            }

            // At this point the menu usually doesn't exist yet, so startRefreshAnimation just sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio46329_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume change requests should affect only the volume of the app's audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is filled again from onDelayedAdLoad.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme, since no palette
        // swatch exists yet.
        applyThemeColors(-1);
    }

    /**
     * Cancelling with interrupt stops a running metadata fetch from calling back into a dead
     * activity; state was already saved before this point, so clearing gettingTrackInfo doesn't
     * lose a restart. The service reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true /* mayInterruptIfRunning */);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE"; separate from
     * getPreferences, which holds list position and playback data for this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("fr.norvivan.andalous.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives "audio_event", the lowercased type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46329_activity_title);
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
        // Checks with the shared helper whether the parent screen of the "material" style can be
        // reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start so a player-type change in preferences takes effect after returning
        // to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind that hasn't connected yet, so a second onStart or
        // playTrackAt can't bind twice; onServiceConnected then sets serviceBound.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent serviceIntent =
                    new Intent("fr.norvivan.andalous.audio.action.START",
                            null, this, AudioService.class);

            serviceIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE starts the service if it isn't running, and the START action is
            // delivered with the bind intent.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so every start registers fresh instances.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            // These action names must match the constants in PlaylistManagerReceiver.onReceive,
            // which declares them again.
            final String PLAYLIST_LOADED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.ERROR";

            IntentFilter intentFilter =
                    new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction(ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // When onStart() is called, audioService will be null, so need to make sure we get updated.
        updateMediaControls();
    }

    /**
     * An expandable playlist is saved on stop unless the manager is already saving or expanding
     * it. Unbinding covers a bind still in progress, and the view references are dropped so the
     * next updateMediaControls looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio46329_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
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

        // A null trackTitleView also makes updateMediaControls rewrite the title from the service
        // after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists react; the status the manager persisted decides whether to expand
     * again or reload the saved copy with the one-day limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio46329_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Builds managed dialogs for ids 2 (track info) and 3 (fetching); their content is filled in
     * onPrepareDialog, which runs every time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case ACTION_SHOW_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case ACTION_GETTING_TRACK_INFO_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the managed dialog, so its cached
                // instance is dropped and the next request builds and prepares it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(ACTION_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progress;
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
     * For id 2 it copies the trackInfo fields into the dialog, hiding empty sections. For id 3
     * preparing the dialog is what starts the metadata fetch, which is how a fetch restored after
     * recreation resumes; the result closes this dialog and opens id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ACTION_SHOW_TRACK_INFO_ID) {

            // A recreated managed dialog can be prepared while showingTrackInfo is false, and then
            // its views are left as they are.
            if (showingTrackInfo && trackInfoView != null) {

                // Show the title, putting up some filler if necessary.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the "no title" string, so the dialog never has a
                    // blank heading.
                    String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(s);
                }

                // Show the artist in cases where it is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together; the same rule
                // applies to album, year, stream data and description below.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                // Show the album in cases where it is non-empty.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                // Show the year in cases where it is non-empty.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                // Show the shoutcast metadata in cases where it is non-empty.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                // Show the description in cases where it is non-empty.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the scroll view has a
                        // height and can reach trackInfoScrollY; that value is 0 for a new fetch
                        // and the saved offset after recreation.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == ACTION_GETTING_TRACK_INFO_ID) {

            // With no item the dialog has nothing to fetch and is removed via the handler below.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams ask the stream for its metadata unless its URL is the one that last
                // failed; a repeat of that URL opens the dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new MetadataDownloader.DownloadListener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only -1 and -3 mark the url as bad, so later requests skip it.
                                if (code == -1 || code == -3) {
                                    lastBadUrl = url;
                                }
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        // Kept so cancelling the progress dialog or onDestroy can cancel the
                        // running task.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Files and remote tracks share one callback; it clears the fetch state and posts
                // the dialog swap to the handler created on the activity's thread.
                gettingTrackInfo = item;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(ACTION_GETTING_TRACK_INFO_ID);

                                    trackInfoTitle = item.title;
                                    // A null result leaves artist, album and year empty, so
                                    // onPrepareDialog hides those sections.
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    // Stream data applies only to live streams, so it is blanked
                                    // for files.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ACTION_SHOW_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are opened from the APK; example: folder "music" and uri "a.mp3"
                // give "music/a.mp3", while a null or empty folder uses "a.mp3" unchanged.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        String path = assetFolder != null && !"".equals(assetFolder) ?
                                assetFolder + "/" + assetPath : assetPath;
                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor; the catch then drops the fetch state and removes the
                        // progress dialog without showing info.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ACTION_GETTING_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is treated as a URL whose metadata is read by UrlInfoTask.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        removeDialog(ACTION_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Receives the broadcasts of the background service that loads, expands and saves the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles each manager broadcast by action name; both playlist arrivals swap in the
         * manager's current playlist with the preference modes applied and sync it to the playback
         * service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String PLAYLIST_LOADED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR = "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.ERROR";

            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {

                // The service keeps our playlist if it has none or already uses it.
                boolean serviceUsesPlaylist = true;
                // False when there is no service, or when the service holds a different playlist;
                // true when its playlist is null or the same as the one on screen. Precedence
                // reads as noService || (hasPlaylist && notSame).
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }

                // Read before the swap because the arriving playlist may carry stale modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager keeps the loaded playlist in a static current slot; null means
                // nothing usable arrived, and the screen keeps its playlist.
                Playlist refreshedPlaylist = Audio46329_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {

                    playlist = refreshedPlaylist;

                    // Use preferences for shuffle and repeat modes otherwise they may have changed.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's playing index into the new playlist, so
                    // the redraw that follows marks the right row.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Sends the playlist, now with the preference modes, back to the manager to be
                    // written to the file.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateMediaControls();

                    // A paused track loaded back in resumes the blinking time display.
                    if (audioService != null && isPlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or unusable saved copy falls back to a full expansion from the
                // resource arrays.
                expandPlaylist();
                return;
            }

            // Like the load case, but no save here because the expand intent already asked for
            // saving after expanding; it also stops the refresh spinner.
            if (PLAYLIST_EXPANDED.equals(action)) {

                boolean serviceUsesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist refreshedPlaylist = Audio46329_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {

                    playlist = refreshedPlaylist;

                    // Use preferences for shuffle and repeat modes otherwise they may have changed.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only expansion errors change the screen, by stopping the spinner; load and save
            // errors are ignored. valueOf throws IllegalArgumentException for a status name
            // outside PlaylistStatus.
            if (!PLAYLIST_SAVED.equals(action) && ERROR.equals(action)) {
                final String statusName = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies playback state, position, title and error broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the one on screen are ignored, so another
            // screen's playback doesn't move these controls.
            if (!isPlaylistCurrent()) {
                return;
            }

            if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws when it is
                // missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and resets position to 0:00 before
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked on stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // updateMediaControls rereads duration and position and reposts
                        // progressUpdater for the new playing track.
                        updateMediaControls();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused playback blinks the current time via titleBlinker.
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn so each one shows the new playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action)) {
                // No seek bar (after onStop, before the next updateMediaControls) means the
                // position is dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; a non-empty text while the service is stopped becomes
                // blank unless the title already reads "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);

            } else if (!"fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; no dialog is shown.
                String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.norvivan.andalous.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * 50 is the code used by requestWriteSettingsPermission. With the grant now present and a
     * request parked, the storage-permission step runs next; without it, the parked request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleSoundPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves list position and playback data each time the screen loses focus, so
     * refreshPlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfiguration = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    /**
     * Every key here is read back in onCreate. The dialog's scroll offset is captured only while
     * the info dialog is open and its scroll view exists; otherwise the key is omitted and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Brings the cache service's records of the playlist's tracks in line with the cached files
     * and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground and onPostExecute dereference it without
         * a check.
         */
        Audio46329 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles the cache records of every playlist item with the files on disk and the
         * playback state, and returns TRUE when any record changed so onPostExecute redraws the
         * list. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean cacheSyncPerformed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean isOnWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();

                String uri;
                CacheItem cacheItem;
                CacheItem.CacheState itemState;

                if (activity.audioService != null) {

                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    boolean trackIsCurrent;
                    // When another playlist is playing, items are compared against an empty item
                    // rather than null.
                    AudioItem currItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    AudioItem item;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        trackIsCurrent = item.isSameAs(currItem);

                        // A downloaded flag survives only while on Wi-Fi with the file present, or
                        // it is cleared; a DOWNLOADED state without the flag is turned into the
                        // flag under the same test, or reset to NONE.
                        if (activity.audioCacheService.isDownloaded(uri)) {

                            cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (!(isOnWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheSyncPerformed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                cacheSyncPerformed = true;
                            }

                            // Resume queued downloads and reset tracks that are no longer playing.
                            itemState = cacheItem.state;
                            // Queued downloads are sent again when downloads are allowed and the
                            // item is cacheable and not a live stream; items still marked PLAYING
                            // or STREAMING that aren't the service's current track become STOPPED.
                            if (isOnline && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistIsCurrent || !trackIsCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheSyncPerformed = true;
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (playlistIsCurrent && trackIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                cacheSyncPerformed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheSyncPerformed = true;
                            }
                        }
                    }

                } else {

                    // Without a playback service only the downloaded records are reconciled, with
                    // the same file and Wi-Fi rules as above.
                    int numItems = activity.playlist.size();
                    AudioItem item;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {

                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (isOnWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isOnWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheSyncPerformed = true;
                        }
                    }
                }
            }
            return new Boolean(cacheSyncPerformed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; nothing is redrawn when cancelled or when no record changed.
            Boolean cacheSyncPerformed = (Boolean) result;

            if (!isCancelled() && cacheSyncPerformed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog: 2 is the track info dialog and 3 the fetching
     * progress dialog.
     */
    private static final int ACTION_SHOW_TRACK_INFO_ID = 2;
    private static final int ACTION_GETTING_TRACK_INFO_ID = 3;

    /**
     * Filled by the metadata callback or fillStreamTrackInfo, read by onPrepareDialog, and saved
     * and restored across configuration changes.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending; saved as a parcelable so the fetch restarts
     * after recreation.
     */
    AudioItem gettingTrackInfo;
    boolean showingTrackInfo;
    /**
     * The running metadata task, kept for cancellation; cleared whenever a result or failure
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Invoked by the list adapter when the user selects an item from the list.
     *
     * @param position the index within the list of the selected AudioItem
     */
    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called by the list adapter so we can fill the context menu of a list item.
     *
     * @param menu        the {@link ContextMenu} object containing the menu
     * @param indexInList the index within the scrolling list corresponding to the audio clip selected
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int indexInList) {

        // Each entry's item id is the row index, which onContextItemSelected reads back; the group
        // id picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
        if (playlist == null || !playlist.isValidIndex(indexInList)) {
            return;
        }

        AudioItem item = playlist.getItem(indexInList);
        if (item != null) {
            // There is a valid audio track so include the audio track title as the
            // context menu's heading.
            menu.setHeaderTitle(item.title);
            menu.add(6, indexInList, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, indexInList, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, indexInList, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, indexInList, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, indexInList, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an item within a list item's context menu is selected.
     *
     * @param menuItem the MenuItem that has been selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the list row from onCreateItemContextMenu; -1 means the item didn't
        // come from that menu and goes to the superclass.
        int indexInList = menuItem.getItemId();
        if (indexInList == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;

        switch (menuItem.getGroupId()) {

            // Sound actions need write-settings permission first and storage permission second; a
            // missing grant starts the chain at the settings screen.
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(1, indexInList);
                    } else {
                        requestWriteSettingsPermission(1, indexInList);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, indexInList);
                    } else {
                        requestWriteSettingsPermission(2, indexInList);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, indexInList);
                    } else {
                        requestWriteSettingsPermission(3, indexInList);
                    }
                }
                break;

            case 4:
                // Share
                if (shareMenuEnabled) {
                    // Share text is the formatted title, falling back to the app-name message;
                    // errors show a toast and start nothing.
                    String msg = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(indexInList);
                        if (item != null) {
                            msg = formatTrackTitle(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppColors.getAppName(this, accentThemeStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // showDialog(3) triggers onPrepareDialog, which starts the metadata fetch for
            // gettingTrackInfo.
            case 6:
                // Show track info.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(indexInList);
                    if (item != null) {
                        item.type.isLiveStream();
                        gettingTrackInfo = item;
                        showDialog(ACTION_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            case 11:
                // Download and play.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(indexInList);
                    // Only cacheable, non-stream items can be downloaded; the play intent is
                    // wrapped so the cache service starts playback of this row once the file is
                    // ready.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents compare equal when component, action and request code
                        // match, extras aside. Without FLAG_UPDATE_CURRENT an existing equal one is handed back
                        // unchanged. A fixed code would let a later download-and-play reuse an
                        // earlier intent's TRACK_INDEX and TITLE.
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String audioTitle = item.title;

                        Intent playIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", indexInList);
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio46329_PlaylistManager.getPreferencePrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("fr.norvivan.andalous.extra.TITLE", audioTitle);
                        }

                        // A second PendingIntent with its own id lets the playback side reload
                        // this playlist from the saved JSON file; FLAG_IMMUTABLE stops a holder
                        // from filling in its extras.
                        Intent loadPlaylistIntent = Audio46329_PlaylistManager.createLoadIntent(this, "Audio46329_playlist.json");
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent is returned the user sees a toast and nothing is
                        // downloaded, yet the selection is still reported as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise it is started with a
                        // DOWNLOAD intent carrying the same auto-play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
                        } else {
                            intent =
                                    new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);
                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", playPendingIntent);

                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download without playing.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(indexInList);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Queues the download without playing; the unbound path sends AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            intent =
                                    new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);
                            intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {

                    final AudioItem item = playlist.getItem(indexInList);
                    if (item != null) {

                        audioCacheService.cancelDownload(item.uri);

                    }
                }
                break;

            // Group 14 has no body and falls through to the play action of group 15.
            case 14:


            case 15:
                // Play
                playTrackAt(indexInList);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track in the on-screen
            // playlist; auto-play is turned off first so the service doesn't advance on its own.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(indexInList)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(indexInList)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // The current track is sought to 0 and its saved progress reset; any other row only
            // gets its saved progress reset, which needs the cache service. The list redraws
            // whenever something changed.
            case 18:
                // Restart
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    boolean willRedraw = false;
                    if (playlistIsCurrent && playlist.isCurrentIndex(indexInList)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(indexInList), 0);
                        }
                        willRedraw = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(indexInList), 0);
                            willRedraw = true;
                        }
                    }
                    if (willRedraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the row, directly or through a DELETE intent to the
            // cache service.
            case 19:
                // Delete
                if (playlist != null) {

                    final AudioItem item = playlist.getItem(indexInList);
                    if (item != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            intent =
                                    new Intent("fr.norvivan.andalous.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every handled group returns true.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Dispatches the music control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The on-screen playlist is handed to the service before the play intent, so
                // playback starts from this playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service playing this playlist the previous action goes to the service;
            // otherwise only the on-screen cursor moves back and the rows redraw, with no
            // playback.
            if (isPlaylistCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Same as previous: without the service on this playlist, next(MANUAL) moves the local
            // cursor only.
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Two-state toggle driven by the saved preference rather than the playlist field.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Invoked when the user selects an item from the Action Bar.
     *
     * @param item the MenuItem instance representing the option that has been selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action bar handler: handled choices return true, the rest go to the superclass.
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Position is saved before expansion so the refreshed list can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat choices apply only with a playlist; without one they fall to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {

                String shareTxt = "";
                // Example: a service playing "Song A" from a remote item gives the listening_to
                // text for "Song A", then a space and the item's URI; with no service track, the
                // on-screen current item is formatted instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareTxt = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareTxt.length() > 0) {
                            shareTxt += " ";
                        }
                        shareTxt += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTxt = formatTrackTitle(playlist.getCurrentItem());
                }

                // Empty text falls back to the listening_to message with the app name.
                if (shareTxt.length() == 0) {
                    shareTxt = getString(R.string.listening_to, AppColors.getAppName(this, accentThemeStyle));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle choices apply the mode but report false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // True when handled here, otherwise whatever the superclass returns.
        return (handled) ? (true) :
                (super.onOptionsItemSelected(item) ?
                        true : false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the saved
     * preferences even after button toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu smenu = item.getSubMenu();
            if (smenu != null) {
                MenuItem menuSelection;

                menuSelection = smenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuSelection != null) {
                    menuSelection.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu smenu = item.getSubMenu();
            if (smenu != null) {
                MenuItem menuSelection;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId;

                // Any mode outside the three known ones checks "off".
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                menuSelection = smenu.findItem(menuId);
                if (menuSelection != null) {
                    menuSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the bar with its icon when sharing is enabled; refresh stays
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (canShare) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Now that the item exists, a spinner requested earlier through startProgressWhenReady
            // is started.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Without the menu item the request is only recorded, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu creation doesn't restart a finished spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainLayout);
    }

    /**
     * -1 means no swatch was found; then only the accent is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Starting colors for the indicators; applyThemeColors overwrites both from onCreate.
     */
    private int activeIndicatorColor = -536870913;
    private int inactiveIndicatorColor = -536870913;

    /**
     * Active color is the given accent, or with -1 the toolbar theme's text color; inactive is the
     * toolbar theme's secondary text color computed from the active one. Buttons, times and title
     * take the active color; the shuffle and repeat indicators start inactive until
     * updateModeIndicators switches them.
     */
    private void applyThemeColors(int accentColor) {
        int t;
        if (accentColor == -1) {
            t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (t != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, t));
                activeIndicatorColor = accentColor;
            }
        } else {
            activeIndicatorColor = accentColor;
        }

        // If the toolbar theme can't be resolved (0), inactive stays equal to active.
        inactiveIndicatorColor = activeIndicatorColor;

        t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (t != 0) {
            inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, t), activeIndicatorColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIndicatorColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIndicatorColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIndicatorColor);
        }

    }

    /**
     * Looked up lazily by the setters; seekBar and trackTitleView are cleared in onStop so views
     * recreated afterwards are found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding covers the gap between bindService
     * and that callback, and both are cleared on unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * The playlist on screen; onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, so both share index and state.
     */
    private Playlist playlist;

    /**
     * Null until the connection callback and after onDestroy; most actions check it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Last text given to setTrackTitle, kept even if the view is missing; compared with the "no
     * track" string and saved across configuration changes.
     */
    private String statusText;

    /**
     * Visibility for the next blink tick, flipped after each one.
     */
    private boolean titleBlinkOn = false;

    // Blinks the current playback time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE rather than GONE keeps the time's layout space, so neighbouring controls
            // don't shift while it blinks.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread even
     * when a metadata callback comes from a worker.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time once and reposts itself 1000 ms later while the service is
     * playing; playback pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position, and the time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * This is the playback service state linkage to our activity.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder, redraws the controls, then reconciles playlists: a
        // service holding a non-empty playlist that is the same as ours has its instance adopted;
        // a service with none or an empty one receives ours.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updateMediaControls();

            if (audioService != null && isPlaylistCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and state on
                        // screen and in the adapter.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto-play request is consumed here or in refreshPlaylistView, whichever
                // first has both playlist and service. Both clear the flags, so it runs once, and
                // both start it only when the service is idle or paused on another playlist.
                boolean serviceIdle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is playing, nothing starts but both flags are still
                // cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // The service reference is kept; only the bound flag changes.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The stored name must be a RepeatMode constant, since valueOf throws for anything else; the
     * default is OFF. The playlist and service fallbacks are used only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same rules as getSavedRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Play the track at the selected index into the list.
     *
     * @param index the index within the list of the selected AudioItem
     */
    private void playTrackAt(final int index) {

        // The cursor moves even when the item or service is missing, so the row highlight follows
        // the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is read through the adapter, so nothing plays before refreshPlaylistView
            // has set one.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // The playlist is handed over and auto-play turned off before the play intent, so the
            // service plays this index of this playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Forces updateMediaControls to rewrite the title for the new track.
            trackTitleView = null;

            // If not yet bound, the play intent is reused for binding and the controls update in
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateMediaControls();
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, then consumes auto-play when the service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46329));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts playback: it starts only when the service is stopped,
                // or paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Nothing pending means the method is done; autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Update the controls from the audio service, as the views may have been recreated.
     */
    private void updateMediaControls() {
        // Rebinds the controls to the current views and service. When the service is playing this
        // playlist the seek bar is enabled with the track's duration as maximum; otherwise
        // everything resets to the "no track" state and the rows redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlaylistCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view hasn't been looked up yet or shows
                // nothing or "no track", so a status or error text already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaces any earlier listener; only user drags seek, and only while the playlist is
            // current, though the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistCurrent()) {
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
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Save the list position and the playback state of the current track.
     */
    private void savePlaybackState() {
        // Stores the first completely visible row, with -1 (none fully visible) stored as 0;
        // commit writes synchronously before onPause returns.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Needs the time view, because the blinker may have left it invisible and it has to be shown
     * again.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check to see if the playlist whose adapter is drawn on-screen is the same as the one the audioService
     * is using.
     *
     * @return true if the playlist that is displayed on-screen is the same one that is used by the audioService
     */
    private boolean isPlaylistCurrent() {
        // Same-playlist comparison via isSameAs; false without a service or playlist.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Hands a refreshed playlist to the service while keeping its place. If the service's playlist
     * differs from the field playlist, which both callers have already set to newPlaylist, and
     * isn't the same playlist either, the service keeps what it plays. Otherwise the service's
     * current track is located in the new list, its playback state copied over, and the list
     * handed to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is playing in the refreshed playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted if its item matches what the service
                    // reports playing; otherwise the item is searched in newPlaylist by identity,
                    // then by URI. Example: found at 5 makes 5 current; not found gives -1, which
                    // fails isValidIndex and leaves the index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False without the cache service or with a null or empty name; otherwise checks the file at
     * the cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * SHUFFLE only recolors the current drawable as active; SEQUENTIAL and any other mode restore
     * the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the on-screen playlist and to the service's playlist. The service's copy
     * is shuffled only when SHUFFLE is chosen and it lacks the on-screen playlist's order, so a
     * copy with that order isn't shuffled a second time. The choice is saved under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist p = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        // Update shuffle mode indicator if it is present.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast instance is reused so repeated mode changes update the same message rather than
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Shows a message briefly on the screen without blocking user from performing other actions.
     *
     * @param msg message to be shown
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through its setter, the on-screen playlist directly; the choice is
     * saved under "REPEAT_MODE", which getSavedRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update repeat mode indicator if it is present.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so saved state and the title checks
     * elsewhere still see the latest text.
     */
    private void setTrackTitle(final String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {

            currentTimeView.setText(time);
        }
    }


    private void setTotalTime(final String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {

            totalTimeView.setText(time);
        }
    }

    /**
     * Gates the context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean canShare = true;

    /**
     * Publishes a bare expander-built playlist as the manager's current one, then asks the manager
     * to expand the resource arrays and save the result to the JSON file; PLAYLIST_EXPANDED or
     * ERROR arrives in PlaylistManagerReceiver, and the spinner runs until then.
     */
    private void expandPlaylist() {

        Intent loadIntent =
                new Intent("fr.norvivan.andalous.Audio46329.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio46329_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46329/playlist_384734_266178_46329";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio46329_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46329_track_files);
        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46329_track_titles);
        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46329_track_descriptions);
        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46329_track_types);
        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46329_playlist.json");
        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's static slot and the intent carries only the file
     * name, which is the one loadPlaylist reads.
     */
    private void savePlaylist() {

        Intent intent =
                new Intent("fr.norvivan.andalous.Audio46329.PlaylistManager.action.SAVE",
                        null, this, Audio46329_PlaylistManager.class);

        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46329_playlist.json");
        Audio46329_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The age limit goes to the manager; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {

        Intent loadIntent =
                new Intent("fr.norvivan.andalous.Audio46329.PlaylistManager.action.LOAD",
                        null, this, Audio46329_PlaylistManager.class);

        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46329_playlist.json");
        loadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(loadIntent);
    }

    /**
     * PHONE_TYPE_NONE means no phone radio and gives false; a missing TelephonyManager is counted
     * as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Checks run in order: mounted external storage, a valid row index, not a live stream, and a
     * phone radio for ringtones. SetRingtoneService then receives the item, the playlist folder
     * and the RingtoneManager type; each failed check shows a toast instead.
     */
    private void setAsRingtoneOrSound(int itemId, int soundType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item != null) {

                // Live streams cannot be set as a sound.
                if (!item.type.isLiveStream()) {
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item adds a space and its URI; with no title only the URI is used. The result is always
     * wrapped in the listening_to string, which gets an empty argument for a null item.
     */
    private String formatTrackTitle(AudioItem item) {
        String msg = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                msg = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {

                    msg += " (";

                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }

                    msg += ")";
                }

                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        // Appending a char adds a single space before the URI.
                        msg += ' ';
                    }
                    msg += item.uri;
                }
            } else {

                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int soundType) {
        int labelId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }
        return getString(labelId);
    }

    private boolean hasCacheService;

    /**
     * On connect it stores the cache service and calls switchFile and preloadFile with the two
     * cache data file names.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            hasCacheService = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio46329_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            hasCacheService = false;
            // A pending cache controller is dropped with the connection.
            pendingCacheTask = null;

        }
    };

    private AudioCacheController pendingCacheTask;

    /**
     * Non-empty metadata is detected by comparing against StreamMetadata.empty() by reference. The
     * song title, when present, is added below the item title after a blank line, and the stream
     * section lists status (online when status is non-zero), current and unique listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are blanked so their sections
     * hide.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {

            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                    item.title;

            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fetch state is cleared at once, since this can be called from the task's callback; the
     * dialog swap and field updates run through the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(ACTION_GETTING_TRACK_INFO_ID);

                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(ACTION_SHOW_TRACK_INFO_ID);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Example: lastBadUrl holding a stream's URL makes that URL return false, so the info dialog
     * skips the fetch; a null URL also returns false.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
}
