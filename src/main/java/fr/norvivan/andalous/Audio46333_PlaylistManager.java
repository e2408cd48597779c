/*
 * Runs playlist jobs (load from a file, expand with resource string arrays, save to a file) one at
 * a time on the IntentService worker thread. Each job reports through local broadcasts. Its
 * progress is stored in SharedPreferences so that other components can read it with the static
 * status helpers. Load and expand replace the static loadedPlaylist, which later expand and save
 * jobs then read. A cancel intent is caught in onStartCommand on the main thread. It flags the
 * shared volatile cancelled, fileStore and expander, and the worker checks these after each step.
 */
package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46333_PlaylistManager
		extends IntentService {
	
	/**
	 * Last status set by this instance. setStatus also writes it to preferences, and
	 * broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy touch it
	 * from the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent in onStartCommand, then checked by the load and expand handlers.
	 */
	private volatile boolean cancelled;
	
	// for broadcasting status: 

	private android.support.v4.content.LocalBroadcastManager bcManager;
	
	// intent actions that we deal with
	private static final String ACTION_LOAD = Audio46333_PlaylistManager.getActionPrefix() + "action.LOAD";
	/**
	 * Each action is the shared prefix plus a suffix, so it matches only intents built with the
	 * same prefix.
	 */
	private static final String ACTION_EXPAND = Audio46333_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio46333_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio46333_PlaylistManager.getActionPrefix() + "action.CANCEL";


	/**
	 * Static, so it outlives each service instance between jobs. Expand and save read it, and
	 * successful load and expand replace it.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio46333_PlaylistManager() {
		super("Audio46333_PlaylistManager");
		
		// Kept in memory only; nothing is persisted until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() {
		return "fr.norvivan.andalous." + "Audio46333" + ".PlaylistManager.";
	}

	/**
	 * MAX_AGE_MILLISECS is 0, which switches off the staleness test in loadPlaylist because that
	 * test needs a positive limit.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio46333_PlaylistManager.class);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on a fresh load. Stale, missing, failed or cancelled loads return
	 * null, and each sets the matching status except cancellation. For cancellation the status
	 * stays as the caller left it, and the caller then reports it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		
		Playlist p = null;

		fileStore = new Playlist.PlaylistLoader();

		if (null != fileStore) {
			try {
				// Taken before load() so the time spent opening does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				// A missing file throws FileNotFoundException, which is caught below as NOT_FOUND.
				fileStore.load(this, fileName);
				// Returns null, with ERROR_LOADING when failed; the caller checks for cancellation next.
				if (fileStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileStore.isCancelled() || fileStore.isFailed())
					return p;
				// Example: load starts at now = 1,000,000,000 and the file was modified at
				// 900,000,000, so age = 100,000,000 ms.
				final long age = now - fileStore.lastModified;
				// With a one-day limit of 86,400,000, that age of 100,000,000 is too old and gives
				// STALE with a null result. A negative age, meaning the file is newer than now, is
				// also treated as stale.
				if ((maxAgeMillisecs > 0) &&	
						((age < 0) || (age > maxAgeMillisecs))) {	// cache file is stale/old (also if clock has changed drastically)
					setStatus(PlaylistStatus.STALE);
				}
				else {
					p = fileStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Runs before onHandleIntent stores the playlist in loadedPlaylist.
					AudioService.onPlaylistLoaded(p);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the persisted status, so callers do not need the running service. It gives UNKNOWN
	 * when nothing has been stored yet. valueOf throws if the stored text is not an enum constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String STATUS = "STATUS";
		final SharedPreferences settings = context.getSharedPreferences(
				"fr.norvivan.andalous.Audio46333.PlaylistManager", 0);
		if (null != settings)
			if (settings.contains(STATUS))
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status; 		
	}
	
	/**
	 * commit() writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String STATUS = "STATUS";
		final SharedPreferences settings = 
						getSharedPreferences("fr.norvivan.andalous.Audio46333.PlaylistManager", 0);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so that receivers can tell which failure happened. The file name
	 * and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio46333_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS", status.name());
		if ((null != fileName) )
			broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", fileName);
		if ((null != playlistId) )
			broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		bcManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and as saving in isSaving below.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING. On success the status becomes SAVED and
	 * PLAYLIST_SAVED is sent. An IOException falls through to the error path at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (	(null == playlist) ||
				(null == fileName) ||
				("".equals(fileName))
			) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
    	// Replacing fileStore lets a cancel or onDestroy reach the loader doing this save.
    	fileStore = new Playlist.PlaylistLoader(playlist);
    	if (null == fileStore)
			return;
    	try {
	    	fileStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// broadcast success
			final Intent broadcast = new Intent();
			broadcast.setAction(Audio46333_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", fileName);
			bcManager.sendBroadcast(broadcast);
			// Skips the error status and broadcast below.
			return;
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
        // which IntentService ensures.
        bcManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A loader busy loading or saving is marked cancelled unless this instance's status is
		// SAVING. In that case the save is left alone. A pending or running expansion is always
		// cancelled.
		if ((PlaylistStatus.SAVING != status) && (null != fileStore))
			if (fileStore.isLoading() || fileStore.isSaving())
				fileStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading, so CANCELLED_LOADING replaces whatever status
				// loadPlaylist set. An expander still marked cancelled by an earlier expand on
				// this instance also counts.
				if (	(cancelled) 
					||	((null != fileStore) && (fileStore.isCancelled()))
					||	((null != expander) && (expander.isCancelled()))
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				// The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (null == playlist) {
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio46333_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
					bcManager.sendBroadcast(broadcast);
					return;
				}
				
				if (playlist != null) {
					// update playlist and broadcast success
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio46333_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers calling getLoadedPlaylist get this
					// playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					bcManager.sendBroadcast(broadcast);
					return;
				}
				

			} 
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local copy shadows the static field for the rest of the branch.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (null != loadedPlaylist) {
					final String loadedPlaylistId = loadedPlaylist.id;
					
				    // Each ID defaults to 0 when missing. The getStringArray calls below need real
				    // array resources.
				    final int folderResID = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", 0);
				    final int titlesResID = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", 0);
				    final int descriptionsResID = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    final int trackTypesResID = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    
				    final String fileName = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
					// An empty name disables saving. A null name does not, and savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterFlag = (	("".equals(fileName)) ?
												false :
												intent.getBooleanExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expandedPlaylist = null;		
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					
					else {
						if (null != loadedPlaylist) {
							
					        final Resources r = getResources();
					        if (null != r) {
								// The expander takes its id, name and descriptive fields from the
								// loaded playlist, so the built result keeps that metadata.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (null != expander) {
									final String[] pfxFolder = r.getStringArray(folderResID);
									final String[] pfxTitles = r.getStringArray(titlesResID);
									final String[] pfxDescriptions = r.getStringArray(descriptionsResID);
									final String[] pfxTrackTypes = r.getStringArray(trackTypesResID);
									expander.description = loadedPlaylist.description;
									expander.creator = loadedPlaylist.creator;
									expander.author = loadedPlaylist.author;
									expander.image = loadedPlaylist.image;
					        		expandedPlaylist = expander.expand(pfxFolder, pfxTitles, pfxDescriptions, pfxTrackTypes).build();	// do expansion
								}
							}
						}
					}
					
					
					// if cancelled, don't do anything else...
					if ((null != expander) && expander.isCancelled()) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}

					if (null != expandedPlaylist) {
				    	// update playlist and broadcast success
						setStatus(PlaylistStatus.EXPANDED);	
						
						// AudioService gets the playlist as it was before expansion, while the
						// static field below takes the expanded one.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (null != expandedPlaylist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio46333_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio46333_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							bcManager.sendBroadcast(broadcast);
						}
						
						// save the expanded playlist if required
				    	//	blocks, but we should be on a background thread...
						if (saveAfterFlag) {
							// Runs on this thread, so the persisted status then moves from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					
				}
				else {
					// Expanding needs a playlist stored by an earlier load, expand or
					// setLoadedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} 
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
				// Saves the static playlist. If it is null, the result is ERROR_SAVING and an
				// error broadcast.
				savePlaylist(loadedPlaylist, fileName);
				
			}
			 
			else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
				
			}
			 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a job already running on the
		// worker sees the flags. The cancel intent is still queued below, where onHandleIntent
		// ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != fileStore) {
				fileStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
