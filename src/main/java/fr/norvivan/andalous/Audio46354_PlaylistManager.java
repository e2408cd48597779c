/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast. Each step records a
 * PlaylistStatus through setStatus, both in a field and in private SharedPreferences, so other
 * components can poll it with the static readStatus and is* helpers. A loaded or expanded playlist
 * is kept in the static loadedPlaylist, which later EXPAND and SAVE intents work on, so a LOAD or
 * setLoadedPlaylist must come first or those actions report an error. CANCEL intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service; the worker checks these flags after each step.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio46354_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent compares these action strings with equals, so intents must be built with
	 * exactly these values, as newLoadIntent does.
	 */
	private static final String ACTION_PREFIX = Audio46354_PlaylistManager.getPrefix() + "action.";
	private static final String    BROADCAST_PREFIX = Audio46354_PlaylistManager.getPrefix() + "broadcast.";		
	// actions
	private static final String    ACTION_LOAD      = ACTION_PREFIX + "LOAD";
	private static final String    ACTION_SAVE      = ACTION_PREFIX + "SAVE";
	private static final String    ACTION_EXPAND    = ACTION_PREFIX + "EXPAND";
	private static final String    ACTION_CANCEL    = ACTION_PREFIX + "CANCEL";

	private static final String    EXTRA_PREFIX     = "fr.norvivan.andalous.PlaylistManager.extra.";
	// extra parameters
	private static final String    EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
	private static final String    EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String    EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String    EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String    EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String    EXTRA_SAVE_AFTER_EXPANDING_RES  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Maximum playlist age in milliseconds; 0 or less turns off the staleness check in
	 * loadPlaylist, while a missing extra means one day.
	 */
	private static final String    EXTRA_MAX_AGE_MS                = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// extra return values
	
	private static final String    EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Package-visible so receivers can register for them; LOADED carries filename and playlist id,
	 * EXPANDED the id, SAVED the filename.
	 */
	static final String    BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String    BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String    BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String   BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	

	/**
	 * setStatus persists the status name here under SP_KEY_STATUS, and readStatus reads it back.
	 */
	static final String	SPFILE                  = "fr.norvivan.andalous.Audio46354.PlaylistManager";

	static final String	SP_KEY_STATUS = "STATUS";	
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader  		playlistFile;	
	private volatile Playlist.PlaylistExpander 	expander;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * a later EXPAND or SAVE may run in a new instance.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later request in this instance ends
	 * as cancelled until stopSelf takes effect.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status;

	// service management
	private LocalBroadcastManager broadcastManager;

	public Audio46354_PlaylistManager() {
		super("Audio46354_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;
		
	}

	/**
	 * Builds an intent for action LOAD on the given file, accepting a playlist
	 * of any age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// Sends an explicit 0 age, which turns off the staleness check; without the extra,
		// onHandleIntent would apply a one-day limit.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio46354_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SPFILE,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS))
			status = PlaylistStatus.valueOf(sp
					.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns null on cancellation (status unchanged, left for the caller), on load failure, when
	 * stale, or when the file is missing; only a fresh file yields a playlist and FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		
		Playlist pl = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return null;

		try {		
			// Taken before the blocking load, so the time spent loading does not count toward the
			// age.
			final long currentTime = System.currentTimeMillis();

			playlistFile.load(this, filename);

			if (playlistFile.isCancelled())
				return null;
			if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// With maxAgeMs 86,400,000 and a file modified 90,000,000 ms ago, age exceeds the
			// limit and the result is STALE; a modification time in the future gives a negative
			// age, which is stale too.
			long age = currentTime - playlistFile.lastModified;
			if (maxAgeMs > 0
					&& (age < 0 || age > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			pl = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException e2) {			
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e2){
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl; 	
	}

	/**
	 * Success ends with SAVED and a SAVED broadcast; bad input or an IOException ends with
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)){		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(pl);
		if (playlistFile == null)
			return;

		try {
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent local = new Intent();
			local.setAction(BROADCAST_PLAYLIST_SAVED);
			local.addCategory(Intent.CATEGORY_DEFAULT);
			local.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(local);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Uses commit rather than apply, so the status is on disk before the next step and static
	 * readers never see an older value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		// get shared prefs
		SharedPreferences settings = this.getSharedPreferences(SPFILE,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(SP_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String id) {
		Intent local = new Intent();
		local.setAction(BROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			local.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
		local.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(local);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
		.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but a save is left to finish so the file is not cut
		// short.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

/**
 * The IntentService calls this method from the default worker thread with
 * the intent that started the service. When this method returns, IntentService
 * stops the service, as appropriate.
 */
@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of one day applies only when the extra is absent.
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24*60*60*1000);
			String filenameLoaded = filename;
			if (filename == null || "".equals(filename)) {			
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameLoaded, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);

			// loadPlaylist returns null without a status when cancelled, so the status is set here
			// before the error broadcast.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())		
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameLoaded, null);
				return;
			}

			if (newPlaylist != null) {
				Intent local = new Intent();
				if (newPlaylist != null) {
					local.setAction(BROADCAST_PLAYLIST_LOADED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers calling getLoadedPlaylist already
					// see the new playlist.
					loadedPlaylist = newPlaylist;
					local.putExtra(EXTRA_FILENAME, filenameLoaded);
					local.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(local);
				}
			} else {
				Intent local = new Intent();
				local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				local.addCategory(Intent.CATEGORY_DEFAULT);
				local.putExtra(EXTRA_STATUS, status.name());
				local.putExtra(EXTRA_FILENAME, filenameLoaded);
				broadcastManager.sendBroadcast(local);
			} 			
		} else 	if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Snapshot, because another instance may replace the static field while expansion
			// runs.
			final Playlist pl = loadedPlaylist;
			String id = null;
			if (pl != null) {
			    id = pl.id;
			}
			else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_RES,
			false);

			if (cancelled) {
				// nothing is expanded once cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {				
				Resources res = getResources();
				if (res != null) {

					this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if (expander != null) {						
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						expander.description = pl.description;
						expander.creator = pl.creator;
						expander.author = pl.author;
						expander.image = pl.image;
						// Expansion runs synchronously, combining the four resource arrays by
						// position into tracks that build turns into a new playlist.
						Playlist.PlaylistExpander ttlexp = expander.expand(files, titles, descriptions, types);
						newPlaylist = ttlexp.build();
					}
				}

			}

			// Checked after expansion because a CANCEL may arrive from the main thread while
			// expand is running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (newPlaylist != null) {					
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(pl);

				if (newPlaylist != null) {
					Intent local = new Intent();
					local.setAction(BROADCAST_PLAYLIST_EXPANDED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = newPlaylist;
					local.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(local);
				}

				// Saving starts only after the EXPANDED broadcast, so receivers see EXPANDED and
				// then SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {						
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist pl = loadedPlaylist;			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// With no loaded playlist or an empty filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(pl, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}

		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the CANCEL intent itself later reaches onHandleIntent, which ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}	
		}
		return super.onStartCommand(intent, flags, startId);
	}

/**
 * A method rather than a field, so the static initializers above can use it.
 */
public static String getPrefix() {	
	return "fr.norvivan.andalous.Audio46354.PlaylistManager.";
}

}
