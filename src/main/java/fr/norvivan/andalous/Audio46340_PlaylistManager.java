/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * by action to loadPlaylist, the expansion code, or savePlaylist, and each of these records its
 * progress through setStatus. That status is also written to shared preferences, so the static
 * readStatus helpers can query it from any context. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come
 * first. Cancel intents are acted on in onStartCommand before they are queued.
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

public class Audio46340_PlaylistManager extends IntentService {
  /**
   * getPrefix is static so it can be called during static initialisation; the action and broadcast
   * names below all share this prefix.
   */
  private static final String ACTION_BASE = getPrefix();
  private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE+"action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE+"action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE+"action.SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE+"action.CANCEL";

  // Broadcast actions
  static final String PLAYLIST_LOADED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_NOT_LOADED";
  static final String ERROR_BROADCAST = ACTION_BASE+"broadcast.ERROR";

  // Intent and broadcast extras
  static final String EXTRA_PLAYLIST_ID = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILENAME = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_STATUS = "fr.norvivan.andalous.PlaylistManager.extra.STATUS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String STATUS = "STATUS";
  private static final String PREFS_NAME = "fr.norvivan.andalous.Audio46340.PlaylistManager";
  
  /**
   * In-memory copy of the last status, volatile because onStartCommand and onDestroy run on the
   * main thread while onHandleIntent runs on the worker thread; readStatus returns the copy
   * persisted in preferences instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist callers; expand and save operate on whatever it holds.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Only ever set to true, so once a cancel arrives it affects every later load and expand intent
   * handled by this instance.
   */
  private volatile boolean cancelled;

  public Audio46340_PlaylistManager() {
    super("Audio46340_PlaylistManager");
  }
  
  // Convenience method for starting an asynchronous playlist load
  static Intent createLoadIntent(Context packageContext, String filename) {
    final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Audio46340_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
 
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Returns the parsed playlist, or null with the status set to CANCELLED_LOADING, ERROR_LOADING,
   * STALE or NOT_FOUND; on success it sets FRESH and hands the playlist to AudioService before
   * returning it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        final long tStart = System.currentTimeMillis();
        loader.load(this, filename);
        if(loader.isCancelled() || loader.isFailed()) { // Loaded unsuccessfully
          setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
          return result;
        }
        // Age of the file when loading began: tStart 10,000 and lastModified 4,000 give 6,000 ms,
        // which is stale against a maxAgeMillis of 5,000. A negative age (modification time after
        // tStart) also counts as stale, and the check is skipped entirely when maxAgeMillis is
        // zero or less.
        final long tCached = tStart - loader.lastModified;
        if(maxAgeMillis > 0 && (tCached < 0 || tCached > maxAgeMillis)) { // Expired 
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        result = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      } catch(FileNotFoundException e) { // This is OK...just return null
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  } 
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
   * otherwise writes through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED with the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader is kept in the field so onDestroy can see it, but onDestroy leaves it alone while
    // the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which operation failed and how; filename
   * and playlist id are attached only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The field is updated first, so it holds the new status even when preferences are unavailable.
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(settings == null) {
      return;
    }
    final SharedPreferences.Editor editor = settings.edit();
    if(editor == null) {
      return;
    }
    editor.putString(STATUS, status.name());
    editor.commit();
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * reference to the running service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
      final PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(settings == null || !settings.contains(STATUS)) {
        return result;
      }
      return PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
      return "fr.norvivan.andalous.Audio46340.PlaylistManager.";
    }

    @Override
    public void onCreate() {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
      // An active load is marked cancelled unless the status is SAVING, so stopping the service
      // does not interrupt a save; a pending or running expansion is cancelled as well.
      if(status != PlaylistStatus.SAVING && loader != null &&(loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
      }
      if(expander != null && (expander.isPending() || expander.isRunning())) {
        expander.cancel();
      }
      super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      if(intent != null) {
        final String action = intent.getAction();
        if(ACTION_LOAD_PLAYLIST.equals(action)) {
          // LOADING is written before the filename is validated, so status readers see activity at
          // once; when the extra is absent the maximum age defaults to 86,400,000 ms (24 hours).
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
          if(filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
          }
          final Playlist result = loadPlaylist(filename, maxAgeMillis);
          // A cancel that arrives during the load overrides whatever loadPlaylist reported, and
          // even a successful result is then discarded.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // The not-loaded broadcast carries the status set by loadPlaylist, letting receivers
          // tell STALE from NOT_FOUND or a load error.
          if(result == null) {
            final Intent intent2 = new Intent();
            intent2.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_STATUS, status.name());
            intent2.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent2);
          }
          else if(result != null) {
            final Intent intent2 = new Intent();
            intent2.setAction(PLAYLIST_LOADED_BROADCAST);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load replaces currentPlaylist, so after a failed load the previous
            // playlist stays available for expand and save.
            currentPlaylist = result;
            intent2.putExtra(EXTRA_FILENAME, filename);
            intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(intent2);
          }
        }
        else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // Expansion starts from the current playlist and needs a prior load or
          // setCurrentPlaylist; without one it fails immediately with ERROR_EXPANDING.
          final Playlist p = currentPlaylist;
          if(p == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          final String playlistId = p.id;
          // Each extra names a string-array resource; the four arrays are passed together to the
          // expander, and 0 is used when an extra is absent.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          boolean savePlaylist = false;
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion is considered only when a filename is given; a null filename
          // still passes this test, and savePlaylist then reports ERROR_SAVING.
          if(!"".equals(filename)) {
            savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist result = null;
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          }
          else if (p != null) {
            final Resources r = getResources();
            if(r != null) {
              // The expander is given the current playlist's id and name, and its description,
              // image, creator and author are copied over before expand runs.
              expander = new Playlist.PlaylistExpander(p.id, p.name);
              if(expander != null) {
                final String[] filenames = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                expander.description = p.description;
                expander.image = p.image;
                expander.creator = p.creator;
                expander.author = p.author;
                result = expander.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander can be cancelled from onStartCommand or onDestroy while expand runs on
          // this thread; checking afterwards discards any built result instead of publishing it.
          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if(result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(p);
            if(result != null) {
              final Intent intent2 = new Intent();
              intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces currentPlaylist; the optional save below writes
              // that same result and moves the status on from EXPANDED to SAVED or ERROR_SAVING.
              currentPlaylist = result;
              intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(intent2);
            }
            if(savePlaylist) {
              savePlaylist(result, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else if(ACTION_SAVE_PLAYLIST.equals(action)) {
          // savePlaylist sets SAVING again unless it rejects its arguments, so this earlier write
          // only matters to readers checking before that validation.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
        }
        else if(ACTION_CANCEL.equals(action)) {
          // Cancellation is handled in onStartCommand
        }
      }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker thread is still busy with an earlier intent instead of waiting its
      // turn. The cancel intent still goes to super and later reaches onHandleIntent, where it
      // does nothing.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if(loader != null) {
          loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }
        // stopSelf asks the service to stop rather than finishing queued work, and onDestroy then
        // repeats the cancellation for any loader or expander still active.
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
