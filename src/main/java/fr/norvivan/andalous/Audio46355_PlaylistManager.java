package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * loads, expands and saves playlists on this service's worker thread and
 * reports the outcome through local broadcasts; the most recent status is
 * also stored in shared preferences so that other components can query it
 */
public class Audio46355_PlaylistManager extends IntentService {
	
	/**
	 * names this service's worker thread
	 */
	public Audio46355_PlaylistManager() {
		super("Audio46355_PlaylistManager");
	}
	
	/**
	 * builds an intent that asks this service to load a playlist file
	 * without any age limit
	 * 
	 * @param context
	 * 
	 * @param filename
	 * 
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				"fr.norvivan.andalous.Audio46355.PlaylistManager.action.LOAD", null,
				context, Audio46355_PlaylistManager.class);
		result.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME",
				filename);
		// A zero age limit switches off the staleness check in loadPlaylist, which tests only
		// positive limits. The one-day default in onHandleIntent applies only when this extra is
		// absent, so it never applies to intents built here.
		result.putExtra(
				"fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return(result);
	}
	
	/**
	 * loads a playlist file and creates a Playlist object from its data;
	 * returns null when the file is older than maxAgeMilliSecs (if that is
	 * positive) or could not be loaded
	 * 
	 * @param filename
	 * 
	 * @param maxAgeMilliSecs
	 * 
	 * @return
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliSecs) {
		Playlist result = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The loader is kept in a volatile field so that onStartCommand and onDestroy can cancel
		// it from the main thread while it runs on the worker thread.
		this.loader = loader;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age counts from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(Audio46355_PlaylistManager.this,
						filename);
				// A cancelled load sets no status here and returns null; a failed one sets
				// ERROR_LOADING. The caller checks cancellation itself.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = (now - loader.lastModified);
					if (maxAgeMilliSecs > 0) {
						// A negative age means the file's time is ahead of the clock; it is
						// treated as stale. Example: with a limit of 86400000 ms (one day), a file
						// modified 25 hours ago has an age of 90000000 ms and is STALE.
						if ((age < 0) || (age > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
							return(null);
						}
					}
					result = loader.toPlaylist(Audio46355_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or it would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(result);
	}
	
	/**
	 * gets the most recent status of the PlaylistManager
	 * 
	 * @param context
	 * 
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferencesNonVolatile =
				context.getSharedPreferences(
						"fr.norvivan.andalous.Audio46355.PlaylistManager", 0);
		if ((preferencesNonVolatile != null) &&
				preferencesNonVolatile.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(
					preferencesNonVolatile.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return(result);
	}
	
	/**
	 * gets the prefix of this service's action names
	 * 
	 * @return
	 */
	static public String getPrefix() {
		return("fr.norvivan.andalous.Audio46355.PlaylistManager.");
	}
	
	/**
	 * replaces the playlist that this service works on
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it outlives this service instance and is shared by every
		// component that calls these methods.
		currentPlaylist = playlist;
	}
	
	/**
	 * gets the playlist that this service works on
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * checks whether the most recent status of the PlaylistManager is
	 * EXPANDING
	 * 
	 * @param context
	 * 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return(result);
	}
	
	/**
	 * checks whether the most recent status of the PlaylistManager is
	 * LOADING or EXPANDING
	 * 
	 * @param context
	 * 
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and also as saving, because an expansion can end in a save.
		return((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * checks whether the most recent status of the PlaylistManager is
	 * SAVING or EXPANDING
	 * 
	 * @param context
	 * 
	 * @return
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * sets up the broadcast manager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any broadcast. onCreate runs before onHandleIntent receives its
		// first intent.
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * cancels a running load or expansion (but not a save) when the
	 * service is destroyed
	 */
	@Override
	public void onDestroy() {
		if (
				status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * -----------------------------------------------------------------------
	 *                               Tasks
	 * -----------------------------------------------------------------------
	 */
	
	/**
	 * based on the Intent parameter, this procedure determines whether the
	 * task it was requested to do is loading, expanding, or saving a
	 * playlist, and does it
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("fr.norvivan.andalous.Audio46355.PlaylistManager.action.LOAD".equals(action)) {
				/*
				 * loads a playlist file
				 */
				
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(
								"fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
				// The one-day default is 24 × 60 × 60 × 1000 = 86400000 ms. It applies only when
				// the extra is missing.
				final long maxAgeMilliSecs =
						intent.getLongExtra(
								"fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = null;
					result = loadPlaylist(filename,
							maxAgeMilliSecs);
					// The cancelled flag is never reset in this class, so after one cancel every
					// later request this instance handles ends as cancelled.
					if (cancelled ||
							((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent playlistLoadedIntent =
									new Intent();
							playlistLoadedIntent.setAction(
									"fr.norvivan.andalous.Audio46355.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// keeps the newest playlist for the other components
							currentPlaylist = result;
							playlistLoadedIntent.putExtra(
									"fr.norvivan.andalous.PlaylistManager.extra.FILENAME",
									filename);
							playlistLoadedIntent.putExtra(
									"fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent =
								new Intent();
						if (playlistNotLoadedIntent != null) {
							playlistNotLoadedIntent.setAction(
									"fr.norvivan.andalous.Audio46355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(
									"fr.norvivan.andalous.PlaylistManager.extra.STATUS",
									status.name());
							playlistNotLoadedIntent.putExtra(
									"fr.norvivan.andalous.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if ("fr.norvivan.andalous.Audio46355.PlaylistManager.action.EXPAND".equals(action)) {
				/*
				 * expands the current playlist with the tracks named by the
				 * given array resources
				 */
				
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps a reassignment of currentPlaylist from changing the source
				// during expansion.
				Playlist source = currentPlaylist;
				if (source != null) {
					Playlist result = null;
					// A missing resource ID stays 0. getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(
							"fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)) &&
							(intent.getBooleanExtra(
									"fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						result = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so that a cancel can reach it.
							// Only the id and name go to its constructor, so the other metadata
							// is copied below.
							expander = new Playlist.PlaylistExpander(
									source.id, source.name);
							if (expander != null) {
								expander.creator = source.creator;
								expander.description = source.description;
								expander.author = source.author;
								expander.image = source.image;
								result = expander.expand(
										resources.getStringArray(
												filesResId),
										resources.getStringArray(
												titlesResId),
										resources.getStringArray(
												descriptionsResId),
										resources.getStringArray(
												trackTypesResId)).build();
							}
						}
					}
					// Cancellation is checked after build and wins over a built result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while currentPlaylist becomes
						// the expanded result.
						AudioService.onPlaylistExpanded(source);
						if (result != null) {
							Intent playlistExpandedIntent =
									new Intent();
							playlistExpandedIntent.setAction(
									"fr.norvivan.andalous.Audio46355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// keeps the newest playlist for the other components
							currentPlaylist = result;
							playlistExpandedIntent.putExtra(
									"fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("fr.norvivan.andalous.Audio46355.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds when the intent is handled. If it is
				// null, the outcome is ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"fr.norvivan.andalous.PlaylistManager.extra.FILENAME"));
			} else if ("fr.norvivan.andalous.Audio46355.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * handles cancel requests right away, before they reach the worker
	 * thread's queue
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker is still busy.
		// The intent is still passed to super and later reaches onHandleIntent, which does nothing
		// with it.
		if ((intent != null) &&
				"fr.norvivan.andalous.Audio46355.PlaylistManager.action.CANCEL".equals(
						intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		int result = super.onStartCommand(intent, flags, startId);
		return(result);
	}
	
	/**
	 * Volatile because it is written on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled = false;
	
	private static Playlist currentPlaylist = null;
	
	/**
	 * saves a playlist to a file and broadcasts the outcome
	 * 
	 * @param playlist
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onStartCommand can mark the save as cancelled.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(
						"fr.norvivan.andalous.Audio46355.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(
						"fr.norvivan.andalous.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				// Returning here skips the error report below. Any IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is also reached for a null playlist or a null or empty filename.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * status describing this object's most recent state
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * keeps the status and stores it in the shared preferences
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"fr.norvivan.andalous.Audio46355.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once setStatus returns.
				preferencesEditor.commit();
			}
		}
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * broadcasts an error with the current status and, where given, the
	 * filename and playlist ID
	 * 
	 * @param filename
	 * 
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Callers must set the status first, because its name is what this broadcast carries.
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				"fr.norvivan.andalous.Audio46355.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"fr.norvivan.andalous.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"fr.norvivan.andalous.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
// end Audio46355_PlaylistManager.java
