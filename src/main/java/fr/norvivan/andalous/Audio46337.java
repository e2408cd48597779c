/*
 * Drives an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and mirrors its state in the seek bar, time labels, title, play/pause buttons and
 * shuffle and repeat indicators. Playlists are either built directly from resource arrays or
 * loaded, expanded and saved by Audio46337_PlaylistManager, which reports back through local
 * broadcasts handled by the inner receivers. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them. Many UI paths act only while the shown
 * playlist is the one the service holds. Shuffle and repeat modes persist in shared preferences,
 * and the context menu offers track info, tone setting, sharing and cache actions.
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
import android.text.TextUtils;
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

public class Audio46337 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean audioEnabled = true;
	/**
	 * Obtained in onCreate; all three receivers are registered with it in onStart and removed in
	 * onStop, so broadcasts reach this screen only between those two calls.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Bound audio playback service
	 */
	private AudioService audioService;

	/**
	 * Bound audio cache service
	 */
	private AudioCacheService cacheService;
	/**
	 * Set true when cacheConnection connects and false when it disconnects.
	 */
	private boolean cacheBound;

	/**
	 * Decides whether the parent activity can be reached
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Receiver to handle AudioService broadcasts
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver to handle SetRingtoneService broadcasts
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receiver to handle PlayListManager broadcasts
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receiver to handle SetRingtoneService broadcasts
	 */
	@SuppressWarnings("WeakerAccess")
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
		 * unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET".equals(action))
				"fr.norvivan.andalous.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * PlayList Manager (Save & Load)
	 */
	@SuppressWarnings("WeakerAccess")
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED adopt the manager's loaded playlist, NOT_LOADED falls back to
		 * expanding from the resource arrays, and EXPANDED or an ERROR carrying ERROR_EXPANDING
		 * ends the refresh animation that expandPlaylist started.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced below: true when the service has
				// no playlist or holds one with the same identity as the old shown playlist. After
				// the swap the comparison would be made against the new object instead.
				boolean wasPlaying =
						((audioService != null) &&
								((audioService.getPlaylist() == null) ||
										(audioService.getPlaylist().isSameAs(playlist))));

				// The current modes are read before the swap and copied onto the loaded playlist,
				// so the user's stored shuffle and repeat choice wins over whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result leaves the shown playlist, the adapter and the service untouched.
				Playlist newPlaylist = Audio46337_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's playlist is swapped before the adapter is rebuilt, so the new
					// playlist's current index already points at the playing track when the rows
					// are drawn.
					swapServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path writes the playlist back; the EXPANDED path skips this
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					// Handing the new object to the service again resets retryCount, so playback
					// continues on the adopted playlist rather than the replaced one.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					// refreshPlaybackUi does not start the blinker itself, so a session found
					// paused on this playlist restarts the blinking time label here.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying =
						((audioService != null) &&
								((audioService.getPlaylist() == null) ||
										(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio46337_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					swapServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs whether or not a playlist came back, so a failed or empty expansion still
				// stops the spinner.
				stopRefreshAnimation();
			}
			else if ("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do...
			}
			else if ("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant; a missing extra is ignored,
				// while a name that is not a constant makes valueOf throw
				// IllegalArgumentException.
				String errorStr = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS");
				if (errorStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					// Only an expansion error has UI to undo; loading and saving errors leave the
					// screen as it is.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}

	}

	/**
	 * Audio Service Handler for broadcasts
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are dropped unless the shown playlist is the service's, so playback started
		 * from another playlist does not move these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("fr.norvivan.andalous.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// on an unknown name.
				String newState = intent.getStringExtra("fr.norvivan.andalous.extra.STATE");
				intent.getIntExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
				switch (state)
				{
					// Stopped zeroes the progress and shows Play; the title is blanked only when
					// something other than the no-track text is displayed.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(fr.norvivan.andalous.R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the upcoming track's text and the Pause button before the
					// duration is known, and zeroes the bar and label.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Playing reloads duration, position and title from the service through
					// refreshPlaybackUi, which also schedules the once-a-second progress updater.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
					}
					break;
					// Paused shows Play and blinks the current time label; the other states call
					// stopTitleBlink, which leaves the label visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
				}

				// The rows are redrawn after every state change so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("fr.norvivan.andalous.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra drives both the bar and the label, so it shares the unit
					// of getDuration, which refreshPlaybackUi uses as the bar's maximum.
					int seekPosition = intent.getIntExtra("fr.norvivan.andalous.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text becomes the no-track string. A real text arriving while the
				// service is stopped and a title is already shown blanks the title instead,
				// matching what the Stopped case shows.
				String nowPlaying = intent.getStringExtra("fr.norvivan.andalous.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(fr.norvivan.andalous.R.string.no_track);
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						((statusText != null) && (!statusText.equals(getString(fr.norvivan.andalous.R.string.no_track)))))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"fr.norvivan.andalous.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.norvivan.andalous.broadcast.ERROR".equals(action))
			{
				// An ERROR broadcast with a message shows that message in the title line; without
				// a message the title stays as it was.
				String errorMessage = intent.getStringExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Async Task for CacheService
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks the playlist off the main thread and reconciles each item's cache record with the
		 * disk and the player, returning true when any record changed so onPostExecute redraws the
		 * list. The loop checks isCancelled on each step, so the cancel in onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Network state is read once per run, so every item in the walk is judged against
				// the connection found at its start.
				boolean onWifi = NetworkState.isWifi();
				boolean allowDownloads = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// Items are matched against the service's current item only when this playlist
					// is the service's; otherwise the comparison is made against
					// AudioItem.empty().
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem =
							isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int index = 0, nItems = activity.playlist.size();
						index < nItems && !isCancelled();
						index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String asset = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// An item flagged as downloaded loses the flag when not on Wi-Fi or
							// its cached file name is empty or missing on disk.
							if (activity.cacheService.isDownloaded(asset))
							{
								CacheItem itemInfo = activity.cacheService.getCacheItem(asset);
								// Example: on Wi-Fi, with fileName set but the file deleted from
								// the cache folder, exists() is false, so setDownloaded(asset,
								// false) runs and updated becomes true, which redraws that row.
								if (itemInfo.downloaded)
								{
									if (!onWifi ||
											!(activity.cacheService != null &&
													  (itemInfo.fileName != null) &&
													  (itemInfo.fileName.length() > 0) &&
													  ((new File(activity.cacheService.getCachedPath(itemInfo.fileName))).exists())))
									{
										activity.cacheService.setDownloaded(asset, false);
										updated = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in the DOWNLOADED state without the downloaded flag
									// is repaired either way: the flag is set when on Wi-Fi with
									// an existing file, otherwise the state drops to NONE, and the
									// list is refreshed in both cases.
									if (onWifi &&
											activity.cacheService != null &&
											(itemInfo.fileName != null) &&
											(itemInfo.fileName.length() > 0) &&
											(new File(activity.cacheService.getCachedPath(itemInfo.fileName))).exists())
									{
										activity.cacheService.setDownloaded(asset, true);
									}
									else
									{
										activity.cacheService.setItemStatus(asset, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = itemInfo.state;
								// A QUEUED item is passed to the download queue only while
								// downloads are allowed, the item is cacheable and it is not a
								// live stream.
								if (allowDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.queueDownload(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark is demoted to STOPPED on every
									// row except the service's current item of this playlist.
									if (!(isCurrentItem && isCurrentPlaylist))
									{
										activity.cacheService.setItemStatus(asset, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// This step runs whether or not the item is cached: the current item's
							// status follows the player, STREAMING or PLAYING while playing and
							// PAUSED while paused, and a stopped player leaves it unchanged.
							if (isCurrentPlaylist)
							{
								if (isCurrentItem)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setItemStatus(asset, CacheItem.CacheState.STREAMING);
											updated = true;
										}
										else
										{
											activity.cacheService.setItemStatus(asset, CacheItem.CacheState.PLAYING);
											updated = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(asset, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				}

				else
				{
					// Without a bound player only the downloaded flag and the DOWNLOADED state are
					// reconciled; download queueing and playing marks are skipped.
					for (int index = 0, nItems = activity.playlist.size();
						 index < nItems && !isCancelled();
						 index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String asset = item.uri;
							if (activity.cacheService.isDownloaded(asset))
							{
								CacheItem itemInfo = activity.cacheService.getCacheItem(asset);
								if (itemInfo.downloaded)
								{
									if (!onWifi ||
											!(activity.cacheService != null &&
													  (itemInfo.fileName != null) &&
													  (itemInfo.fileName.length() > 0) &&
													  ((new File(activity.cacheService.getCachedPath(itemInfo.fileName))).exists())))
									{
										activity.cacheService.setDownloaded(asset, false);
										updated = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi &&
											activity.cacheService != null &&
											(itemInfo.fileName != null) &&
											(itemInfo.fileName.length() > 0) &&
											(new File(activity.cacheService.getCachedPath(itemInfo.fileName))).exists())
									{
										activity.cacheService.setDownloaded(asset, true);
									}
									else
									{
										activity.cacheService.setItemStatus(asset, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// The Boolean is the task's result object, handed to onPostExecute on the main thread.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the run changed a record, the task was not cancelled
			// and the list view exists.
			Boolean updated = (Boolean)result;

			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * The activity whose playlist and services the background walk reads.
		 */
		Audio46337 activity;
	}

	/**
	 * Constructed with the activity on the main thread, so runnables posted from the track info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shuffle and repeat modes live in this named private store, apart from getPreferences, which
	 * holds the list offset and playback state.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("fr.norvivan.andalous.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Linear layout manager for (RecyclerView)
	 */
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; savePlaybackState reads the first fully visible row from it and
	 * setupRecyclerAdapter scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog is up; it is saved across recreation, and onCreate then
	 * loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Set in onCreateOptionsMenu only when a refresh action is needed; while it is null,
	 * startRefreshAnimation just records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it is
	 * set.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once by
	 * whichever of onServiceConnected and setupRecyclerAdapter sees both service and playlist,
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Scroll offset of the track info text, saved across recreation and reapplied in
	 * onPrepareDialog; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields hold what the info dialog shows; fillTrackInfo or the file info
	 * callback fills them, and onSaveInstanceState keeps them so a recreated dialog shows the same
	 * values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is pending; onCreate treats that like an open dialog, and
	 * onPrepareDialog starts the fetch for this item.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * URL recorded by the metadata listener after error code -3 or -1; a later info request for
	 * the same URL skips the download and shows empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission flow runs, -1
	 * otherwise; paired with pendingTrackPosition so the request can resume when the system screen
	 * or dialog returns.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackPosition = -1;
	/**
	 * When true the playlist is loaded or expanded through the manager service instead of built in
	 * place, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	/**
	 * True on a first launch not opened from a notification; lets track 0 start once service and
	 * playlist are both ready, then it is cleared.
	 */
	private boolean startAutoPlay;
	/**
	 * Cancelled and cleared in onStop so a background walk does not outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Mirrors the title last set through setTrackTitle; compared with the no-track string to tell
	 * whether a real title is shown, and saved across recreation.
	 */
	private String statusText;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * -1 until onCreate fills it from AppColors.getDefault; share fallbacks pass it to
	 * AppColors.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType audioStreamType = PlayerType.STREAM;
	/**
	 * Feature switches: each context menu entry is added, and each of its handlers acts, only
	 * while its switch is true; shareMenuEnabled governs the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The playlist shown by this activity
	 */
	private Playlist playlist;

	/**
	 * Task that fetches the track info
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController boundCache;

	@Override
	protected void setContentView()
	{
		// Inflates audio_main; the player controls are added afterwards from a ViewStub in
		// onCreate.
		setContentView(fr.norvivan.andalous.R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(fr.norvivan.andalous.R.string.Audio46337_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(fr.norvivan.andalous.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * seekBar and trackTitleView are cleared in onStop and looked up again on use; the other view
	 * fields keep their first lookup.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tints for active and inactive controls; applyToolbarColor replaces them, so these start
	 * values last only until it finds a toolbar theme or receives a text color.
	 */
	private int enabledColor = 0xdfffffff;
	private int disabledColor = 0xdfffffff;

	/**
	 * Shows exactly one of Play and Pause. A playing request counts only when the shown playlist
	 * is the service's, so playback of another playlist leaves Play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(fr.norvivan.andalous.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(fr.norvivan.andalous.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * statusText is updated even when the view is missing, so the no-track comparisons elsewhere
	 * and the saved instance state still see the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(fr.norvivan.andalous.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Used for the Stopped state; also looks up the seek bar if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(fr.norvivan.andalous.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Only SHUFFLE gets the enabled tint; SEQUENTIAL and any other mode reset the icon and use the
	 * dimmed tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(fr.norvivan.andalous.R.id.indicator_shuffle);
		if (indicator == null)
			return;
		switch (shuffleMode)
		{
			case SEQUENTIAL:
			{
				indicator.setImageDrawable(getResources().getDrawable(fr.norvivan.andalous.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE:
			{
				indicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				indicator.setImageDrawable(getResources().getDrawable(fr.norvivan.andalous.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
	 * by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(fr.norvivan.andalous.R.id.indicator_repeat);
		if (indicator == null)
			return;
		switch (repeatMode)
		{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(fr.norvivan.andalous.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(fr.norvivan.andalous.R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(fr.norvivan.andalous.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(fr.norvivan.andalous.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Worked example: title "Intro" with artist "Band" gives "Intro (Band)"; adding album "Live"
	 * gives "Intro (Live, Band)". Web links append their source after a space. An empty text
	 * stays empty, so the callers fall back to the app name.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		// The assembled text is wrapped in the listening_to string resource at the end; only an
		// empty result is returned unwrapped.
		String playing = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				// Now Playing: Title (Album, Artist, Year)

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// With a year alone, for example title "Intro" and year "1999", the text becomes
				// "Intro (1999)"; with none of album, artist or year, it is the bare title.
				if (hasAlbum || hasArtist || hasYear)
				{
					playing = itemTitle + " (";
					if (hasAlbum)
					{
						playing += album;
						if (hasArtist)
							playing += ", " + artist;
						if (hasYear)
							playing += ", " + year;
					}
					else if (hasArtist)
					{
						playing += artist;
						if (hasYear)
							playing += ", " + year;
					}
					else if (hasYear)
						playing += year;
					playing += ")";
				}
				else
					playing = itemTitle;

				if (item.isRemote())
				{
					// Append the track's source
					if (playing.length() > 0)
						playing += " ";
					playing += item.uri;
				}
			}
			else
			{
				// No title: use the source
				String source = item.uri;
				// A missing title together with a null or empty URI leaves the text empty.
				if (source != null && source.length() > 0)
					playing = item.uri;
			}
		}
		if (playing.length() == 0)
			return playing;
		return getString(fr.norvivan.andalous.R.string.listening_to, playing);
	}

	/**
	 * The manager service receives the JSON file name and maxAgeMillis under the MAX_AGE_MILLISECS
	 * extra; its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent savedPlaylistService =
				new Intent("fr.norvivan.andalous.Audio46337.PlaylistManager.action.LOAD",
						null,
						this,
						Audio46337_PlaylistManager.class);
		savedPlaylistService.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46337_playlist.json");
		savedPlaylistService.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(savedPlaylistService);
	}

	/**
	 * Updates the seek bar and the current time once a second while playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself on the seek bar only while the service reports playing, so it stops
		// by itself after pause or stop. A position of -1 is written to the bar as is and shown as
		// 0:00.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Blinks the current time while paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the label; blinkVisible holds the visibility to apply next and starts
		// false, so the first tick hides the label.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	private boolean serviceBound = false;
	private boolean bindingRequested = false;

	/**
	 * Leaves the label visible even when the blink stopped on a hidden tick; nothing happens
	 * before currentTimeView has been looked up.
	 */
	private void stopTitleBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False with no bound service or no playlist; otherwise the shown playlist is compared with
	 * the service's by isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
					   playlist != null &&
					   playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Puts an indeterminate progress view in place of the refresh icon; before the menu exists it
	 * only records the request.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, fr.norvivan.andalous.R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also cancels a deferred request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * The playlist travels through the manager's static setLoadedPlaylist slot, not the intent, so
	 * it is set before the service is started.
	 */
	private void savePlaylist()
	{
		// Save the playlist to the file.
		Intent saveService =
				new Intent("fr.norvivan.andalous.Audio46337.PlaylistManager.action.SAVE",
						null,
						this,
						Audio46337_PlaylistManager.class);
		saveService.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46337_playlist.json");
		Audio46337_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveService);
	}

	/**
	 * Updates the player controls from the audio service
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(fr.norvivan.andalous.R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);
				// With a track, the bar's maximum is the service duration, and the title is taken
				// from the service only when none or the no-track text is shown.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(fr.norvivan.andalous.R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 is shown as 0 and 0:00; a duration of -1 likewise shows
					// 0:00 as the total.
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// Installed on every call. User drags seek the service only while it plays this
				// playlist, but the label follows the drag whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without a session on this playlist the controls take an idle look: bar disabled,
				// times at zero, no-track title, blink stopped and list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(fr.norvivan.andalous.R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Before Android M no runtime grant exists for writing system settings, so the check passes;
	 * later versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this)));
	}

	/**
	 * A null TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
	 * false, which hides the ringtone entry and blocks ringtone setting.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean isDifferentFromLastBad(String url)
	{
		// True unless this URL is the one last found to return an HTML page.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream
	 * and, for ringtones, a phone. Each failure shows its own toast; only when all pass does
	 * SetRingtoneService start with the item, folder and tone type.
	 */
	private void startSetRingtoneService(int actualPosition, int settingsType)
	{
		// Setting a tone needs writable external storage.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
						   getString(fr.norvivan.andalous.R.string.unable_to_set_no_external_storage, getSetTypeLabel(settingsType)),
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = (playlist.isValidIndex(actualPosition) ?
									  playlist.getItem(actualPosition) : null);
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
								   getString(fr.norvivan.andalous.R.string.unable_to_set_live_stream, getSetTypeLabel(settingsType)),
								   Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && settingsType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
						   fr.norvivan.andalous.R.string.unable_to_set_ringtone_on_wifi,
						   Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", settingsType);
					startService(serviceIntent);
				}
			}
			else
				Toast.makeText(this, fr.norvivan.andalous.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, fr.norvivan.andalous.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers pass only the three types used here.
	 */
	private String getSetTypeLabel(int settingsType)
	{
		int stringID;
		switch (settingsType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringID = fr.norvivan.andalous.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringID = fr.norvivan.andalous.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringID = fr.norvivan.andalous.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + settingsType);
		}
		return getString(stringID);
	}

	/**
	 * Stores the pending code and position, then explains the need in a dialog. OK opens the
	 * system write-settings page for this package with request code 50, which onActivityResult
	 * matches to resume setTrackAs; cancel, any other button or dismissal resets the pending pair
	 * to -1.
	 */
	private void requestWriteSettingsPermission(int code, int actualPosition)
	{
		pendingPermissionCode = code;
		pendingTrackPosition = actualPosition;
		showConfirmDialog(
				getString(fr.norvivan.andalous.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Open the settings page of this app.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:fr.norvivan.andalous"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Forget pending requests and get out of here.
							pendingPermissionCode = pendingTrackPosition = -1;
							break;
						default:
							pendingPermissionCode = pendingTrackPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = pendingTrackPosition = -1;
					}
				});
	}

	/**
	 * Second gate after write-settings: needs WRITE_EXTERNAL_STORAGE. If granted, codes 1, 2 and 3
	 * start ringtone, notification or alarm setting at once and the pending pair is cleared;
	 * otherwise a permission request follows and onRequestPermissionsResult finishes using the
	 * stored position.
	 */
	private void setTrackAs(int requestCode, int actualPosition)
	{
		pendingPermissionCode = requestCode;
		pendingTrackPosition = actualPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
			case 1:
				startSetRingtoneService(actualPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(actualPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(actualPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionCode = pendingTrackPosition = -1;
		}
		else
		{
			// When the system says a rationale is due, it is shown first and OK issues the request
			// with the pending code; otherwise the request is made at once with requestCode, which
			// has the same value.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(fr.norvivan.andalous.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// We just need to execute the request.
									ActivityCompat.requestPermissions(Audio46337.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},  // request specific permission
											pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Forget pending requests and get out of here.
									pendingPermissionCode = pendingTrackPosition = -1;
									break;
								default:
									pendingPermissionCode = pendingTrackPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = pendingTrackPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},  // request specific permission
						requestCode);
			}
		}
	}

	/**
	 * A single Toast is reused, so each new message replaces the previous one's text.
	 */
	private Toast toast = null;

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the shown playlist and separately to the service's playlist. When both
	 * already have the same order, for example because the service holds this very object, the
	 * service's copy is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				currentPlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE &&
					!((playlist != null) && currentPlaylist.hasSameOrder(playlist)))
				{
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored by enum name so getShuffleMode can read it back with valueOf; a stored
				// name that no longer matches a constant would make that read throw.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (!((message == null) || (message.length() == 0)))
			showToast(message);
	}

	/**
	 * The service gets the mode through setRepeatMode and the shown playlist through its field,
	 * then the name is stored under REPEAT_MODE and an optional toast shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (!((message == null) || (message.length() == 0)))
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissal by back or an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setNegativeButton(android.R.string.cancel, onClickListener)
					.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Moves the playing track's position into the new playlist and hands it to the audio service.
	 */
	private void swapServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// When the service still holds the old shown playlist, the index step is skipped.
				// When it holds some other playlist that is not the same as the new one, the
				// method returns and the service keeps its playlist.
				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;
					// The old index is kept only while it still points at the service's current
					// item; otherwise the item is looked up in the new list by identity, then by
					// URI. Example: old index -1 and the current item at position 2 of the new
					// list give trackIndex 2.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
							(!AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// An index outside the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's playback state whether or not the index
				// step ran.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The service is taken from the binder's serviceReference, the controls are refreshed,
		// then playlists are reconciled: an empty service gets ours without autoplay, and a
		// service holding the same playlist lends us its object. A service busy with another
		// playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cast the IBinder and get myService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Hand our playlist to the service, or adopt the service's copy of it.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					boolean samePlaylist = playlist.isSameAs(currentPlaylist);
					if (samePlaylist)
					{
						// Sharing one object means index and order changes made here are seen by
						// the service without another setPlaylist.
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				// An explicit track from the launching intent wins over plain autoplay. Both are
				// cleared so a later reconnect does not start playback again. Either starts only a
				// stopped service or one paused on another playlist.
				boolean serviceIdle = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (serviceIdle)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startAutoPlay = false;
				}
				else if (startAutoPlay)
				{
					if (serviceIdle)
						playTrackAt(0);
					startAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Marks the index current, then, if the adapter has an item there and a service is bound,
	 * hands the playlist over and starts the play action with TRACK_INDEX. The same intent is used
	 * to bind when not yet bound; otherwise the controls refresh at once.
	 */
	private void playTrackAt(int actualPosition)
	{
		if (playlist != null)
			playlist.setCurrentIndex(actualPosition);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(actualPosition) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent joinIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			joinIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", actualPosition);
			startService(joinIntent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindingRequested = true;
				bindService(joinIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Switches the cache service to the shared audio_cache.dat and preloads this screen's own
		// cache file.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Audio46337_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			boundCache = null;
		}
	};

	/**
	 * Sets up controls and list, restores saved fields, reads autoplay hints from the intent, then
	 * either builds the playlist from resource arrays or asks the manager service to load it. Both
	 * are skipped while the manager is still busy from an earlier instance, whose broadcast will
	 * deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(fr.norvivan.andalous.R.string.Audio46337_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(fr.norvivan.andalous.R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(fr.norvivan.andalous.R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(fr.norvivan.andalous.R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is used here and in the receivers without a null check, so audio_main must
		// contain the recycler view.
		recyclerView = (RecyclerView) findViewById(fr.norvivan.andalous.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppColors.getDefault(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// Track info counts as pending when the dialog was open or a fetch was running; either
			// way the playlist load below asks for a maximum age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		// Autoplay from track 0 is allowed only on a fresh start: not after recreation and not
		// when a notification opened the screen.
		startAutoPlay = (savedInstanceState == null) && !fromNotification;

		if (!Audio46337_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					fr.norvivan.andalous.R.array.Audio46337_track_types,
					fr.norvivan.andalous.R.array.Audio46337_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86400000 ms, 24 hours, in the normal case and 0 while track
				// info is open or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built in place from the four resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio46337/playlist_384734_266178_46337";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						fr.norvivan.andalous.R.array.Audio46337_track_files,
						fr.norvivan.andalous.R.array.Audio46337_track_titles,
						fr.norvivan.andalous.R.array.Audio46337_track_descriptions,
						fr.norvivan.andalous.R.array.Audio46337_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupRecyclerAdapter();
			}
		}
		else
		{
			// After recreation playlistExpandable comes from the saved state; on a fresh start it
			// is computed again.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						fr.norvivan.andalous.R.array.Audio46337_track_types,
						fr.norvivan.andalous.R.array.Audio46337_track_files);
			// The spinner resumes only for a running expansion, not for a plain load.
			if (Audio46337_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(fr.norvivan.andalous.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Play, Pause and Stop send intents to a bound service and do nothing without one. Prev and
	 * Next go to the service only while it plays this playlist; otherwise they move the shown
	 * playlist's index and redraw, or toast when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == fr.norvivan.andalous.R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the shown playlist to the service first, so pressing it on a
					// screen whose playlist is not playing switches playback to this one.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The shown playlist's current index selects the track, or 0 when there is no
					// playlist.
					intent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
					startService(intent);

					// LogTitle: OnClick:Play
					getEventName();
					getActivityTitleForAnalytics();
				}

			}
			else if (id == fr.norvivan.andalous.R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == fr.norvivan.andalous.R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == fr.norvivan.andalous.R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, fr.norvivan.andalous.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == fr.norvivan.andalous.R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, fr.norvivan.andalous.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == fr.norvivan.andalous.R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(fr.norvivan.andalous.R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(fr.norvivan.andalous.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == fr.norvivan.andalous.R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(fr.norvivan.andalous.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(fr.norvivan.andalous.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(fr.norvivan.andalous.R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other row is played through playTrackAt.
		int actualPosition = position;
		if (actualPosition < 0)
			return;
		playTrackAt(actualPosition);

		// LogTitle: OnItemClick: Position
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The scroll offset is read from the live view only while the dialog shows, otherwise the
		// last stored value is kept. Keys must match those read in onCreate, including
		// LastBad7Html as spelled.
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(fr.norvivan.andalous.R.id.scrollview);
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Cancels an unfinished track info fetch, stops the blinker and drops the service reference;
	 * unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		if (blinker != null)
			blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The action goes in the group ID. Entries appear only for a valid index and for switched-on
	 * features, and the ringtone entry also needs a phone; a null item gets the generic header and
	 * no track info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		int position = index;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// The item ID carries the track's position in the playlist
				menu.add(MENU_TRACK_INFO, position, 0, fr.norvivan.andalous.R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(fr.norvivan.andalous.R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhoneService())
				menu.add(MENU_RINGTONE, position, 0, fr.norvivan.andalous.R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_NOTIFICATION, position, 0, fr.norvivan.andalous.R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_ALARM, position, 0, fr.norvivan.andalous.R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_SHARE, position, 0, fr.norvivan.andalous.R.string.audio_context_menu_share);
		}
	}

	/**
	 * Keeps the share item as an always-shown toolbar action or removes it, and keeps the refresh
	 * item only while needRefreshAction is set; a deferred refresh animation starts here once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(fr.norvivan.andalous.R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(fr.norvivan.andalous.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(fr.norvivan.andalous.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(fr.norvivan.andalous.R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(fr.norvivan.andalous.R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(fr.norvivan.andalous.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(fr.norvivan.andalous.R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? fr.norvivan.andalous.R.id.shuffle_mode_off : fr.norvivan.andalous.R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(fr.norvivan.andalous.R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = fr.norvivan.andalous.R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					checkedId = fr.norvivan.andalous.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = fr.norvivan.andalous.R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave handled false so the superclass also sees them; repeat entries count
	 * as handled only with a playlist. Unknown ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case fr.norvivan.andalous.R.id.goto_current_track:
			Toast.makeText(this, fr.norvivan.andalous.R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case fr.norvivan.andalous.R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case fr.norvivan.andalous.R.id.share:
		{
			String shareText = "";
			// While the service has a track, the text comes from its now-playing text plus the URI
			// for remote items; else from the shown playlist's current item; an empty result falls
			// back to a text naming the app.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) &&
						(title.length() > 0) &&
						(!title.equals(getString(fr.norvivan.andalous.R.string.no_track))))
				{
					shareText = getString(fr.norvivan.andalous.R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = getNowPlayingText(playlist.getCurrentItem());
			// The fallback text names the app.
			if (shareText.length() == 0)
				shareText = getString(fr.norvivan.andalous.R.string.listening_to, AppColors.getAppName(this, accentColor));

			// Share as plain text
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
		}
		break;
		case fr.norvivan.andalous.R.id.refresh:
			// Force a refresh of the playlist
			savePlaybackState();
			expandPlaylist();

			// LogTitle: OnOptionsItemSelected: Refresh
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case fr.norvivan.andalous.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case fr.norvivan.andalous.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case fr.norvivan.andalous.R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case fr.norvivan.andalous.R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case fr.norvivan.andalous.R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the two managed dialogs: the info dialog around a freshly inflated trackInfoView,
	 * whose OK and cancel clear showingTrackInfo, and an indeterminate progress dialog whose
	 * cancel stops the fetch and removes the dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			android.support.v7.app.AlertDialog.Builder trackInfoBuilder;
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(fr.norvivan.andalous.R.layout.audio_track_info, null);
			trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);

			trackInfoBuilder
					.setTitle(fr.norvivan.andalous.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
			return trackInfoBuilder.create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(fr.norvivan.andalous.R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * With real stream metadata the title gets the stream's song title after a blank line, and the
	 * stream block lists status, listeners, peak, maximum and bitrate; with null or
	 * StreamMetadata.empty() only the item title is used. Artist, album and year are set empty
	 * here.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastInfo;
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? fr.norvivan.andalous.R.string.metadata_status_online
							: fr.norvivan.andalous.R.string.metadata_status_offline)).append(newline)
					.append(getString(fr.norvivan.andalous.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(fr.norvivan.andalous.R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(fr.norvivan.andalous.R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(fr.norvivan.andalous.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The UI work is posted to handler so it runs on the main thread: the progress dialog is
	 * removed, fields filled, scroll reset and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/** Track-info helper step: the fetch is over, as in showTrackInfo. */
	void clearTrackInfoState()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** Track-info helper step: the refilled dialog opens at its top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Track-info helper step: nothing more, onPrepareDialog fills the dialog. */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * Runs each time a managed dialog is about to show. For the info dialog each section's
	 * heading, divider and text are shown or hidden together, depending on whether its text is
	 * non-empty; the title falls back to the no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		boolean trackHasArtist, trackHasAlbum, trackHasYear, trackHasShoutcast, trackHasDescription;
		TextView textView;
		View label, line;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Returns early when the dialog was closed meanwhile or its view was never inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// Title
			textView = (TextView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.title_text);
			if (textView != null)
				textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(fr.norvivan.andalous.R.string.track_has_no_title));

			// Artist
			trackHasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
			label = trackInfoView.findViewById(fr.norvivan.andalous.R.id.artist_heading);
			line = trackInfoView.findViewById(fr.norvivan.andalous.R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.artist_text);
			if (trackHasArtist)
			{
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Album
			trackHasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
			label = trackInfoView.findViewById(fr.norvivan.andalous.R.id.album_heading);
			line = trackInfoView.findViewById(fr.norvivan.andalous.R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.album_text);
			if (trackHasAlbum)
			{
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Year
			trackHasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
			label = trackInfoView.findViewById(fr.norvivan.andalous.R.id.year_heading);
			line = trackInfoView.findViewById(fr.norvivan.andalous.R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.year_text);
			if (trackHasYear)
			{
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Stream status
			trackHasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
			label = trackInfoView.findViewById(fr.norvivan.andalous.R.id.shoutcast_heading);
			line = trackInfoView.findViewById(fr.norvivan.andalous.R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.shoutcast_text);
			if (trackHasShoutcast)
			{
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Description
			trackHasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
			label = trackInfoView.findViewById(fr.norvivan.andalous.R.id.description_heading);
			line = trackInfoView.findViewById(fr.norvivan.andalous.R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.description_text);
			if (trackHasDescription)
			{
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved scroll offset is posted so it is applied after the new text has
					// been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(fr.norvivan.andalous.R.id.scrollview);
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
				}
			}
			else
			{
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			// If we have a track that needs track info, start the task to get it.

			final AudioItem item = gettingTrackInfoItem;
			// Preparing the progress dialog starts the fetch for the pending item; with no item,
			// the progress dialog is removed and a toast is shown.
			if (item != null)
			{
				// Live streams fetch stream metadata unless their URL is the one last recorded as
				// bad, in which case empty metadata is shown at once.
				if (item.type.isLiveStream())
				{
					// Live stream; get the stream's metadata.
					if (isDifferentFromLastBad(item.uri))
					{
						gettingTrackInfoItem = item;
						final MetadataDownloader.DownloadListener listener = new MetadataDownloader.DownloadListener()
						{
							public void onMetadata(StreamMetadata streamMetadata)
							{
								showTrackInfo(item, streamMetadata);
							}

							public void onError(String url, int code)
							{
								// Codes -3 and -1 record the URL in lastBadHtml, so the next info
								// request for it skips the download; every error clears the fetch
								// state and posts a toast.
								if (code == -3 || code == -1)
									lastBadHtml = url;
								String errorMessage = getString(fr.norvivan.andalous.R.string.error_getting_stream_metadata);
								gettingTrackInfoItem = null;
								trackInfoTask = null;
								if (handler != null)
								{
									final String finalErrorString = errorMessage;
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											Toast.makeText(Audio46337.this,
													finalErrorString,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						// Kept in trackInfoTask so onDestroy and the progress dialog's cancel can
						// stop it.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
					else
						showTrackInfo(item, StreamMetadata.empty());
				}
				else
				{
					// Not a live stream; read the file's track info.

					gettingTrackInfoItem = item;
					// Unreadable tags arrive as null info: the dialog then shows empty artist, album
					// and year.
					final InfoCallback listener = new InfoCallback()
					{
						// Unlike the stream path, this callback clears the fetch state and removes
						// and shows dialogs directly rather than through handler; a null info
						// leaves artist, album and year empty.
						public void onTrackInfo(TrackInfo info)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							trackInfoTitle = item.title;
							trackInfoArtist = (info != null) ? info.artist : "";
							trackInfoAlbum = (info != null) ? info.album : "";
							trackInfoYear = (info != null) ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Assets are opened relative to the playlist folder when one is set; for
					// example folder "audio" and file "a.mp3" give "audio/a.mp3".
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) &&
									(!"".equals(folder)))
							{
								filename = folder + "/" + filename;
							}
							// If the asset cannot be opened, the fetch state is cleared, the
							// progress dialog removed and a toast is shown.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio46337.this, fr.norvivan.andalous.R.string.error_getting_metadata, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Other non-stream items are read from their URI by UrlInfoTask.
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Audio46337.this, fr.norvivan.andalous.R.string.no_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * A swatch of -1 keeps the controls' background; the title color is applied to the controls in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleTextColor)
	{
		if (toolbarSwatchColor != -1)
		{
			toolbarColor = toolbarSwatchColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(fr.norvivan.andalous.R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleTextColor);
	}

	private void applyToolbarColor(int toolbarTextColor)
	{
		// Controls use the toolbar's text color; the shuffle and repeat indicators a dimmed variant of it.
		if (toolbarTextColor == -1)
		{
			int rid = ThemeUtils.resolveResourceId(this, fr.norvivan.andalous.R.attr.toolbar_theme);
			if (rid != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rid));
				enabledColor = toolbarTextColor;
			}
		}
		else
			enabledColor = toolbarTextColor;
		// disabledColor starts equal to enabledColor and becomes the theme's secondary text color
		// only when a toolbar theme resolves.
		disabledColor = enabledColor;
		int rid = ThemeUtils.resolveResourceId(this, fr.norvivan.andalous.R.attr.toolbar_theme);
		if (rid != 0)
			disabledColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, rid), enabledColor);

		ImageView button = (ImageView) findViewById(fr.norvivan.andalous.R.id.play);
		if (button != null)
			button.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(fr.norvivan.andalous.R.id.pause);
		if (button != null)
			button.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(fr.norvivan.andalous.R.id.track_title);
		if (textView != null)
			textView.setTextColor(enabledColor);
		textView = (TextView) findViewById(fr.norvivan.andalous.R.id.time_current);
		if (textView != null)
			textView.setTextColor(enabledColor);
		button = (ImageView) findViewById(fr.norvivan.andalous.R.id.prev);
		if (button != null)
			button.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(fr.norvivan.andalous.R.id.next);
		if (button != null)
			button.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		// Both indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to enabledColor for active modes.
		button = (ImageView) findViewById(fr.norvivan.andalous.R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(fr.norvivan.andalous.R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(fr.norvivan.andalous.R.id.time_total);
		if (textView != null)
			textView.setTextColor(enabledColor);
	}

	/**
	 * Saves the list offset and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters all three receivers and clears seekBar and trackTitleView
	 * so they are looked up again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio46337_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindingRequested is checked too, so a bind still in progress is undone; both flags reset
		// so onStart binds again.
		if (serviceBound || bindingRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		// Unregister the AudioServiceReceiver...
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the SetRingtoneReceiver...
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the PlaylistManagerReceiver...
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Binds with the START action only when neither bound nor already requested, and registers
	 * each receiver only if it is not registered yet, so repeated starts do not double-register.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		audioStreamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!bindingRequested)
			{
				bindingRequested = true;
				Intent joinIntent = new Intent("fr.norvivan.andalous.audio.action.START",
						null,
						this,
						AudioService.class);
				joinIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
				bindService(joinIntent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null)
		{
			// Register the AudioServiceReceiver...
			IntentFilter filter = new IntentFilter("fr.norvivan.andalous.broadcast.STATE_CHANGED");
			filter.addAction("fr.norvivan.andalous.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.norvivan.andalous.broadcast.POSITION_CHANGED");
			filter.addAction("fr.norvivan.andalous.broadcast.TRACK_CHANGED");
			filter.addAction("fr.norvivan.andalous.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			// Register the SetRingtoneReceiver...
			IntentFilter filter = new IntentFilter("fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.norvivan.andalous.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			// Register the PlaylistManagerReceiver...
			IntentFilter filter = new IntentFilter("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.andalous.Audio46337.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The controls refresh here and once more when onServiceConnected runs.
		refreshPlaybackUi();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes back from the write-settings page; with the grant now present and
		// a request pending, setTrackAs resumes it, otherwise the pending pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionCode != -1) && (pendingTrackPosition != -1))
					setTrackAs(pendingPermissionCode, pendingTrackPosition);
			}
			else
				pendingPermissionCode = pendingTrackPosition = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 start the matching tone setting for the pending position when the first result
	 * is a grant; the pending pair is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = pendingTrackPosition = -1;
	}

	/**
	 * An item ID of -1 or an unknown group goes to the superclass; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		boolean refreshPlaylist = false;
		int itemId = item.getItemId();

		// The context menu item's ID is the track's position in the playlist.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
			case MENU_TRACK_INFO:			// Track Info:
				// Track info stores the item and opens the progress dialog; onPrepareDialog then
				// starts the fetch that suits the item.
				if (playlist != null)
				{
					AudioItem contextMenuItem = playlist.getItem(itemId);
					if (contextMenuItem != null)
					{
						contextMenuItem.type.isLiveStream();
						gettingTrackInfoItem = contextMenuItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;

			case MENU_RINGTONE:
				if (ringtoneEnabled)
				{
					// Write access to system settings is checked first; the storage permission is
					// checked next inside setTrackAs.
					if (canWriteSettings())
						setTrackAs(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;

			case MENU_NOTIFICATION:			// Set Notification:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setTrackAs(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case MENU_ALARM:			// Set Alarm:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setTrackAs(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case MENU_SHARE:			// Share:
				if (shareEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem contextMenuItem = playlist.getItem(itemId);
						if (contextMenuItem != null)
						{
							String shareText = getNowPlayingText(contextMenuItem);
							if (shareText.length() == 0)
								shareText = getString(fr.norvivan.andalous.R.string.listening_to, AppColors.getAppName(this, accentColor));

							// Share as plain text
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, fr.norvivan.andalous.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, fr.norvivan.andalous.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case MENU_PLAY:
			case MENU_PLAY_LARGE:
				playTrackAt(itemId);

				// LogTitle: OnContextItemSelected: Play
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_CACHE_PLAY:
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(itemId);
					// The play intent carries index, playlist id, manager prefix, optional title
					// and a pending intent that reloads the saved playlist, all wrapped in an
					// immutable PendingIntent handed to the cache download. Separate IdGenerator
					// values give the two PendingIntents distinct request codes.
					if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream())
					{
						// Have the cache service download the track and start playing it when done.
						int requestCode = IdGenerator.next();
						String title = playItem.title;
						Intent playIntent = new Intent(
														 "fr.norvivan.andalous.audio.action.PLAY",
														 null,
														 this,
														 AudioService.class);

						playIntent.putExtra("fr.norvivan.andalous.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("fr.norvivan.andalous.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_MANAGER_PREFIX", Audio46337_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
							playIntent.putExtra("fr.norvivan.andalous.extra.TITLE", title);
						Intent loadIntent = Audio46337_PlaylistManager.createLoadIntent(this, "Audio46337_playlist.json");
						playIntent.putExtra("fr.norvivan.andalous.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true and the
							// PendingIntent attached.
							if (cacheService != null)
								cacheService.downloadFile(playItem.uri, false, true, autoplayIntent);
							else
							{
								Intent cacheIntent =
										new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", playItem.uri);
								cacheIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", true);
								cacheIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}

							// LogTitle: OnContextItemSelected: Cache
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, fr.norvivan.andalous.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case MENU_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(itemId);
					if ((downloadItem != null) && (downloadItem.isCacheable()) && !downloadItem.type.isLiveStream())
					{
						// A bound cache service queues the download; otherwise a DOWNLOAD intent
						// with AUTOPLAY false is sent.
						if (cacheService != null)
							cacheService.queueDownload(downloadItem.uri);
						else
						{
							Intent cacheIntent =
									new Intent("fr.norvivan.andalous.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", downloadItem.uri);
							cacheIntent.putExtra("fr.norvivan.andalous.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case MENU_CACHE_CANCEL:
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem cancelItem = playlist.getItem(itemId);
					if (cancelItem != null)
					{
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;

			case MENU_PAUSE:
				// Pause the player if it is playing this track of this playlist.
				if (audioService != null && playlist != null)
				{
					// Pause, stop and reset act on the player only when the chosen row is the
					// current index of the playlist the service is playing.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						(playlist.isCurrentIndex(itemId)))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
								new Intent(audioService.getPauseAction(),
												 null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case MENU_STOP:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						(playlist.isCurrentIndex(itemId)))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent =
								new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case MENU_RESET_POSITION:
				if ((audioService != null) && (playlist != null))
				{
					// The current row is rewound in the player and its stored cache progress
					// zeroed; any other row only has the stored progress zeroed, which needs a
					// bound cache service. A redraw returns true early.
					if ((playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(itemId)))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						refreshPlaylist = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						refreshPlaylist = true;
					}
					if (refreshPlaylist)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_CACHE_DELETE:			// DELETE CACHED
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(itemId);
					if (deleteItem != null)
					{
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent with the URI is sent.
						if (cacheService != null)
							cacheService.deleteCachedFile(deleteItem.uri);
						else
						{
							Intent cacheIntent =
									new Intent("fr.norvivan.andalous.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", deleteItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// configRetained marks a configuration change; onPause clears it again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(fr.norvivan.andalous.R.id.contentAdLayout));
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		String eventType = "Audio";
		eventType = eventType.toLowerCase();
		return eventType + "_event";
	}

	/**
	 * For expandable playlists the manager's last status decides: EXPANDED starts a fresh
	 * expansion, SAVED reloads the file with a 24-hour age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio46337_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Puts a playlist built from the expander with key and current modes, but no addTracks call,
	 * into the manager's static slot, then sends the four resource array ids, the file name and
	 * SAVE_AFTER_EXPANDING; the result returns as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Force a refresh of the playlist and file contents via service
		Intent expandIntent =
				new Intent("fr.norvivan.andalous.Audio46337.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio46337_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio46337/playlist_384734_266178_46337";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio46337_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID",
								fr.norvivan.andalous.R.array.Audio46337_track_files);
		expandIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID",
									fr.norvivan.andalous.R.array.Audio46337_track_titles);
		expandIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									fr.norvivan.andalous.R.array.Audio46337_track_descriptions);
		expandIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									fr.norvivan.andalous.R.array.Audio46337_track_types);
		expandIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", "Audio46337_playlist.json");
		expandIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * The stored preference wins, and valueOf throws when the stored name is not a constant; the
	 * playlist, service and SEQUENTIAL fallbacks apply only when no value was read.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
			result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Same order of sources as getShuffleMode, with OFF as the final default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
	 * saved listIndex, then consumes the autoplay hints as onServiceConnected does, so whichever
	 * of playlist and service arrives last starts playback.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, fr.norvivan.andalous.R.layout.audio_list_row_audio46337);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the playlist offset
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist currentPlaylist;
				boolean thisIsCurrentPlaylist;
				currentPlaylist = audioService.getPlaylist();
				thisIsCurrentPlaylist = playlist.isSameAs(currentPlaylist);
				// Playback starts only for a stopped service or one paused on another playlist, so
				// a session already playing is not interrupted.
				if (audioService.isStopped() ||
					audioService.isPaused() && !thisIsCurrentPlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startAutoPlay = false;
			}
			else if (startAutoPlay)
			{
				Playlist currentPlaylist;
				boolean thisIsCurrentPlaylist;
				currentPlaylist = audioService.getPlaylist();
				thisIsCurrentPlaylist = playlist.isSameAs(currentPlaylist);
				if (audioService.isStopped() ||
					audioService.isPaused() && !thisIsCurrentPlaylist)
				{
					playTrackAt(0);
				}
				startAutoPlay = false;
			}
		}
	}

	/**
	 * Writes the first fully visible row, or 0 when none is, and with a playlist its state name
	 * and current index, to the activity's own preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Group IDs for context menu entries, matched by the switch in onContextItemSelected, so each
	 * value must be unique.
	 */
	protected static final int MENU_TRACK_INFO = 6, MENU_RINGTONE = 1, MENU_NOTIFICATION = 2, MENU_ALARM = 3, MENU_SHARE = 4,
							MENU_CACHE_PLAY = 11, MENU_CACHE_DOWNLOAD = 12, MENU_CACHE_CANCEL = 13,
							MENU_PLAY = 14, MENU_PLAY_LARGE = 15, MENU_PAUSE = 16, MENU_STOP = 17,
							MENU_RESET_POSITION = 18, MENU_CACHE_DELETE = 19;

	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2, DIALOG_TRACK_INFO_PROGRESS = 3;
}
