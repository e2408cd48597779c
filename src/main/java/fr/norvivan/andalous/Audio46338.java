/*
 * Shows one audio playlist, drives playback through a bound AudioService, and offers per-track
 * actions such as setting a system sound, sharing, caching and a track info dialog. The playlist
 * is either built at once from string-array resources or, when those resources are expandable,
 * loaded and expanded by Audio46338_PlaylistManager. The manager's results come back as local
 * broadcasts, and the playlist itself is passed through the manager's static loaded-playlist slot.
 * onStart binds the audio service and registers three receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them, so service events only reach a visible activity. Shuffle
 * and repeat choices are kept in a named preferences file and copied onto both the view's playlist
 * and the service's one. Controls, seek bar and title are refreshed from service state on connect,
 * on each broadcast, and once a second while playing.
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

public class Audio46338 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Analytics event name. */
	private static String getEventName()
	{
		// Lowercasing the fixed word and adding the suffix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/** Static helper for checking whether the parent activity can be reached. */
	private static final AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
	
	private static boolean firstRun = true;
	
	/** The theme the activity was created with. */
	int themeIndex = -1;
	
	/** Color of the Toolbar, if it is visible. */
	private int toolbarColor;
	
	/** Color to use for character color or icon color in an active state, such as currently-playing box, play button, loop button, etc. */
	private int activeColor = -536870913;
	
	/** Color to use for character color or icon color in an inactive state, such as stopped currently-playing box, generic navigation buttons, etc. */
	private int inactiveColor = -536870913;
	
	/** Serialized data for current playlist. */
	private Playlist playlist;
	
	/** Receiver of broadcast intents. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Receiver of ringtone set events from SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Receiver of playlist manager events. */
	private PlaylistManagerReceiver playlistReceiver;
	
	/** Service to stream audio in background, and optional decode to a file. */
	private AudioService audioService;
	
	/** Set to true while the audio cache service is bound. */
	private boolean cacheBound = false;
	/** Handle to the audio cache service. */
	private AudioCacheService audioCacheService;
	/** The handle to the playback cache. */
	private AudioCacheController cacheHandle;
	
	/** Keeps track of service binding state. */
	private boolean serviceBound = false;
	
	/** Keeps track of service binding state, set to true in case request in progress. */
	private boolean serviceBinding = false;
	
	/**
	 * Each flag gates both the context-menu entry added in onCreateItemContextMenu and the
	 * matching branch in onContextItemSelected. The ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	
	/**
	 * shareMenuEnabled controls the per-track Share context entry. shareOptionEnabled decides in
	 * onCreateOptionsMenu whether the toolbar Share item is pinned to the action bar or removed.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/** Player type chosen in the podcast preferences. */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** Handler used for posting results of track info requests to the UI thread. */
	private final Handler handler = new Handler();
	
	/** Playlist view control. */
	protected RecyclerView recyclerView;
	/** Playlist view layout manager. */
	protected LinearLayoutManager layoutManager;
	
	/** Play/pause/etc. widgets. */
	private ImageButton playButton, pauseButton;
	
	/** Broadcast manager for event messages. */
	private LocalBroadcastManager broadcastManager;
	
	/** Blinks the elapsed time to indicate paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips the elapsed-time view between visible and invisible. Because
		// blinkVisible starts false, the first tick hides the text and the second shows it again.
		// Nothing happens until setCurrentTimeText has looked the view up.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Phase of the blink: true means the next tick makes the time visible. stopBlinking forces the
	 * view visible without resetting this flag.
	 */
	private boolean blinkVisible = false;
	
	/** Duration display. */
	private TextView totalTimeView, currentTimeView;
	
	/** Seek bar shows and changes how much of the audio has been played. */
	private SeekBar seekBar;
	
	/** Text view to display Now Playing title. */
	private TextView trackTitleView;
	
	/** Detail dialog info. */
	private View trackInfoView;
	/**
	 * State of the track info dialog, kept across recreation by onSaveInstanceState and restored
	 * in onCreate. It holds the description's scroll offset, the text of each field, the item
	 * whose lookup is in progress, the running lookup task and whether the dialog is up.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask pendingMetadataTask;
	boolean showingTrackInfo;
	/**
	 * Last stream URI that isNewHtml treats as already seen; a live stream with this URI is shown
	 * without a fresh metadata download. It is also saved and restored with the instance state.
	 */
	volatile String lastHtml;
	
	/**
	 * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog. The loading
	 * dialog is shown first, and its preparation starts the lookup that later replaces it with the
	 * info dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOADING_DIALOG = 3;
	
	/** Indicates if this is a user-expandable playlist. */
	private boolean playlistExpandable;
	
	/** Set to true if activity should automatically play when loaded/expanded. */
	private boolean autoPlayPending;
	/** Set when the activity is retained across a configuration change. */
	private boolean retainedOnConfigChange;
	
	/** Menu item for animating "refresh" icon. */
	private MenuItem refreshItem;
	/** Make the actionbar start an indeterminate progress indicator. */
	private boolean startProgressWhenReady;
	/** Set to true if we need to show the refresh action. */
	private boolean needRefresh;
	
	/** Toast we can manipulate without waiting. */
	private Toast toast = null;
	
	
	/** Interface for click listener callback. */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are dropped here, before they can reach setCurrentIndex and the adapter
		// lookup in playTrack.
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses the row index as its item id and a group id as its action code: 6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back,
	 * so these numbers must stay in step with its switch.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			// Without a resolvable item only the generic header is set and the info entry is left
			// out, but the sound and share entries are still added for the index.
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices whose telephony service reports no phone
			// type; startSetRingtoneService would refuse that case with a toast anyway.
			if (ringtoneMenuEnabled && hasPhoneRadio())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/** Start the playlist refresh progress spinner and animation. */
	private void showRefreshAction()
	{
		// Start the action item spinner
		boolean started = false;
		// When the refresh menu item does not exist yet, startProgressWhenReady ends up true, so
		// onCreateOptionsMenu starts the spinner once the menu is built. Otherwise the spinner
		// layout becomes the item's action view now and the flag is cleared.
		if (refreshItem != null)
		{
			if (!started)
			{
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
				started = true;
			}
		}
		startProgressWhenReady = !started;
	}
	
	/** Refresh the playlist. Request through our service. */
	private void startPlaylistExpand()
	{
		// Expand playlist
		Intent intent = new Intent("fr.norvivan.andalous.Audio46338.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46338_PlaylistManager.class);
		// The expander gets the playlist key, automatic expansion, the stored shuffle and repeat
		// modes and this class name, then is parked in the manager's static slot. The intent only
		// carries resource ids and file options, so the slot must be filled before startService.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio46338/playlist_384734_266178_46338";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		
		// Get shuffle and repeat mode prefs before loading playlist
		Playlist.ShuffleMode shuffleMode = getShuffleModePref();
		Playlist.RepeatMode repeatMode = getRepeatModePref();
		
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.ownerClassName = this.getClass().getName();
		Audio46338_PlaylistManager.setLoadedPlaylist(builder.build());
		// The four array resources give, index by index, each track's file, title, description and
		// type. The manager saves the expanded result to the named JSON file because
		// SAVE_AFTER_EXPANDING is true.
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46338_track_files);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46338_track_titles);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46338_track_descriptions);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46338_track_types);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46338_playlist.json");
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner stays until a PLAYLIST_EXPANDED broadcast, an ERROR broadcast with status
		// ERROR_EXPANDING, or onStop calls hideRefreshAction.
		showRefreshAction();
	}

	/** Stop the playlist refresh progress spinner and animation. */
	private void hideRefreshAction()
	{
		// Stop the action item spinner
		if (refreshItem != null)
		{
			// A null action view restores the plain refresh icon. Clearing startProgressWhenReady
			// keeps a later onCreateOptionsMenu from restarting the spinner.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/** Shared preferences for storing activity state. */
	private SharedPreferences getPrefs()
	{
		// A fixed-name file shared by everything that opens that name. getPreferences, used by
		// savePlaylistPosition and refreshPlaylistView, is a different store that is private to
		// this activity class.
		return getSharedPreferences("fr.norvivan.andalous.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Get repeat mode from user preferences. */
	private Playlist.RepeatMode getRepeatModePref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			// valueOf either returns a constant or throws IllegalArgumentException for an unknown
			// stored name. So the fallback chain below runs only when no preferences object was
			// returned; with nothing stored the default OFF applies.
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		// Fallback order is the view's playlist, then the service, then OFF.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/** Get shuffle mode from user preferences. */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			// Same lookup as getRepeatModePref under the key PLAYLIST_MODE, defaulting to
			// SEQUENTIAL; an unknown stored name makes valueOf throw.
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** Save index and player status so we can re-open in same state. */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// Save list scroll position
			int curListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (curListIndex == RecyclerView.NO_POSITION)
				curListIndex = 0;
			
			// These keys go to the activity-private preferences, not getPrefs. commit writes
			// synchronously, so the values are on disk when onPause returns.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", curListIndex);
					if (playlist != null)
					{
						// Player state and track index are stored only when a playlist exists; the
						// list index is stored regardless.
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}	
		}
	}
	
	/** Save the playlist. Request through our service. */
	private void savePlaylist()
	{
		// The playlist travels through the manager's static slot rather than the intent, so the
		// slot is filled before the service is started.
		Intent intent = new Intent("fr.norvivan.andalous.Audio46338.PlaylistManager.action.SAVE", null, this, Audio46338_PlaylistManager.class);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46338_playlist.json");
		Audio46338_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/** Load the saved playlist through the playlist manager service. */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager reads the JSON file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		// maxAgeMillis is passed through as the age limit; callers here pass 0 or 86400000, which
		// is 24 × 60 × 60 × 1000 ms.
		Intent intent = new Intent("fr.norvivan.andalous.Audio46338.PlaylistManager.action.LOAD", null, this, Audio46338_PlaylistManager.class);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46338_playlist.json");
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio46338_activity_title);
	}
	
	/** Retrieve list of parent activity classes from string resources */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Indicate whether we have a parent activity that we can navigate back to */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}
	
	/** Indicate whether to handle the window color. */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/** Indicate that this is a peer (non-Detail) activity. */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/** Indicate whether we have a toolbar/Action Bar that needs tinting */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Create the broadcast receiver manager to handle events
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
    	setToolbarTitle(R.string.Audio46338_activity_title);

		// Inflate indicator row controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The control row is inflated from a stub into the music_controls layout, and the stub is
		// hidden if inflation returns null. setInflatedId(-1), View.NO_ID, lets the inflated
		// layout keep its own root id.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View music_controls = controlsStub.inflate();
			if (music_controls == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		// Connect button handlers
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Buttons are looked up once and cached in fields, which updatePlayPauseButtons reuses.
		// Every control sends its clicks to onClick, which switches on the view id.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		// Use a LinearLayoutManager to work with the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used here without a null check, so the layout is expected to contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		// Make sure a color theme is selected
		if (themeIndex == -1)
		{
			// -1 marks no theme chosen, and the app default is looked up only then. The index
			// later selects the app name used in share text.
			themeIndex = AppColors.getDefault(this);
		}
		
		// wasShowingTrackInfo also becomes true when a lookup was in progress. A recreated
		// activity in either state therefore reloads the playlist below with an age limit of 0.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restore activity state
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			// Restores the fields written by onSaveInstanceState; each key here must match the one
			// used there.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring statusText and the view text means updatePlayerControls keeps this title,
			// since it only overwrites a null or placeholder title.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Check for auto-play flag in intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack selects a track to start once the service connects, with -1 meaning
			// none. fromNotification marks a launch from the player notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra( "fromNotification", false);
		}
		
		// Set a flag to auto play only when app opens under normal circumstances
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		
		// Load or build the playlist unless the playlist manager is already loading or expanding it
		if (Audio46338_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Expandable resources mean the manager must load or fetch the list. Otherwise the
			// full playlist is built synchronously from the same arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio46338_track_types, R.array.Audio46338_track_files);
			if (playlistExpandable == false)
			{
				// Set playlist to the simple one
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio46338/playlist_384734_266178_46338";
				// addTracks returns the expander that is configured and built. The modes come from
				// stored preferences, so the list opens in the last saved shuffle and repeat
				// state.
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio46338_track_files, R.array.Audio46338_track_titles, R.array.Audio46338_track_descriptions, R.array.Audio46338_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleModePref();
				trackBuilder.repeatMode = getRepeatModePref();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
			else
			{
				// Flag we need to refresh the playlist
				needRefresh = true;
				
				// Force a reload when track info was being shown; otherwise reload only after a day has passed
				long cacheTtl = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
				// The answer arrives as a broadcast to PlaylistManagerReceiver, which either swaps
				// in the loaded playlist or starts an expansion.
				loadPlaylist(cacheTtl);
			}
		}
		else
		{
			// With a load or expansion already running, its result arrives by broadcast. Only a
			// fresh start recomputes whether the list is expandable; a recreated activity restored
			// that flag from its bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio46338_track_types, R.array.Audio46338_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio46338_PlaylistManager.isExpanding(this))
			{
				// Shows the spinner for an expansion already in progress, or defers it until the
				// menu exists.
				showRefreshAction();
			}
		}

		// Causes device volume controls to control media volume, even if audio is paused or stopped
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
	    // Keep track of screen rotation
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null)
    	{
    		displayRotation = display.getRotation();
    	}
    	
    	// Apply theme colors to the player controls
    	applyThemeColors(-1);
	}
	
	/** Display rotation when the activity was created. */
	private int displayRotation = -1;
	
	/** Track to play automatically, or -1 for none. */
	private int autoPlayTrack = -1;
	
	/** Text currently shown as the track title. */
	private String statusText;
	
	/** Generate the string displayed currently playing text and for sharing a Message. */
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)", and a
		// remote item then gets a space and its URI appended. Without a title the URI alone is
		// used. With neither, an empty string goes into the listening_to format.
		String linkText = "";
		if (item != null)
		{
			// Get item title
			String itemTitle = item.title;
			// Album, artist and year are added only when there is a title; a titleless item shows
			// none of them.
			boolean hasTitle = (itemTitle != null && itemTitle.length() > 0);
			
			if (hasTitle)
			{
				// Get item metadata
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
		
				linkText = itemTitle;
				
				// Title (album, artist, year)
				if (hasAlbum || hasArtist || hasYear)
				{
					// Present fields are joined with ", " in album, artist, year order. The nested
					// branches keep a leading comma out when album or artist is missing.
					linkText += " (";
					if (hasAlbum)
					{
						linkText += album;
						
						if (hasArtist)
							linkText += ", " + artist;
						
						if (hasYear)
							linkText += ", " + year;
					}
					else if (hasArtist)
					{
						linkText += artist;
						
						if (hasYear)
							linkText += ", " + year;
					}
					else if (hasYear)
					{
						linkText += year;
					}
					linkText += ")";
				}
				
				// Append the address for remote items
				if (item.isRemote())
				{
					// Only remote items get their URI appended, separated by one space.
					linkText = (linkText.length() > 0 ? linkText + " " : linkText) + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					linkText = item.uri;
			}
		}
		return getString(R.string.listening_to, linkText);
	}
	
	/** Flag we're waiting for permission before running command. Use ContextMenu IDs. */
	private int pendingRequestCode = -1;
	/** Index of clip used by command awaiting action. */
	private int pendingItemIndex = -1;
	
	/** Start the Service to set the system notification ringtone, etc. */
	private void startSetRingtoneService(int index, int ringtoneType)
	{
		// Make sure sound storage is available
		String state = Environment.getExternalStorageState();
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone radio for the ringtone type. The first failure shows a toast and returns
		// without starting the service.
		if (Environment.MEDIA_MOUNTED.equals(state) == false)
		{
			Toast.makeText(this,  getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Validate playlist
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Validate index
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Do not copy or set as ringtone a Live Stream; it will never end, and will fill up the storage media
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Do not attempt setting as phone ringtone if on WiFi tablet, etc.
		if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Start the service
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The item, the playlist's folder and the RingtoneManager type are passed as extras. The
		// outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
		intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/** Indicate whether the device has a radio component capable of making/receiving phone calls. */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio. Only an explicit PHONE_TYPE_NONE,
		// as on Wi-Fi-only tablets, returns false.
		boolean hasPhoneRadio = (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhoneRadio;
	}

	/** Return the user-facing text describing a sound type */
	private String getSoundTypeLabel(int soundType)
	{
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/** Synchronizes the cache state of the playlist items with the cache service and player. */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
        /**
         * Activity whose playlist, services and list the task reads and refreshes.
         */
        Audio46338 activity;

        /**
         * Runs off the UI thread and returns Boolean.TRUE when any cache entry was changed;
         * onPostExecute uses that to redraw the list. Nothing is done when the playlist or the
         * cache service is missing.
         */
        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // A file-backed cache entry counts as valid only while the Wi-Fi check passes and
                // the file is present. Queued downloads are resumed only when downloads are
                // allowed.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // The service's current item is used only when the service plays this same
                    // playlist; otherwise AudioItem.empty() is compared. A false isThisPlaylist
                    // also keeps the playback-state branch below from running.
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks cancellation before each item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.uri;

                            boolean currentItemMatch = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(audioUrl))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(audioUrl);

                                // Matches the downloaded flag to the file on disk. A flagged entry
                                // is unflagged when its file is gone or Wi-Fi is off. An unflagged
                                // entry in DOWNLOADED state is flagged if its file exists under
                                // Wi-Fi, else reset to NONE.
                                if (ci.downloaded)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(ci.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // cacheState is read from the entry fetched before the updates
                                // above. Example: a QUEUED cacheable non-live item is requeued
                                // when downloads are allowed, and a PLAYING or STREAMING entry
                                // that is not the service's current track of this playlist becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = ci.state;

                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && item.type.isLiveStream() == false)
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (isThisPlaylist == false || currentItemMatch == false))
                                {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused, whether or not it already had a cache
                            // entry.
                            if (isThisPlaylist && currentItemMatch)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player only the downloaded-flag reconciliation runs. The
                    // continue statements skip entries that are already consistent, so changed is
                    // set only after an actual update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.uri;
                            if (activity.audioCacheService.isDownloaded(audioUrl))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(audioUrl);
                                if (ci.downloaded)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(audioUrl, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the whole list only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        PlaylistCacheSyncTask()
        {
        }
    }

	/**
	 * Running sync task; onStop cancels and clears it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/** Check whether a cached file exists in the audio cache. */
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty. Otherwise the
		// cache service resolves the name to a path, which is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/** Set Now Playing text. */
	private void setTrackTitle(String text)
	{
		// statusText keeps the text even when the view is missing. That lets it be saved with the
		// instance state and compared with the placeholder in updatePlayerControls and the
		// receivers.
		statusText = text;
		// The view is found lazily and cached; onStop clears this field, so it is looked up again
		// after a restart.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/** Set duration text. */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/** Set elapsed time text. */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/** Notify user of selected sound file. */
	private void showToast(String message)
	{
		// Null or empty messages are dropped. One Toast is reused with new text, so quick toggles
		// update the toast on screen instead of queueing new ones.
		if (message != null && message.length() > 0)
		{
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

	    	if (toast != null)
	    	{
	    		toast.setText(message);
	    		toast.show();
	    	}
		}
	}
	
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		// Before API 23 no runtime grant is needed to write system settings, so true is returned;
		// from 23 on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= 23)
		{
		    hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}
	
	/** Jump through some hoops to confirm permission to write system settings. */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// Wait for result before attempting setting sound
		pendingRequestCode = requestCode;
		// The pending code and index survive the trip to the system settings screen and are read
		// back in onActivityResult. The negative button or a cancel resets both to -1.
		pendingItemIndex = itemIndex;
		
		// Make user confirm permission to copy sound
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens this package's write-settings page. onActivityResult matches request
					// code 50.
					intent.setData(Uri.parse("package:fr.norvivan.andalous"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		// OK and Cancel share actionListener, which tells them apart by the button id.
		showConfirmDialog(message, actionListener, cancelListener);
	}
	
	/** Jump through some hoops to confirm permission to write to external storage before setting sound. */
	private void checkStoragePermissionThenSet(int requestCode, int itemIndex)
	{
		// Wait for result before attempting setting sound
		pendingRequestCode = requestCode;
		// Three outcomes. If already granted, the sound is set now. If a rationale is needed, a
		// confirmation dialog comes first. Otherwise the system prompt is shown. Both asynchronous
		// paths return to onRequestPermissionsResult with the same code 1, 2 or 3.
		pendingItemIndex = itemIndex;
		
		// Check for existing permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// Make user confirm permission to copy sound
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio46338.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, actionListener, cancelListener);
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
	    }
		else
		{
			int ringtoneType;
			// Request codes 1 to 3 are the context-menu group ids and map to ringtone,
			// notification and alarm. Any other code sets nothing and only clears the pending
			// state.
			switch (requestCode)
			{
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					startSetRingtoneService(pendingItemIndex, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtoneService(pendingItemIndex, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					startSetRingtoneService(pendingItemIndex, ringtoneType);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/** Callback for when a permission alert completes. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only a first result of PERMISSION_GRANTED starts the service. A denial, or an empty
		// result array as when the request is interrupted, does nothing. Codes other than 1 to 3
		// go to the superclass, and pending state is cleared in every case.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
		    default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/** Confirm an action using the system dialog. */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons report to actionListener. Back or touching outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
												.setPositiveButton(android.R.string.ok, actionListener)
												.setNegativeButton(android.R.string.cancel, actionListener)
												.setOnCancelListener(cancelListener)
												.create()	
												.show();
	}

	/** Returns the result of the write settings request. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{      
	    // Code 50 comes back from the write-settings screen, and its result code is not used; the
	    // permission is checked again directly. The flow continues to the storage check only when
	    // both pending values are set.
	    switch (requestCode)
	    {
	        case 50:
	            //if the user has granted setting permissions
	            if (canWriteSettings())
	            {
	            	if (pendingRequestCode != -1 && pendingItemIndex != -1)
	            	{
		        		checkStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
	            	}
	            }
	            else
	            {
	            	pendingRequestCode = -1;
	            	pendingItemIndex = -1;
	            }
	            break;
	    }
	    // Every result, code 50 included, is also passed to the superclass.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/** Handle Context Menu selection. */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row index and the group id the action, as set when the menu was
		// built. An id of -1 falls through to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			
			// Show info about item
			if (groupId == 6)
			{
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem(index);
					if (clickedItem != null)
					{
						boolean isLiveStream = clickedItem.type.isLiveStream();
						
						// Show the item details
						pendingItem = clickedItem;
						showDialog(TRACK_INFO_LOADING_DIALOG);
					}
				}
				return true;
			}
			
			switch (groupId)
			{
			// Set clip as system ringtone.
			case 1:
				// Ringtone, notification and alarm share one flow. If system settings are writable
				// it goes straight to the storage check; otherwise it asks for the write-settings
				// grant first and resumes in onActivityResult.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
				
			// Set clip as system notification sound.
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
				
			// Set clip as system alarm sound.
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			// Share selected song
			case 4:
				if (shareMenuEnabled)
				{
					Intent i = null;
					if (playlist != null)
					{
						AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null)
						{
							// The share text is the buildNowPlayingText output, or the app name in
							// the listening_to format when that is empty. It is sent as a
							// plain-text ACTION_SEND.
							String linkText = buildNowPlayingText(clickedItem);
							if (linkText.length() == 0)
							{
								linkText = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, linkText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null)
					{
						startActivity(i);
					}
				}
				return true;
				
			// Download clip, then play it
			case 11:
				// Download then play: a PendingIntent telling AudioService to play this index is
				// built and handed to the cache service, directly when bound or through a DOWNLOAD
				// intent otherwise. Live streams and non-cacheable items are ignored.
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem(index);
					if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = clickedItem.title;
						Intent playIntent = new Intent("fr.norvivan.andalous.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", index);
						playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						// The play intent also carries the playlist id, the manager's action
						// prefix, and a PendingIntent built from the manager's load intent for the
						// saved JSON file.
						playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX", Audio46338_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("fr.norvivan.andalous.extra.TITLE", title);
						}
						Intent loadIntent = Audio46338_PlaylistManager.createLoadIntent(this, "Audio46338_playlist.json");
						// Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT, an
						// earlier PendingIntent whose intent matches apart from its extras would be
						// returned with its old extras, such as a stale TRACK_INDEX.
						playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (service != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(clickedItem.uri, false, true, service);
							}
							else
							{
								Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
								intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", service);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
				
			// Download clip
			case 12:
				// Download only: queued directly when the cache service is bound, otherwise
				// requested by intent with AUTOPLAY false.
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem(index);
					if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(clickedItem.uri);
							return true;
						}
						Intent intent = new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
				
			// Cancel clip download
			case 13:
				// Cancelling needs the bound cache service; without it the selection is consumed
				// and nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem clickedItem = playlist.getItem(index);
					if (clickedItem != null)
					{
						audioCacheService.cancelDownload(clickedItem.uri);
						return true;
					}
				}
				return true;
				
			// Start playing this song.
			case 14:
			// Groups 14 and 15 both start the row, the same as a plain tap.
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			// Pause the current song
			case 16:
				// Pause here and stop below act only on the service's current track of this same
				// playlist. Retry count and autoplay are cleared before the command intent is
				// sent.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
				
			// Stop the current song
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
				
			// Rewind the song to its start
			case 18:
				// Rewind: for the current track of this playlist the player seeks to 0 and the
				// saved progress is reset. For any other row only the stored progress is reset,
				// which needs the cache service. The list is redrawn when either happened.
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
				
			// Delete clip from cache
			case 19:
				// Deletion goes to the cache service directly when it is bound, else through a
				// DELETE intent carrying the URI.
				if (playlist != null)
				{
	    			AudioItem clickedItem = playlist.getItem(index);
	    			if (clickedItem != null)
	    			{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(clickedItem.uri);
							return true;
						}
	    				Intent removeIntent = new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    				removeIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", clickedItem.uri);
	    				startService(removeIntent);
	    				return true;
	    			}
	    		}
				return true;
				
			default:
				// Unknown groups go to the superclass.
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// handled decides whether the superclass also sees the item. The shuffle entries leave it
		// false, and the repeat entries leave it false when there is no playlist.
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String linkText = "";
				// With a track loaded in the service, the text is its now-playing text unless that
				// is the placeholder, plus the URI for a remote item. Otherwise the view's current
				// item is formatted. As a last resort the app name is used.
				if (audioService != null && audioService.hasTrack())
				{
					// Get item title
					String itemTitle = audioService.getNowPlayingText();
					boolean hasTitle = (itemTitle != null && itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track));
					if (hasTitle)
					{
						linkText = getString(R.string.listening_to, itemTitle);
					}
					AudioItem streamTags = audioService.getCurrentItem();
					if (streamTags != null && streamTags.isRemote())
					{
						if (linkText.length() > 0)
							linkText += " ";
						linkText += streamTags.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					linkText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (linkText.length() == 0)
				{
					linkText = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, linkText);
				startActivity(i);
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expansion, so refreshPlaylistView can scroll
				// back to it when the expanded list arrives.
				savePlaylistPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				handled = false;
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}
	
	/** Prepare Options Menu just before it is displayed, in order to properly handle overflow menu. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The shuffle and repeat submenus are checked from stored preferences each time the menu
		// opens, the same source the toolbar indicators use.
		MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeGroup != null)
        {
        	SubMenu shuffleModeMenu = shuffleModeGroup.getSubMenu();
        	if (shuffleModeMenu != null)
        	{
        		Playlist.ShuffleMode shuffleMode = getShuffleModePref();
        		
        		// SEQUENTIAL checks the off item; any other mode checks the on item.
        		int searchId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		MenuItem item = shuffleModeMenu.findItem(searchId);
        		if (item != null)
        		{
        			item.setChecked(true);
        		}
        	}
        }
        
        MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeGroup != null)
        {
        	SubMenu repeatModeMenu = repeatModeGroup.getSubMenu();
        	if (repeatModeMenu != null)
        	{
        		Playlist.RepeatMode repeatMode = getRepeatModePref();
        		
        		int searchId;
        		// Any repeat mode other than ONE_TRACK and ALL_TRACKS, OFF included, checks the
        		// off item.
        		switch (repeatMode)
        		{
        		case ONE_TRACK:
        			searchId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			searchId = R.id.repeat_mode_all;
        			break;
        		default:
        			searchId = R.id.repeat_mode_off;
        		}
        		MenuItem item = repeatModeMenu.findItem(searchId);
        		if (item != null)
        		{
        			item.setChecked(true);
        		}
        	}
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu);
        
        // With sharing enabled the Share item is pinned to the action bar with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled)
	        {
	        	// Always show the share item in the Action Bar
	        	MenuItem item = menu.findItem(R.id.share);
	    		if (item != null)
	    		{
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		}
	    		if (item != null)
	    		{
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	        item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	        }
        	else
        	{
        		menu.removeItem(R.id.share);
        	}

        // Only expandable playlists keep the refresh item. Its reference is stored so
        // showRefreshAction can swap in the spinner, and a spinner requested before the menu
        // existed starts now.
        if (needRefresh)
        {
        	// Get menu item for "refresh" as a progress system so it can be animated
    		refreshItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady)
    		{
    			showRefreshAction();
    		}
        }
        else
        {
    		refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

		// Continue creating the options menu as instructed
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	// Called when a delayed task, such as mobile ad loading, must retry  
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Reload ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Reloads the content ad into the same container after the superclass's retry handling.
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
    protected void onDestroy()
    {
 		// A running metadata lookup is cancelled with interruption and the pending item forgotten.
 		// The blink timer is stopped so it no longer toggles the time view.
 		if (pendingMetadataTask != null)
		{
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		
		// Disconnect from the service
		audioService = null;
		
        super.onDestroy();
    }
	
	/** Handle back press on activity. */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/** Handle button clicks. */
	@Override
	public void onClick(View v)
	{
		// A null view is ignored.
		if (v == null)
			return;
		
		Intent intent = null;
		
		switch (v.getId())
		{
			// Use the service to play audio
			case R.id.play:
				// Play hands the view's playlist to the service and starts at its current index,
				// or at 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlistIndex);
					intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			
			case R.id.pause:
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);					
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);					
				}
				break;
			case R.id.prev:
				// Previous and next go to the service only while it holds this playlist. Otherwise
				// only the view's playlist cursor moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);					
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null)
	    					adapter.notifyDataSetChanged();
	        		}
	        		else
	        		{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);					
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null)
	    					adapter.notifyDataSetChanged();
	        		}
	        		else
	        		{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
				}
				break;
			case R.id.indicator_shuffle:
        		// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
        		// the playlist's own field.
        		Playlist.ShuffleMode shuffleMode = getShuffleModePref();
        		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        		{
        			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		}
        		else
        		{
        			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}
				break;
			case R.id.indicator_repeat:
        		Playlist.RepeatMode repeatMode = getRepeatModePref();
        		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
        		// each step.
        		switch (repeatMode)
        		{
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
	
	/** Toggle playback repeat mode. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The new mode goes to the service, the view's playlist, the indicator and the
		// preferences, so later getRepeatModePref calls and the next playlist load see it.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
	        SharedPreferences.Editor prefEditor = prefs.edit();
	        if (prefEditor != null)
	        {
	        	prefEditor.putString("REPEAT_MODE", repeatMode.name());
	    		prefEditor.commit();
	        }
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/** Toggle playback shuffle mode. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Turning shuffle on reshuffles the view's playlist; turning it off only changes the mode
		// field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Handle rebuilding/updating shuffle order
				playlist.shuffle();
			}
		}
		// The service may hold its own playlist object. Example: when it holds the very object
		// just shuffled above, hasSameOrder holds and a second shuffle is skipped. With no view
		// playlist, the service list is always reshuffled.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Rebuild the service playlist's shuffle order unless it is the same as the view's playlist, which was already shuffled
				boolean rebuild = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (rebuild)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
	        SharedPreferences.Editor prefEditor = prefs.edit();
	        if (prefEditor != null)
	        {
	        	prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
	    		prefEditor.commit();
	        }
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	

	/** The activity is about to become visible. */
	@Override
	protected void onStart()
	{
		// Binding, receiver setup and a control refresh run each time the activity becomes
		// visible, restoring what onStop tore down.
		super.onStart();
		
		// Get the player used by this instance of the app
	 	playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the service.
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding blocks a second bind while the first is pending; playerConnection
			// sets serviceBound when the service arrives.
			serviceBinding = true;
			Intent intent = new Intent("fr.norvivan.andalous.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up broadcast receiver for messages from service.
        if (audioServiceReceiver == null)
        {
        	// Service broadcasts cover state, now-playing text, position, track change and error.
        	// AudioServiceReceiver ignores all of them unless the service holds this playlist.
        	IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
    		intentFilter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("fr.norvivan.andalous.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	// Register receiver to process messages from service. 
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
		
		// Set up broadcast receiver for ringtone setter.
        if (ringtoneReceiver == null)
        {               
        	IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);  
        				
        	// Register receiver to process messages from SetRingtoneService. 
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Set up broadcast receiver for the playlist manager.
        if (playlistReceiver == null)
        {
        	// The actions carry the same Audio46338 manager prefix as the intents this class sends
        	// to the manager.
        	IntentFilter intentFilter = new IntentFilter("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
        	// Register receiver to process messages from service. 
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Refreshes the controls now; onServiceConnected refreshes them again once the binding
        // completes.
        updatePlayerControls();
	}
	
    /** Disconnect from the service and receivers when the activity is no longer visible. */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Ensure playlist is saved before stopping
		if (playlistExpandable && !Audio46338_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The sync task is cancelled with interruption. Its loop checks isCancelled per item, and
		// onPostExecute skips the list refresh.
		if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		
		// Disconnect from the service
		if (serviceBound || serviceBinding)
		{
			// A bind still in flight is unbound too. Receivers registered in onStart are always
			// unregistered here, so service events reach only a visible activity.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so updatePlayerControls and setTrackTitle look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        
		// With the spinner stopped here, onRestart or a later broadcast has to start it again.
		hideRefreshAction();
	}
	
    @Override
	protected void onResume()
	{
		super.onResume();
	}
    
    /** Save the list position when the activity is paused. */
    @Override
	protected void onPause()
	{
		super.onPause();
      	// The list position is saved on every pause and retainedOnConfigChange is reset;
      	// onRetainCustomNonConfigurationInstance sets it again when this pause is part of a
      	// configuration change.
      	savePlaylistPosition();
     	retainedOnConfigChange = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
     	// Only expandable playlists are refreshed on return. An EXPANDED status starts a fresh
     	// expansion, and a SAVED status reloads the file with a one-day age limit; other statuses
     	// leave the list as it is.
     	if (playlistExpandable)
     	{
     		AdManager.resume();
     		PlaylistStatus status = Audio46338_PlaylistManager.readStatus(this);
     		if (status == PlaylistStatus.EXPANDED)
     		{
     			startPlaylistExpand();
     			return;
     		}
     		if (status == PlaylistStatus.SAVED)
     		{
     			// Reload the playlist if it is older than a day
     			loadPlaylist(86400000L);
     		}
     	}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Save required information about activity state to storage
		
		if (pendingItem != null)
		{
			// Keep track of currently-shown info
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// Keep track of last HTML page loaded, to see if we need to refresh
		savedInstanceState.putString("LastBad7Html", lastHtml);
		// Every key written here is read back in onCreate. pendingItem is stored only while a
		// lookup runs, and its presence there reopens the info flow.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save scroll position of track description
		if (showingTrackInfo && trackInfoView != null)
		{
			// The description's scroll offset is written only while the dialog shows; otherwise no
			// offset is stored and onCreate restores 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/** Called when the activity is being retained across a configuration change. */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedOnConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		// A swatch of -1 leaves the control row background alone. An accent of -1 makes
		// applyThemeColors derive colors from the toolbar theme instead.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/** Reset the seek bar and elapsed time. */
	private void resetSeekBar()
	{
		// Looks the seek bar up lazily, since onStop clears the cached field.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);			
		}
		setCurrentTimeText("0:00");
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			// SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode
			// reset to the shuffle icon and tint it inactive.
			switch (shuffleMode)
			{
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/** Tint icons matching activity theme. */
	private void applyThemeColors(int accentColor)
	{
        // Set up colors
		if (accentColor == -1)
		{
			// Derive the active color from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// Zero from resolveResourceId means the theme has no toolbar_theme attribute, and
			// activeColor then keeps its previous value.
			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = accentColor;
		}
		// Set color of icons in navigation and indicator buttons
		inactiveColor = activeColor;
		// inactiveColor starts equal to the active color. It is replaced by the toolbar theme's
		// secondary text color when that theme resolves, with the active color passed as its
		// fallback.
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}
		
		// Set play/pause button color
		ImageView button = (ImageView)findViewById(R.id.play);
		// Play, pause, previous, next, the title and both time labels use the active color. The
		// shuffle and repeat indicators start inactive and are recolored by their update methods.
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set color of icons in indicator row
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Set time text
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both
			// tinted active. OFF shows the plain icon tinted inactive.
			switch (repeatMode)
			{
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True whenever the bound service holds a playlist isSameAs the view's, whatever its play
		// state; callers add their own state checks.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isNewHtml(String html)
	{
		// True for a non-null value that differs from lastHtml. Example: once lastHtml holds a
		// stream URI after error code -1, asking for that URI returns false and no download
		// starts.
		return (html != null && !html.equals(lastHtml));
	}

	/** Start blinking the elapsed time. */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/** Stop blinking the elapsed time. */
	private void stopBlinking()
	{
		// The timer is stopped only once the time view exists, and the view is then forced visible
		// whatever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean canPause)
	{
		// Pause shows only when the caller says playback can be paused and the service holds this
		// playlist; otherwise play shows. Exactly one of the two is visible.
		boolean isPlaying = canPause && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/** Hand the playlist to the service, keeping the service's current track and player state. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. If the service holds a different
		// playlist, it keeps it and the method returns. Otherwise the new list gets the service's
		// track index and playback state, then replaces the service's list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Must run before isEqualTo, the comparison below.
				Playlist.prepare();
				// When the service list already equals the view's playlist field, the index search
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					// Find the track the service is on in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is reused when it still points at the playing item.
					// Otherwise the item is searched in the new list by identity, then by URI.
					// Example: index 4 no longer holds the playing item X and X sits at 2 in the
					// new list, so the index becomes 2.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					// Update playhead before handing playlist to player
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// Update player state
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, in which case the new list is handed
			// over without index or state changes.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get access to the service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// If service is already active, update app UI to show what's going on
			updatePlayerControls();
			
			// Set blinking based on service state
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// A fresh or empty service receives this playlist with autoplay off. A service
				// already holding the same playlist supplies its own object, which replaces the
				// view's copy and the adapter's, so cursor and state are shared.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service was new, set the playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Use the service's copy of the same playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						// Set the adapter's playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Set up autoplay, as in refreshPlaylistView only when the service is stopped or
				// paused on another playlist, so current playback is never interrupted.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An intent-chosen track wins over the default autoplay of track 0. Both flags are
				// cleared even when playback was skipped because the service was busy, so a later
				// reconnect does not start it.
				if (autoPlayTrack >= 0)
				{
					// Play clip selected by intent
					if (serviceIdle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					// Play track 0 if auto play
					if (autoPlayPending)
					{
						if (serviceIdle)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			
			// The indicators are drawn from stored preferences on every connect.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get access to the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Selects the audio_cache.dat file in the cache service and preloads
			// Audio46338_cache.dat.
			cacheBound = true;
			
			// Select the cache files used by this activity
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio46338_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheHandle is dropped together with the binding.
			cacheHandle = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	    	// Reads the action of a ringtone result; neither RINGTONE_SET nor ERROR changes any
	    	// state here.
	    	String action = intent.getAction();
	    	if (!"fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    		"fr.norvivan.andalous.SetRingtoneService.ERROR".equals(action);
	    	}
		}
	}
	
	/** Handle events from the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
        	
	    	if ("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
				// Hand the new playlist to the service only if it has none or the same one
				boolean shouldReceive = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				// Get client's current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				
        	    // Replace current playlist with new Playlist
				Playlist newPlaylist = Audio46338_PlaylistManager.getLoadedPlaylist();
        	    // The loaded list takes the stored shuffle and repeat modes, overriding whatever
        	    // the file held.
        	    if (newPlaylist != null)
        	    {
        	    	playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
        	    	// If service is connected, ensure it is playing the same playlist
					syncServicePlaylist(playlist);
	
        	    	// Rebuild and refresh the view
        	    	refreshPlaylistView();

        	    	// Update shuffle and repeat indicators
					updateShuffleIndicator(getShuffleModePref());
        			updateRepeatIndicator(getRepeatModePref());
        			
    				// Save the playlist again
    				savePlaylist();
    				
    				// Saving right after loading writes the list back with the current modes.
    				// Then, when shouldReceive holds, the service is given this playlist with its
    				// retry count reset.
    				if (shouldReceive)
    				{
	    				audioService.setPlaylist(playlist);
	    				audioService.retryCount = 0;
    				}
    				
    				updatePlayerControls();

    				// Set blinking based on service state
    				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
    				{
    					startBlinking();
    				}
        	    }
        	    return;
	    	}
	    	// PLAYLIST_NOT_LOADED starts a fresh expansion at once, along with its spinner.
	    	if ("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		// Schedule a feed load immediately
	    		startPlaylistExpand();
	    		return;
	    	}
	    	// Same handover as PLAYLIST_LOADED but without a separate save, since the expand
	    	// request already asks the manager to save. The spinner is stopped whether or not a
	    	// playlist arrived.
	    	if ("fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
				// Hand the new playlist to the service only if it has none or the same one
				boolean shouldReceive = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				// Get client's current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				
        	    // Replace current playlist with new Playlist
				Playlist newPlaylist = Audio46338_PlaylistManager.getLoadedPlaylist();
        	    if (newPlaylist != null)
        	    {
        	    	playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
        	    	// If service is connected, ensure it is playing the same playlist
					syncServicePlaylist(playlist);
	
        	    	// Rebuild and refresh the view
        	    	refreshPlaylistView();

        	    	// Update shuffle and repeat indicators
					updateShuffleIndicator(getShuffleModePref());
        			updateRepeatIndicator(getRepeatModePref());
        			
    				if (shouldReceive)
    				{
	    				audioService.setPlaylist(playlist);
	    				audioService.retryCount = 0;
    				}
        	    }
        	    
        	    // Indicate we are done reloading
        	    hideRefreshAction();
        	    return;
	    	}
	    	// Only ERROR reaches this block; PLAYLIST_SAVED needs no action.
	    	if (!"fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	    			&& "fr.norvivan.andalous.Audio46338.PlaylistManager.broadcast.ERROR".equals(action))
	    	{
        		// Get status
				String statusMessage = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
	        	if (statusMessage != null)
	        	{
	        		// valueOf throws for a status name that is not a PlaylistStatus constant.
	        		// Only ERROR_EXPANDING needs action here, stopping the spinner.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
	            	
	        		// Handle error
	        		switch (status)
	        		{
	        		case ERROR_SAVING:
	        		case ERROR_LOADING:
	        			break;
	        		case ERROR_EXPANDING:
	        	        // Indicate we are done reloading
	        	        hideRefreshAction();
	        			return;
	        		default:
	        			return;
	        		}
	        	}
	    	}
		}
	}

	/** Show the info dialog for a stream track on the UI thread. */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		// May be called from a download callback, so pending state is cleared at once and the
		// dialog work is posted to the UI-thread handler. The posted step swaps the loading dialog
		// for the info dialog, filled by setStreamTrackInfo and scrolled to the top.
		pendingMetadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_LOADING_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/** Clear the finished track info lookup (called by the track info helpers). */
	void clearAlbum()
	{
		pendingMetadataTask = null;
		pendingItem = null;
	}

	/** Start a newly shown track info at the top (called by the track info helpers). */
	void loadAlbumImage()
	{
		trackInfoScrollY = 0;
	}

	/** Nothing more to do here: onPrepareDialog fills dialog 2 (called by the track info helpers). */
	void refreshMainScreen()
	{
	}

	/** Fill the track info fields from a stream item and its server metadata. */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata info)
	{
		String shoutcastText;
		// StreamMetadata.empty() is compared by identity. Both it and null mean no server metadata.
		if (info != null && info != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
			// "Tune"; an empty song title leaves just the item title. The statistics lines show
			// online for a non-zero status, then listeners, peak, maximum and bitrate.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream items have no artist, album or year here, so those are emptied and
		// onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Prepare to show modal dialog, or update preparation had it already been created. */
	@Override
    protected void onPrepareDialog(int dialog_id, Dialog dialog)
    {
        super.onPrepareDialog(dialog_id, dialog);
        
        // Load dialog
        switch (dialog_id)
        {
            // The info dialog is filled only while showingTrackInfo is set and the view exists.
            // Each optional field shows its heading, divider and text together when non-empty and
            // hides all three otherwise. A missing title falls back to the no-title string.
            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                	// Set text for each TextView instance found in detail view with parsed track metadata
                	TextView box;
            		View heading, line;
                	box = (TextView)trackInfoView.findViewById(R.id.title_text);
                	if (box != null) 
                		box.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                	heading = trackInfoView.findViewById(R.id.artist_heading);
                	line = trackInfoView.findViewById(R.id.artist_line);
                	box = (TextView)trackInfoView.findViewById(R.id.artist_text);
                	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                	{
                		if (heading != null) 
                			heading.setVisibility(View.VISIBLE);
                		if (line != null) 
                			line.setVisibility(View.VISIBLE);
                		if (box != null) 
                		{
                			box.setText(trackInfoArtist);
                			box.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null) heading.setVisibility(View.GONE);
                		if (line != null) line.setVisibility(View.GONE);
                		if (box != null) box.setVisibility(View.GONE);
                	}
                	heading = trackInfoView.findViewById(R.id.album_heading);
                	line = trackInfoView.findViewById(R.id.album_line);
                	box = (TextView)trackInfoView.findViewById(R.id.album_text);
                	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                	{
                		if (heading != null) 
                			heading.setVisibility(View.VISIBLE);
                		if (line != null) 
                			line.setVisibility(View.VISIBLE);
                		if (box != null)
                		{
                			box.setText(trackInfoAlbum);
                			box.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null) heading.setVisibility(View.GONE);
                		if (line != null) line.setVisibility(View.GONE);
                		if (box != null) box.setVisibility(View.GONE);
                	}
                	heading = trackInfoView.findViewById(R.id.year_heading);
                	line = trackInfoView.findViewById(R.id.year_line);
                	box = (TextView)trackInfoView.findViewById(R.id.year_text);
                	if (trackInfoYear != null && trackInfoYear.length() > 0)
                	{
                		if (heading != null) 
                			heading.setVisibility(View.VISIBLE);
                		if (line != null) line.setVisibility(View.VISIBLE);
                		if (box != null)
                		{
                			box.setText(trackInfoYear);
                			box.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null) 
                			heading.setVisibility(View.GONE);
                		if (line != null) 
                			line.setVisibility(View.GONE);
                		if (box != null) 
                			box.setVisibility(View.GONE);
                	}
                	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                	line = trackInfoView.findViewById(R.id.shoutcast_line);
                	box = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                	{
                		if (heading != null) 
                			heading.setVisibility(View.VISIBLE);
                		if (line != null) 
                			line.setVisibility(View.VISIBLE);
                		if (box != null)
                		{
                			box.setText(trackInfoShoutcast);
                			box.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null) heading.setVisibility(View.GONE);
                		if (line != null) line.setVisibility(View.GONE);
                		if (box != null) box.setVisibility(View.GONE);
                	}
                	heading = trackInfoView.findViewById(R.id.description_heading);
                	line = trackInfoView.findViewById(R.id.description_line);
                	box = (TextView)trackInfoView.findViewById(R.id.description_text);
                	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                	{
                		if (heading != null) heading.setVisibility(View.VISIBLE);
                		if (line != null) line.setVisibility(View.VISIBLE);
                		if (box != null)
                		{
                			box.setText(trackInfoDescription);
                			box.setVisibility(View.VISIBLE);
                			
                			// Restore the saved scroll position of the description
                			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                			if (scrollView != null)
                			{
		    					scrollView.post(new Runnable()
		    					{
		    						@Override
		    						public void run()
		    						{
		    							scrollView.scrollTo(0, trackInfoScrollY);
		    						}
		    					});
                			}
                			return;
                		}
                	}
                	else
                	{
                		if (heading != null) heading.setVisibility(View.GONE);
                		if (line != null) line.setVisibility(View.GONE);
                		if (box != null) box.setVisibility(View.GONE);
                	}
                	return;
                }
               	break;
            }
            // Track info about selected item
            case TRACK_INFO_LOADING_DIALOG:
            {
            	// The loading dialog drives the lookup. A live stream is fetched from its URL only
            	// if isNewHtml calls it new; an asset is read from the APK through a file
            	// descriptor; anything else goes to UrlInfoTask. Each task is kept in
            	// pendingMetadataTask so the dialog's cancel listener can stop it.
            	final AudioItem item = pendingItem;
            	if (item != null)
            	{
                	// If Stream, check if we've seen this URL recently
                	if (item.type.isLiveStream())
                	{
                    	if (isNewHtml(item.uri))
                    	{
                    		pendingItem = item;
                    		
              				// Load the stream metadata from its URL
              				MetadataDownloader.DownloadListener trackInfoDoneListener = new MetadataDownloader.DownloadListener()
              				{
              					@Override
              					public void onMetadata(StreamMetadata info)
              					{
              						showTrackInfo(item, info);
              					}

              					@Override
              					public void onError(String url, int code)
              					{
              						// A stream without a usable 7.html (-1, -3) is not fetched again.
              						if (code == -1 || code == -3)
              							lastHtml = url;
              						showTrackInfo(item, StreamMetadata.empty());
              					}
              				};
              				StreamInfoTask urlInfoTask = new StreamInfoTask(trackInfoDoneListener);
                  			pendingMetadataTask = urlInfoTask;
                  			urlInfoTask.execute(new String[] {item.uri});
                  			return;
                    	}
                    	// StreamMetadata.empty() makes setStreamTrackInfo skip the statistics block.
                    	showTrackInfo(item, StreamMetadata.empty());
                    	return;
                	}
                	
					pendingItem = item;
            		InfoCallback trackInfoDoneListener = new InfoCallback()
            		{
            			@Override
            			public void onTrackInfo(final TrackInfo info)
            			{
            				pendingMetadataTask = null;
            				pendingItem = null;
            				handler.post(new Runnable()
            				{
            					@Override
            					public void run()
            					{
            						removeDialog(TRACK_INFO_LOADING_DIALOG);
            						trackInfoTitle = (info != null) ? info.title : item.title;
            						trackInfoAlbum = (info != null) ? info.album : item.album;
            						trackInfoArtist = (info != null) ? info.artist : item.artist;
            						trackInfoYear = (info != null) ? info.year : item.year;
            						trackInfoShoutcast = "";
            						trackInfoDescription = item.description;
            						trackInfoScrollY = 0;
            						showingTrackInfo = true;
            						showDialog(TRACK_INFO_DIALOG);
            					}
            				});
            			}
            		};
                	if (item.isAsset())
                	{
                		// Get data for a local asset
                		AssetMetadataTask assetInfoTask = new AssetMetadataTask(trackInfoDoneListener);
                		pendingMetadataTask = assetInfoTask;
        				try
        				{
        					String assetUrl = item.uri;
        					String assetFolder = (playlist != null) ? playlist.folder : null;
        					// Example: folder "clips" and URI "a.mp3" open "clips/a.mp3"; a null
        					// or empty folder opens "a.mp3" unchanged.
        					String assetPath = (assetFolder != null && "".equals(assetFolder) == false) ? assetFolder + "/" + assetUrl : assetUrl;
            				assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            				return;
						} 
        				catch (IOException e)
						{
							// If openFd fails, for example on a missing or compressed asset, the
							// pending lookup is dropped and the loading dialog is replaced by an
							// error toast.
							e.printStackTrace();
							pendingMetadataTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(TRACK_INFO_LOADING_DIALOG);
										Toast.makeText(Audio46338.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							return;
						}
                	}
                	
                	// Get metadata for a file
                	UrlInfoTask fileInfoTask = new UrlInfoTask(trackInfoDoneListener);
                	pendingMetadataTask = fileInfoTask;
                	fileInfoTask.execute(new String[] {item.uri});
                	return;
            	}
				// Without a pending item the loading dialog is closed with an error toast.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(TRACK_INFO_LOADING_DIALOG);
							Toast.makeText(Audio46338.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
            }
        }
    }

    /** Create modal dialogs that can be manipulated before showing. */
    @Override
    protected Dialog onCreateDialog(int dialog_id)
    {
    	Dialog dialog;
        // Load dialog
        switch (dialog_id)
        {
	        case TRACK_INFO_DIALOG:
	        {
	        	// The info view is inflated when the dialog is created and kept in trackInfoView,
	        	// where onPrepareDialog and onSaveInstanceState find its fields and scroll view.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	
	    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	               	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	            	{
	            		@Override
	                    public void onClick(DialogInterface dialog, int which)
	            		{
	            			// Notify activity we're no longer showing info dialog
	            			showingTrackInfo = false;
	            		}
	            	})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener()
	    			{
	    				@Override
		             	public void onCancel(DialogInterface dialog)
	    				{
	            			// OK and cancel both clear showingTrackInfo, so a later save does not
	            			// record the dialog as open.
	            			showingTrackInfo = false;
	    				}
	    			})
	    			.create(); 
        		break;
	        }
	        case TRACK_INFO_LOADING_DIALOG:
	        {
	        	// Cancelling the progress dialog stops a running lookup and removes the dialog, so
	        	// the next request creates a new one; with no task running, cancelling only
	        	// dismisses it.
	        	ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
					@Override
					public void onCancel(DialogInterface cancelDialog)
					{
						if (pendingMetadataTask != null)
						{
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_LOADING_DIALOG);
						}
					}
	    		});
	    		dialog = progressDialog;
	    		break;
	        }
			default:
				dialog = super.onCreateDialog(dialog_id);
        }
        return dialog;
    }

	/** Updates the seek bar and elapsed time once a second while playing. */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
	        // Stops when the service is gone or onStop cleared the seek bar. A position of -1 goes
	        // to the bar as is but shows as 0:00. It reposts itself after 1000 ms only while the
	        // service is playing, so a pause ends the chain.
	        if (audioService != null)
			{
		        if (seekBar == null) 
		        	return;
				
		        int progress = audioService.getCurrentPosition();
				if (progress != -1 )
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
    };

	/** Set up playlist user interface elements. Use this method to set the activity's Playlist instance. */
	private void refreshPlaylistView()
	{
		// Set up the playlist display
		if (recyclerView == null)
			return;
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null)
		{
            // Specify an adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46338));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scrolls to the row saved by savePlaylistPosition, or to 0 if none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scroll to the proper location in the list
			int curListIndex = prefs.getInt("listIndex", 0); 
			if (layoutManager != null)
				layoutManager.scrollToPosition(curListIndex);
		}
		// Autoplay starts only when the service is stopped or paused on another playlist. Example:
		// with the service paused on this playlist nothing plays, but autoPlayPending is still
		// cleared. An intent track clears autoPlayTrack whether or not it played.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0) 
			{
				boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayPending == false)
					return;
				
				boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private void updatePlayerControls()
	{
    	// The seek bar is looked up afresh on each call; without it nothing is updated.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) 
        	return;
        
        boolean connected = audioService != null;
        boolean sameStream = connected && isPlayingThisPlaylist();
        // When the service is missing or holds another playlist, the controls go back to the
        // no-track state and the list is redrawn.
        if (!connected || !sameStream)
        {
        	seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
		    
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
    		{
				adapter.notifyDataSetChanged();
    		}
        }
        else
        {
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced by the service's text only when there is no title view
				// yet, no text, or the placeholder; otherwise an error message or restored title
				// is kept.
				if (trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
		    	int progress = audioService.getCurrentPosition();
				if (progress != -1 )
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					progress = 0;
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				// A duration of -1 is shown as 0:00.
				setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
				// Starts the once-a-second updater while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Attach handler
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only when the service holds this playlist; the
					// time label follows the thumb in both cases.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
					    }
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// Pause is offered only while the service is actually playing.
			updatePlayPauseButtons(audioService.isPlaying());
        }
	}
	
	/** Play clicked track. */
	private void playTrack(int itemIndex)
	{
		if (playlist != null)
		{
			// The cursor moves first, so the playlist handed to the service starts at the chosen
			// row. The item comes from the adapter, so nothing plays before refreshPlaylistView
			// has attached one, or without a service.
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
	    	audioService.retryCount = 0;
	    	audioService.setAutoPlay(false);

	    	// Send message to service to start playing
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", itemIndex);
			startService(intent);
	    	
	    	// The cached title view is dropped, so the next setTrackTitle looks it up again.
	    	trackTitleView = null;
	    	
			// When the service is not bound yet, the play intent also serves as the bind intent,
			// and onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
		    	// Connect to service; controls are refreshed once it is connected
		    	serviceBinding = true;
		    	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		    	return;
			}
			
			// Update app UI to match service state
    		updatePlayerControls();
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/** Updates the player controls from the audio service's broadcasts. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	// Events are dropped unless the service holds this playlist, so broadcasts about
	    	// another playlist change nothing here.
	    	if (!isPlayingThisPlaylist()) return;
	    	
	    	// Player state changed
	    	if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		String state = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
	    		intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
	    		// valueOf throws for a name that is not a PlaybackState constant, and for a null
	    		// extra.
	    		switch (AudioService.PlaybackState.valueOf(state))
	    		{
	    		// Preparing shows the new title and the pause button with the position at zero.
	    		// Stopped resets the bar and blanks a real title. Playing refreshes all controls.
	    		// Paused shows play and blinks the time. The list is redrawn after every state
	    		// change.
	    		case Preparing:
	    			if (audioService != null)
	    			{
	    				setTrackTitle(audioService.getNowPlayingText());
	    			}
	    			updatePlayPauseButtons(true);
	    			stopBlinking();
	    			if (seekBar != null)
	    			{
		    			seekBar.setProgress(0);			
	    			}
	    			setCurrentTimeText("0:00");
	    			break;
	    		case Stopped:
	    			resetSeekBar();
	    			updatePlayPauseButtons(false);
	    			stopBlinking();
	    			// A real title is blanked on stop, but the no-track placeholder is left as it
	    			// is.
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    			{
		    			setTrackTitle("");
	    			}
	    			break;
	    		case Playing:
				    updatePlayerControls();
				    updatePlayPauseButtons(true);
				    stopBlinking();
	    			break;
	    		case Paused:
	    			updatePlayPauseButtons(false);
	    			startBlinking();
	    			break;
	    		default:
	    			break;
	    		}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
	    			adapter.notifyDataSetChanged();
    			return;
			}
	    	// Playback position changed
	    	if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action))
	    	{
				if (seekBar != null)
				{
					// A missing position extra is read as 0.
					int position = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
	    	}
	    	// Receives a short string showing name of current track
	    	if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		String text = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
	    		// Empty text becomes the placeholder. While the service is stopped and a real
	    		// title shows, new text is blanked instead, matching the Stopped handling.
	    		if (text == null || text.length() == 0)
	    		{
	    			text = getString(R.string.no_track);
	    		}
	    		else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
	    				&& statusText != null && !statusText.equals(getString(R.string.no_track)))
	    		{
	    			text = "";
	    		}
	    		setTrackTitle(text);
	    		return;
	    	}
	    	// Player reported an error
	    	if (!"fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)
	    			&& "fr.norvivan.andalous.broadcast.ERROR".equals(action))
	    	{
				// Tell user what happened
				String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
	    	}
	    }
	}
}
