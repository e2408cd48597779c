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
 * Acts as click listener for the transport buttons and as the adapter's row-click and row
 * context-menu listener; refreshList passes this same instance for all three roles when it creates
 * the PlaylistAdapter.
 */
public class Audio46333 extends AndromoActivity
                                implements View.OnClickListener,
							  				PlaylistAdapter.ItemClickListener,
							  				PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the value as not yet known; onCreate replaces it once with AppColors.getDefault,
     * and the share actions pass it to AppColors.getAppName when building the fallback share text.
     */
    int fallbackColor = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from a string array resource and are handed to the parent activity
		// class through this override.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean debugEnabled = true;

	/**
	 * One static helper shared by every instance of the activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Created in onCreate; savePlaylistState reads the first fully visible row from it and
	 * refreshList scrolls it back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Toolbar swatch background, stored by onToolbarSwatchReady only when it receives a colour
     * other than -1, and applied to the controls bar there.
     */
    private int toolbarColor;

    /**
     * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index while
     * the confirmation dialogs, the system settings screen and the permission callback run; -1 in
     * either means nothing is pending, and each path that ends the chain resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Set true when the platform asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Root of the DIALOG_ABOUT layout, inflated anew in onCreateDialog; onPrepareDialog fills its
     * views and onSaveInstanceState reads the scroll position from its scroll view.
     */
    private View trackInfoView;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; they carry the
     * track-info dialog contents, the pending fetch, the refresh spinner flags and the title text
     * across activity recreation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String BAD_HTML_KEY = "LastBad7Html";
    private static final String IS_DISPLAYING_KEY = "ShowingTrackInfo";
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_SCROLL_POS_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String STATUS_KEY = "StatusText";

    /**
     * Launch intent extra naming a track index to start once the player is ready; when absent it
     * reads as -1, which disables it.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Launch intent extra; when true, onCreate turns off the default autoplay of the first track.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * PLAYLIST_PATH is the key given to every PlaylistExpander built here, and PLAYLIST_FILE names
     * the file the playlist manager loads, expands into and saves.
     */
    private static final String PLAYLIST_PATH = "Audio46333/playlist_384734_266178_46333";
    private static final String PLAYLIST_FILE = "Audio46333_playlist.json";

	/**
	 * Null until playerConnection receives the binder, and reset to null in onDestroy; onStop
	 * unbinds but leaves the reference in place.
	 */
	private AudioService audioService;
    /**
     * serviceStarting is raised before bindService so onStart and playTrack do not bind twice
     * while a connection is pending, and serviceBound is raised on connect; onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Receiver fields are null while unregistered: onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so each one is registered at
     * most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by cacheConnection when the cache service connects; while audioCacheService is null,
     * the download, queue and delete context actions fall back to starting AudioCacheService with
     * an intent instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers the local receivers with it and
     * before onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheController cacheListener;

    /**
     * Switches for the ringtone, notification, alarm and share context entries;
     * onCreateItemContextMenu consults them when adding entries and onContextItemSelected consults
     * them again when handling a choice.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Chooses in onCreateOptionsMenu between showing the share action in the toolbar and removing
     * it from the menu.
     */
    private boolean showShareButton = true;

    /**
     * Looked up lazily by id and cached; updatePlayPauseButtons looks them up again while they are
     * still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updateControls looks the seek bar up again on each call, and onStop clears it, which also
     * ends the progressUpdater loop on its next run.
     */
    private SeekBar seekBar;
    /**
     * Created with the no-argument constructor while the activity object is built on the main
     * thread, so posted work runs there; showTrackInfo and onPrepareDialog use it for dialog work.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Phase flag toggled on each blinker tick: when false the tick hides the current-time text,
     * when true it shows it again.
     */
    private boolean titleVisible = false;

    /**
     * Defaults kept until applyToolbarColor, called at the end of onCreate, replaces accentColor
     * from the toolbar theme or swatch and derives iconColor from it.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Contents of the track-info dialog, set by showTrackInfo or by the info callback in
     * onPrepareDialog, read when onPrepareDialog fills the views, and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onSaveInstanceState stores it when non-null and onCreate
     * treats its presence as a fetch that was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared when a result arrives or the asset cannot be opened.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch ended with error code -3 or -1;
     * isNewBadHtml compares against it so that stream is not fetched again. Declared volatile so a
     * write from a fetch callback is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen; set before showDialog, cleared by
     * its OK button or by cancelling, and it gates the filling done in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled, interrupting it when possible, and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Track index from the launch intent, -1 when none; consumed once by whichever of refreshList
	 * or playerConnection runs its autoplay step first, then reset to -1.
	 */
	private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refresh action of the options menu; null before the menu is created and when
     * needRefreshAction removed the item. The refresh spinner is attached to it.
     */
    private MenuItem refreshItem;

    /**
     * Returns the constant text audio_event; the lower-casing runs on a fixed literal.
     */
    private static String getAudioEventName() {
		final String prefix = "Audio".toLowerCase();
		return prefix + "_event";
	}

	/**
	 * The activity's working playlist; replaced by the manager's loaded playlist in
	 * PlaylistManagerReceiver, and by the service's own instance in playerConnection when both
	 * describe the same list.
	 */
	private Playlist playlist;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; it selects the
     * manager LOAD or EXPAND path over building the list in place, and drives saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once autoplay
     * has been considered, so the first track is started at most once.
     */
    private boolean shouldAutoPlay;

    private boolean serviceAvailable() {
        return audioService != null;
    }

    /**
     * Name of the private preferences file holding the shuffle and repeat modes; list position and
     * playback state go to getPreferences instead, a separate per-activity file.
     */
    private static final String AUDIO_ACTIVITY_KEY = "fr.norvivan.andalous.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Keys in the per-activity preferences written by savePlaylistState; only LIST_INDEX is read
     * back, in refreshList.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Keys in the AUDIO_ACTIVITY_KEY file under which the enum names of the saved modes are
     * stored.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the saved shuffle mode, defaulting to the name of SEQUENTIAL when none was stored.
     * Enum.valueOf either returns a constant or throws for an unknown name, so the fallback chain
     * below (local playlist, then service, then SEQUENTIAL) is reached only when the preferences
     * object is null. Example: a fresh install reads SEQUENTIAL's name and returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

	/**
	 * Same scheme as getShuffleMode, with OFF as the stored default and the fallback chain running
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
	}

    /**
     * Records the first completely visible row, or 0 when no row is fully visible (NO_POSITION),
     * plus the playlist's playback state name and current index. Called from onPause and before a
     * manual refresh; commit writes synchronously, so the values are stored when the method
     * returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = (savedIndex != RecyclerView.NO_POSITION)
                            ? savedIndex
                            : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        int current = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, current);
                    }
                    editor.commit();
                }
            }
        }
	}

    /**
     * Attaches a PlaylistAdapter on the first call and hands the new playlist to the existing
     * adapter afterwards, scrolls to the row saved by savePlaylistState, then considers autoplay.
     * Without a bound service the autoplay flags stay untouched, so playerConnection can act on
     * them once it connects.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46333));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent takes precedence over default autoplay and
            // is consumed even when nothing ends up being played.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. Example: a service paused on this same playlist keeps
                // its paused track.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Default autoplay of track 0 is tried only once per fresh launch; later calls
                // return here after the scroll restore.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist isSameAs the
     * activity's; the transport controls route to the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePl = audioService.getPlaylist();
        return playlist.isSameAs(servicePl);
    }

	/**
	 * Settings.System.canWrite exists from Build.VERSION_CODES.M on; earlier versions report true
	 * here without asking.
	 */
	private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Reports whether the device has a telephony radio, and true when no TelephonyManager is
	 * available; the ringtone entry is hidden and refused when this is false.
	 */
	private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item; refreshAnimating
	 * is true when a spinner was requested before that item existed, so onCreateOptionsMenu starts
	 * it once the item appears. Both are saved across recreation.
	 */
	private boolean needRefreshAction;
    private boolean refreshAnimating;

    /**
     * Puts the indeterminate progress layout in place of the refresh action when the item exists;
     * otherwise it only records the request in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh action and clears any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

	/**
	 * Cached text views found lazily by id; onStop and playTrack null titleView so the next
	 * setTrackTitle looks it up again.
	 */
	private TextView totalTimeView;
    private TextView currentTimeView;
	private TextView titleView;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether a stopped player should blank the title, and saved across
     * recreation.
     */
    private String statusText;

    /**
     * Rebuilds the controls from the service. When this playlist is the one playing, the seek bar
     * is enabled and sized to the track duration, the title is refreshed if unset or still
     * no_track, and the times are formatted; otherwise everything returns to the idle look and
     * rows are redrawn. A value of -1 from getCurrentPosition or getDuration shows 0:00.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (serviceAvailable() && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title already set by a broadcast, such as an error message, unless
                    // it is the no_track placeholder or no title view has been cached yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String currentLabel = "0:00";
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentLabel = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentLabel = "0:00";
                    }
                    setCurrentTimeText(currentLabel);
                    int length = audioService.getDuration();
                    String lengthLabel = "0:00";
                    if (length != -1) {
                        lengthLabel = TimeFormatter.format(length);
                    }
                    setTotalTimeText(lengthLabel);
                    if (audioService.isPlaying()) {
                        // Each call that finds the service playing schedules one more
                        // progressUpdater run after 1000 ms; the runnable then reschedules itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; progress set by the code itself arrives with fromUser
                // false and is ignored. The time label follows the drag whenever a service exists,
                // but the seek is sent only when this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && serviceAvailable()) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Relies on recyclerView, set in onCreate, being present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the pause blink and leaves the current time visible, so the label is not stuck in its
     * hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Timer used while paused: each tick flips the current-time label between visible and
	 * invisible, using titleVisible as the phase. Started on the Paused state and stopped by
	 * stopBlinking or onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
		}
	});

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum age when asking the manager to
     * load the saved playlist.
     */
    private static final long ONE_DAY_MS = 86400000L;

    /**
     * Runs after onCreate on every start. Binding uses the START action with player type 0 and
     * BIND_AUTO_CREATE, which creates the service if needed; the result arrives in
     * playerConnection. The three receivers registered here are removed in onStop, so broadcasts
     * are handled only while the activity is started, and the closing updateControls draws from
     * whatever service reference is held until playerConnection redraws.
     */
    @Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent i = new Intent("fr.norvivan.andalous.audio.action.START", null, this, AudioService.class);
            i.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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
        	IntentFilter filter = new IntentFilter("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		localBroadcastManager.registerReceiver(playlistReceiver, filter);
        	}
		}
		updateControls();
	}

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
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
     * Handles player broadcasts only while the service plays this activity's playlist; a broadcast
     * that arrives while another playlist is playing is dropped before its action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
            	return;
            }
            if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
                intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf maps the state name. Paused starts the blink, Playing
                // redraws everything and restarts the progress loop, Preparing shows the new title
                // at 0:00, and Stopped resets to 0:00 and blanks a real title; rows are redrawn
                // after every state change so their icons follow.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
                String title = null;
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        title = "0:00";
                        setCurrentTimeText(title);
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again when a stop arrives
                        // before updateControls has run.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        title = "0:00";
                        setCurrentTimeText(title);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title only when it shows real text; the no_track placeholder
                        // is kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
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
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A non-empty text is replaced by an
                // empty title when the player is already stopped and the title currently shows
                // something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("fr.norvivan.andalous.broadcast.ERROR".equals(action)) {
                // Shows the player's error message in place of the title; a missing message leaves
                // the title unchanged.
                String error = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService entries for every playlist item with the
     * files on disk and with the player. owner must be set before execute, since doInBackground
     * dereferences it on the worker thread; the result is true when any entry changed, which makes
     * onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio46333 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // A cached file counts as available only when isWifi holds. Items in QUEUED
                // state are handed back for download only when isDownloadAllowed holds.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // With a service bound the pass also knows the current item: only the current
                    // item of the playlist the service is playing may stay in PLAYING or
                    // STREAMING.
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                                // Cases for an entry the cache service counts as downloaded:
                                // flagged downloaded but its file missing or the device off Wi-Fi
                                // loses the flag; unflagged but in DOWNLOADED state gets the flag
                                // back when the file is available, else returns to NONE. Each of
                                // those updates marks the pass as changed.
                                if (cacheItem.downloaded) {
                                    boolean cacheAvailable = onWifi
                                                             && owner.audioCacheService != null
                                                             && cacheItem.fileName != null
                                                             && cacheItem.fileName.length() > 0
                                                             && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cacheAvailable) {
                                        // The file was downloaded before but is no longer available
                                        owner.audioCacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheAvailable = onWifi
                                                             && owner.audioCacheService != null
                                                             && cacheItem.fileName != null
                                                             && cacheItem.fileName.length() > 0
                                                             && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cacheAvailable) {
                                        owner.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state captured in cacheItem before the updates above,
                                // so a QUEUED or playing entry is judged on its earlier state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: track 2 still marked PLAYING while the service has
                                    // moved on to track 3 is set to STOPPED.
                                    if (!playingPlaylist || !currentTrack) {
                                        // The file is no longer current, so it should be stopped
                                        owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current item the cache status is overwritten with
                            // the live player state: STREAMING or PLAYING while playing, PAUSED
                            // while paused; any other player state skips to the next item and
                            // leaves the status as it is.
                            if (playingPlaylist && currentTrack) {
                                // Get the latest state info
                                AudioCacheService staleService = owner.audioCacheService;
                                CacheItem.CacheState newState = null;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                staleService.setItemStatus(audioUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-availability checks run; continue skips
                    // items whose entry needed no update, so changed is raised only after an
                    // actual update.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (owner.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheAvailable = onWifi
                                                             && owner.audioCacheService != null
                                                             && cacheItem.fileName != null
                                                             && cacheItem.fileName.length() > 0
                                                             && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cacheAvailable) {
                                        // The file was downloaded before but is no longer available
                                        owner.audioCacheService.setDownloaded(audioUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheAvailable = onWifi
                                                                 && owner.audioCacheService != null
                                                                 && cacheItem.fileName != null
                                                                 && cacheItem.fileName.length() > 0
                                                                 && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (cacheAvailable) {
                                            owner.audioCacheService.setDownloaded(audioUri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService staleService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result_) {
            Boolean result = (Boolean)result_;
            // Rows are redrawn only for a pass that finished uncancelled with changes, and only
            // while the list view still exists.
            if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Hands the given playlist to the audio service, keeping the current track position
     * when the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this equality test compares the
                // service's list with pl; an equal list only takes over the playback state below.
                if (!serviceList.isEqualTo((Object)playlist)) {
                    // A different playlist in the service is left untouched: the method returns
                    // before setPlaylist is called.
                    if (!serviceList.isSameAs(pl)) {
                        return;
                    }
                    int pos = serviceList.getCurrentIndex();
                    // The service's saved index is kept only while it still points at the item
                    // actually playing; otherwise the playing item is searched in pl with indexOf,
                    // then with indexOfUri. Example: the service says index 3 but its playing item
                    // sits at index 5 of the reloaded list, so pos becomes 5 and pl's cursor moves
                    // there.
                    if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            pos = pl.indexOf(playingItem);
                            if (pos == -1) {
                                pos = pl.indexOfUri(playingItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or out of range leaves pl's own cursor where it was.
                    if (pl.isValidIndex(pos)) {
                        pl.setCurrentIndex(pos);
                    }
                }
                // pl takes over the player's state, so rows and controls show what is really
                // playing.
                pl.playbackState = audioService.getState();
            }
            // Also reached when the service holds no playlist yet; retryCount is reset whenever a
            // list is handed over.
            audioService.setPlaylist(pl);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the manager's results. The LOADED and EXPANDED branches take the manager's playlist,
     * reapply the saved repeat and shuffle modes, sync it into the service and redraw; LOADED also
     * writes it back with savePlaylist, while EXPANDED relies on the SAVE_AFTER_EXPANDING request
     * and stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

        	if ("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, against the previous list: true when the
                // service has no playlist or is playing the list being reloaded, in which case the
                // new instance is handed to the service below.
                boolean playingPlaylist = audioService != null
                                            && (audioService.getPlaylist() == null
                                            	|| audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio46333_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so a service paused on this
                    // list already holds the reloaded one and refreshList's autoplay does not
                    // restart it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // Resumes the pause blink when the reloaded list is the one paused in the
                    // service.
                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
	                    blinker.start();
                    }
                }
        	} else if ("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// When the manager reports that no saved list could be loaded, the list is rebuilt
        		// by expanding the resource arrays.
        		expandPlaylist();
        	} else if ("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = audioService != null
											&& (audioService.getPlaylist() == null
												|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio46333_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
        	} else if ("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("fr.norvivan.andalous.Audio46333.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String status = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
        		if (status != null) {
        			// PlaylistStatus.valueOf maps the status name; only an expansion error needs
        			// handling here, by stopping the spinner started in expandPlaylist.
        			PlaylistStatus ps = PlaylistStatus.valueOf(status);
        			switch (ps) {
            			case ERROR_LOADING:
            				break;
            			case ERROR_SAVING:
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
     * Can be called from a task callback, so all dialog work is posted to uiHandler. infoTask and
     * pendingTrack are cleared first so onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_INFO);
                    String shoutcastData = "";
                    // Metadata counts only when non-null and not the StreamMetadata.empty()
                    // instance. With a song title the dialog title becomes the item title, two
                    // line separators and the song, e.g. Radio and Tune give Radio, a blank line,
                    // then Tune; without one it is the item title alone.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // Builds the stream statistics block from five parts, the first four each
                        // ending with the line separator: online or offline (a non-zero status
                        // means online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        String status = getString(metadata.status != 0
                                                  ? R.string.metadata_status_online
                                                  : R.string.metadata_status_offline)
                                        + lineSeparator;
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                                    + lineSeparator;
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastData = status + currentListeners + peakListeners + maxListeners + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastData;
                    // Stream metadata carries no artist, album or year, so those fields are
                    // emptied and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Newly fetched info opens at the top; showDialog then runs onPrepareDialog,
                    // which fills the views from these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ABOUT);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Track-info helper step: the fetch is over, as in showTrackInfo. */
    void dismissTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    /** Track-info helper step: the refilled dialog opens at its top. */
    void makeTrackInfoGradient() {
        trackInfoScrollY = 0;
    }

    /** Track-info helper step: nothing more, onPrepareDialog fills the dialog. */
    void hideIcecastInfo() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
        // Cancels a running info fetch, interrupting it when possible, stops the blink timer and
        // drops the service reference; unbinding has already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background an expandable playlist is refreshed according to the
        // manager's status: EXPANDED triggers a new expansion, SAVED a reload with the one-day
        // maximum age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio46333_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MS);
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
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views and state before onStart binds the service; localBroadcastManager must be
		// obtained here because onStart uses it right after. Track-info and refresh state come
		// back from the bundle, then the playlist is obtained by one of three paths: manager LOAD
		// for expandable lists, building in place from resource arrays otherwise, or waiting on a
		// load already running in the manager.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
       	setToolbarTitle(R.string.Audio46333_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of overriding it with
            // another one.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
           fallbackColor = AppColors.getDefault(this);
        }

        boolean isDisplaying = false;
        boolean trackInfoIsPending = false;
        // Restores the track-info dialog data, the pending fetch and the refresh flags; a saved
        // pendingTrack marks a fetch that was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            isDisplaying = savedInstanceState.getBoolean(IS_DISPLAYING_KEY);
            showingTrackInfo = isDisplaying;
            lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                trackInfoIsPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_POS_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            // The restored playlistExpandable matters when the manager is already loading, since
            // that path recomputes it only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Default autoplay applies only to a fresh launch that did not come from the notification,
        // so neither recreation nor a notification tap starts track 0.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

		// The playlist path is chosen here only when the manager is not already loading for this
		// activity; a running load is not duplicated.
		if (!Audio46333_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
									R.array.Audio46333_track_types,
									R.array.Audio46333_track_files);

            if (playlistExpandable) {
				needRefreshAction = true;
        		// The one-day maximum age applies on a plain start; when a track-info dialog was
        		// showing or being fetched, 0 is passed instead.
        		long maxAge = (!showingTrackInfo && !isDisplaying && !trackInfoIsPending) ? ONE_DAY_MS : 0L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the saved modes and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_PATH;
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
										R.array.Audio46333_track_files,
										R.array.Audio46333_track_titles,
										R.array.Audio46333_track_descriptions,
										R.array.Audio46333_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A load is already running, so its broadcast will deliver the list; only a fresh
			// start recomputes the flags, as the bundle already restored them otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
													R.array.Audio46333_track_types,
													R.array.Audio46333_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio46333_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme;
		// onToolbarSwatchReady may recolour the controls later.
		applyToolbarColor(-1);
	}

    /**
     * On connect, the list adopts the service's own Playlist instance when it holds a non-empty
     * copy of the same playlist, so position and state come from the player. An empty or missing
     * service playlist is replaced by ours. A different non-empty playlist is left playing
     * untouched. Autoplay then follows the same precedence and guard as refreshList: autoPlayTrack
     * first, then shouldAutoPlay, each used once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference.get() may yield null, so the steps below check audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null
            	&& isPlayingThisPlaylist()
            	&& audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();
                // When the service's instance is adopted, the adapter is pointed at it too, so
                // rows reflect the service's cursor and state.
                if (servicePl != null && servicePl.size() != 0) {
                    if (playlist.isSameAs(servicePl)) {
                        playlist = servicePl;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Computed after the adoption above, so a service paused on this list does not
                // count as idle. Example: service paused on another playlist and a launch with
                // AutoPlayTrack 4 gives serviceIdle true, so track 4 plays.
                boolean serviceIdle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are consumed together, so refreshList will not autoplay again
                    // later.
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; onStop's unbind check reads it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On every connect the cache service is switched to audio_cache.dat and asked to
            // preload Audio46333_cache.dat before any cache action here uses it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio46333_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * SHUFFLE tints whatever drawable is already set with the accent colour; SEQUENTIAL and any
     * other mode reset the plain shuffle drawable and tint it with the secondary icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist is
     * reshuffled only when hasSameOrder reports it does not already match the local one. The
     * mode is persisted so getShuffleMode returns it on the next start.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // Update UI
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        // The icon follows the requested mode even when neither list exists.
        updateShuffleIcon(newMode);
        // Save shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        // Show a message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Active modes take the accent colour, OFF and unknown modes the icon colour; ONE_TRACK alone
     * uses the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and is stored on the local list; the
     * service, the list, the icon and the preference all follow the new mode, and an empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Update UI
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        // Save repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        // Show a message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown; any
     * shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL
                          ? R.id.shuffle_mode_off
                          : R.id.shuffle_mode_on);
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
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
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups passed as codes by
        // requestStorageThenSetRingtone, mapped here to RingtoneManager types. A denied or empty
        // result does nothing, and the pending values are cleared after any code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the toolbar with its icon when enabled, and removed
        // otherwise.
        if (showShareButton) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started as soon as the item is found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int textResid = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textResid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textResid);
    }

    /**
     * Request code for the system write-settings screen, distinct from the permission codes 1 to 3
     * so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // type is the context menu group: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStorageThenSetRingtone(int type, int track) {
        // Second step of the ringtone chain; 0 is PackageManager.PERMISSION_GRANTED. Without
        // storage permission the user either sees the rationale and, on OK, the system request, or
        // gets the system request directly, and onRequestPermissionsResult continues. With
        // permission the sound is set at once and the pending values cleared.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio46333.this,
                                                                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                                    pendingPermissionType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                       @Override
                                       public void onCancel(DialogInterface dialog) {
                                           pendingPermissionType = -1;
                                           pendingPermissionTrack = -1;
                                       }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(int type, final int track) {
        // First step when writing system settings is not allowed: after confirmation the system
        // screen for this package opens and onActivityResult resumes the chain with the pending
        // values still set; refusing or cancelling clears them.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          intent.setData(Uri.parse("package:fr.norvivan.andalous"));
                                          // The result comes back through onActivityResult under
                                          // REQUEST_WRITE_SETTINGS whatever the user chose there,
                                          // so the grant is checked again with canWriteSettings.
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;
                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the chain after the settings screen. Example: alarm group 3 on track 4 without
        // settings access goes requestWriteSettings(3, 4), then here, then
        // requestStorageThenSetRingtone(3, 4), and finally setRingtoneFromItem(4, TYPE_ALARM).
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a reset in between ends the chain.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageThenSetRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries carry the action in the group id and the row index in the item id, as
        // onCreateItemContextMenu adds them. Groups 1 to 3 first make sure settings may be
        // written, taking the longer route through requestWriteSettings if not; handled groups
        // return true and unknown groups go to the superclass.
        int which = item.getItemId();
        if (which != -1) {
            int action = item.getGroupId();
            switch (action) {
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, which);
                        } else {
                            requestWriteSettings(1, which);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, which);
                        } else {
                            requestWriteSettings(2, which);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, which);
                        } else {
                            requestWriteSettings(3, which);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        // Shares the row's formatted text, or the app-name fallback when that is
                        // empty; a missing item or playlist shows an error toast and nothing is
                        // shared.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getAppName(this, fallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog, which reads
                            // pendingTrack, so it must be set before showDialog.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_FETCHING_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(which);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // Download, then play: the PLAY intent for the service is wrapped in a
                            // PendingIntent for the cache service to use. Each PendingIntent gets
                            // a fresh request code from IdGenerator, because PendingIntents whose
                            // intents differ only in extras and share a request code resolve to
                            // the same token.
                            int id = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_NUMBER, which);
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX", Audio46333_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("fr.norvivan.andalous.extra.TITLE", title);
                            }
                            // A second PendingIntent wraps a manager LOAD intent for PLAYLIST_FILE
                            // and travels inside the PLAY intent.
                            Intent postIntent = Audio46333_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), postIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent intent = PendingIntent.getService(this, id, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (intent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item1.uri, false, true, intent);
                                } else {
                                    Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(which);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // Queues a download with autoplay off; live streams and non-cacheable
                            // items are skipped.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item1.uri);
                            } else {
                                Intent downloadIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(which);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(which);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, and they go through startService with the service's
                    // own action strings.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean statusChanged = false;
                        // Restarts a row from the beginning: the playing current track is sought
                        // to 0, and the saved progress in the cache is reset for it or for any
                        // other row; rows are redrawn only when something was reset.
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                                  && playlist.isCurrentIndex(which);
                        if (playingPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(which), 0);
                            }
                            statusChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(which), 0);
                            statusChanged = true;
                        }
                        if (statusChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(which);
                        if (item1 != null) {
                            String fromUri = item1.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(fromUri);
                            } else {
                                Intent deleteIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", fromUri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        int item = menuItem.getItemId();
        // Shuffle choices leave handled false, so the superclass also gets the item and its answer
        // is returned; repeat choices count as handled only when a playlist exists.
        boolean handled = false;
		switch (item) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the URI of a remote current item; without a service
                // track it formats the local current item, and if all of that is empty the
                // app-name fallback is used. Example: now playing Song from a remote item gives
                // the listening_to text for Song, a space and the URI.
                String what = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (what.length() > 0) {
                            what += " ";
                        }
                        what += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    what = buildNowPlayingText(item2);
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, AppColors.getAppName(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);
                handled = true;
				break;
            case R.id.refresh:
            	// Saves the scroll position before the expansion replaces the list, so refreshList
            	// can scroll back to it.
            	savePlaylistState();
            	expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
				break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
				break;
			default:
				break;
		}
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards. A
     * playlist built from the expander settings with no tracks added is placed in the manager
     * first, carrying the key, modes and owner; the result arrives as PLAYLIST_EXPANDED or ERROR,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46333.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio46333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_PATH;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio46333_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46333_track_files);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46333_track_titles);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46333_track_descriptions);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46333_track_types);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
	protected void onStop() {
		// Saves an expandable list unless the manager is saving already, cancels the cache pass,
		// unbinds even while the bind is still pending, unregisters the three receivers, and drops
		// cached views so they are looked up afresh after a restart.
		super.onStop();
        if (playlistExpandable && !Audio46333_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
            serviceStarting = false;
		}
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
		titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private static final String EXTRA_TRACK_NUMBER = "fr.norvivan.andalous.extra.TRACK_INDEX";

    /**
     * Moves the local cursor, then sends PLAY with the index to the service through startService,
     * which keeps it running after the activity unbinds. Nothing is sent without a service or when
     * the adapter has no item at that index; if the service is no longer bound, the same intent is
     * used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra(EXTRA_TRACK_NUMBER, index);
			startService(i);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

	@Override
	protected void onPause() {
		// Persists scroll position and playback state each time the activity leaves the
		// foreground.
		super.onPause();
        savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Asks the manager to load the saved list no older than maxAge ms; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46333.PlaylistManager.action.LOAD",
								null,
								this,
								Audio46333_PlaylistManager.class);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.andalous.Audio46333.PlaylistManager.action.SAVE",
								null,
								this,
								Audio46333_PlaylistManager.class);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager reads the list from its static slot, so it is stored there before the SAVE
		// intent is sent.
		Audio46333_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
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
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A swatch background other than -1 colours the controls bar; the text colour becomes the
        // accent through applyToolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
	}

    /**
     * -1 means take the accent from the text colour of the toolbar theme; any other value is used
     * as is. iconColor starts as the accent and becomes the theme's secondary text colour derived
     * from it; transport buttons, title and times take the accent, while the shuffle and repeat
     * indicators take iconColor until their update methods run.
     */
    private void applyToolbarColor(int colorValue) {
        if (colorValue == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = colorValue;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the chain: it needs mounted external storage, a valid row, a non-live track
     * and, for TYPE_RINGTONE, a phone radio, and each failure is reported by a toast. The work
     * runs in SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int which, final int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(which)) {
                item = playlist.getItem(which);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Audio46333_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Play hands the local list to the service and sends its current index, or 0 without a list.
     * Previous and next go through the service only while it plays this list; otherwise they move
     * the local cursor and redraw. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra(EXTRA_TRACK_NUMBER, playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the current one instead
     * of queuing another toast.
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

    private Toast toast = null;

    /**
     * statusText is updated even when no view exists, so it is still saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Builds the share text as title plus the non-empty parts of artist, album and year in
     * brackets. For example "T", "A", "", "" gives "T (A)", and "T", "A", "B", "" gives "T (A,
     * B)". Remote items append " " and the URI. Without a title only the URI is used. A non-empty
     * result is wrapped in the listening_to string; an empty one stays empty for the callers' fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String s;
            s = item.title;
            if (s != null && s.length() > 0) {
                text = s;
                String part1 = item.artist;
                String part2 = item.album;
                String part3 = item.year;
                boolean hasPart1 = part1 != null && part1.length() > 0;
                boolean hasPart2 = part2 != null && part2.length() > 0;
                boolean hasPart3 = part3 != null && part3.length() > 0;
                if (hasPart1 || hasPart2 || hasPart3) {
                    text += " (";
                    if (hasPart1) {
                        text += part1;
                        if (hasPart2) {
                            text += ", " + part2;
                        }
                        if (hasPart3) {
                            text += ", " + part3;
                        }
                    } else if (hasPart2) {
                        text += part2;
                        if (hasPart3) {
                            text += ", " + part3;
                        }
                    } else if (hasPart3) {
                        text += part3;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when this playlist is the one in the service, and exactly one of
        // play and pause is visible. Example: the service plays another list, so play stays
        // visible here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(int which) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (which < 0) {
            return;
        }
        playTrack(which);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextIndex) {
        // Builds the row menu with group ids that onContextItemSelected switches on and the row
        // index as item id; track info needs a real item, and the ringtone entry also needs a
        // phone radio.
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable()) {
                menu.add(1, contextIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, contextIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, contextIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, contextIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is written only while a fetch is in progress. The live scroll position is
        // read only while the dialog is showing; otherwise the key is omitted and onCreate reads
        // 0.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(IS_DISPLAYING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_SCROLL_POS_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESHING_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks that a configuration-change instance is being retained; the superclass value
        // is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes position and time every 1000 ms while the service plays; the loop ends when
     * playback stops, the service reference is gone, or onStop clears seekBar. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (serviceAvailable()) {
                if (seekBar == null) {
                    return;
                }
                int songPosition = audioService.getCurrentPosition();
                if (songPosition != -1) {
                    seekBar.setProgress(songPosition);
                    setCurrentTimeText(TimeFormatter.format(songPosition));
                } else {
                    seekBar.setProgress(songPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Ids of the managed dialogs: DIALOG_ABOUT shows track info, DIALOG_FETCHING_INFO the progress
     * while it is fetched.
     */
    private static final int DIALOG_ABOUT = 2;
    private static final int DIALOG_FETCHING_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_ABOUT inflates a new trackInfoView each time it is created, and closing it either
        // way clears showingTrackInfo. Cancelling the progress dialog cancels the fetch and
        // removes the managed dialog, so the next showDialog creates it anew.
        switch (id) {
            case DIALOG_ABOUT:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_FETCHING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For DIALOG_ABOUT, each section's heading, divider and text are shown only when its field
        // is non-empty, and the title falls back to track_has_no_title. For DIALOG_FETCHING_INFO,
        // the fetch for pendingTrack starts here each time the progress dialog is shown.
        if (id == DIALOG_ABOUT) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String trackTitle;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(trackTitle);
                }
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        ((TextView)artistView).setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        ((TextView)albumView).setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        ((TextView)yearView).setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        ((TextView)shoutcastView).setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        ((TextView)descriptionView).setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; the saved position is restored only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again. Example: lastBadHtml
                    // holds this stream's URL, so isNewBadHtml is false and showTrackInfo runs at
                    // once with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new MetadataDownloader.DownloadListener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        // infoTask holds the stream task so cancelling the progress dialog or
                        // onDestroy can stop it.
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = item;
                    // The callback clears the fetch state, removes the progress dialog and shows
                    // the info, falling back to the item title when the fetched title is empty,
                    // and to empty artist, album and year when no info came back.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_INFO);
                            trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_ABOUT);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            String fname = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fname = folder + "/" + fname;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fname) });
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch, clears its state and
                            // removes the progress dialog without showing any info.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_FETCHING_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch; the removal is posted so it
                // runs after showDialog has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCHING_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True when url is non-null and differs from the stored failing URL. Example: with lastBadHtml
     * null any url gives true; a url equal to lastBadHtml gives false, and a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        String lastBadUrl = lastBadHtml;
        if (url != null) {
            boolean notSame = !url.equals(lastBadUrl);
            if (notSame) {
                isNew = true;
            }
        }
        return isNew;
    }

}
