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
 * Service that runs on a background thread and executes tasks to load a playlist into
 * memory, save a playlist to a file, expand a playlist from resource arrays,
 * or cancel an ongoing operation.
 */
public class Audio46335_PlaylistManager extends IntentService {

    /*****************************************
     * Public actions executable by clients  *
     *****************************************/

    /**
     * Load a playlist from a file. The filename is given via the second argument. The file
     * is accepted whatever its age.
     *
     * @param context  context the intent is created for
     * @param filename file to load the playlist from
     * @return the load intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio46335_PlaylistManager.ACTION_PLAYLIST_LOAD, null,
                context, Audio46335_PlaylistManager.class);
        intent.putExtra(Audio46335_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns the age check off, so this file loads whatever its age. Without this extra,
        // onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0L);
        return intent;
    }

    /*****************************************
     * Extra names for actions               *
     *****************************************/

    private static final String EXTRA_PREFIX = "fr.norvivan.andalous.PlaylistManager.extra";

    /**
     * Value is in milliseconds. Zero or less accepts a file of any age. A LOAD intent without it
     * uses 86,400,000 ms (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /*****************************************
     * Public actions broadcast by this      *
     * service                               *
     *****************************************/

    private static final String ACTION_PREFIX = "fr.norvivan.andalous.Audio46335.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Load, expand, save, cancel actions
     */
    private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Load, expand, save events
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /*****************************************
     * Current in-memory playlist            *
     *****************************************/

    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives each service instance. An IntentService stops itself once
     * its queue is empty, and this field survives that.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the last stored state. Returns UNKNOWN if nothing was ever stored. A stored string that
     * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(KEY_PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the playlist seen by every caller. onHandleIntent also assigns the field directly
     * on the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*****************************************
     * Members maintaining state             *
     *****************************************/

    private static final String PREFERENCES_NAME = "fr.norvivan.andalous.Audio46335.PlaylistManager";

    /**
     * setStatus writes the enum name under this key, and readStatus parses it back with valueOf.
     */
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Used to atomically update current status.
     */
    private volatile PlaylistStatus status;

    /**
     * Used to cancel a loading/saving or expanding operation.
     */
    private volatile boolean cancelled;

    /**
     * Used to cancel a loading or saving operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used to cancel an expansion operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /*****************************************
     * Inter-thread communication            *
     *****************************************/

    /**
     * Used to broadcast local Intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Names the worker thread after this service.
     */
    public Audio46335_PlaylistManager() {
        super("Audio46335_PlaylistManager");
        // Starting non-null lets broadcastError call status.name() even before the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts sent through this manager stay inside the app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, its loader is left alone so the file write can finish. The expander
     * is cancelled in every state.
     */
    @Override
    public void onDestroy() {
        // Cancel async tasks.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method on its worker thread for each intent delivered
     * to it. We handle playlist-related intents by expecting the caller to provide an
     * action code and optional associated data through {@link Intent} extras.
     * Different operations take different arguments.
     * <p>
     * The action code can be one of LOAD, EXPAND, SAVE or CANCEL.
     *
     * @param intent the intent we're being asked to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the single worker thread. A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch stores its status first, so readStatus reports LOADING, EXPANDING or
            // SAVING while the work runs.
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Create playlist from a filename; i.e. build the in-memory
                // data structure.
                setStatus(PlaylistStatus.LOADING);

                // 1. LOAD: get data states
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This applies only when the extra is absent;
                // createLoadIntent always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // A null filename gives an error broadcast with no filename extra. An empty one is
                // sent as it is.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // LOAD: handle action
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Notify clients
                if (!cancelled && ((null == loader) || !loader.isCancelled())
                        && ((null == expander) || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Good case; the playlist file was loaded and is recent enough to be used.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio46335_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Bad case; either got an error or the playlist file was not
                        // recent enough to be used.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio46335_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // It is still LOADING if the loader reported failure without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached after a CANCEL or when the loader or expander reports cancelled. The
                    // loaded playlist is dropped here, though loadPlaylist has already passed it
                    // to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND: get the current playlist object.
                Playlist oldPlaylist = currentPlaylist;

                // EXPAND: punt if we don't have the playlist we're supposed to expand.
                if (null != oldPlaylist) {
                    // Kept here so the error broadcasts below can still name the playlist being
                    // expanded.
                    String playlistId = oldPlaylist.id;

                    // EXPAND: get the resources ids of the modifier arrays.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING. When a save follows, the final status is SAVED or
                    // ERROR_SAVING, not EXPANDED.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // EXPAND: handle action
                    Playlist newPlaylist = null;
                    // Checked before any work, so a CANCEL that arrived earlier stops the
                    // expansion without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        final String filename2 = null;
                        broadcastError(filename2, oldPlaylist.id);
                        return;
                    } else {
                        if (null != oldPlaylist) {
                            // EXPAND: get the application resources.
                            Resources resources = getResources();
                            if (null != resources) {
                                // EXPAND: create a PlaylistExpander from the current playlist object
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                        oldPlaylist.name);
                                if (null != expander) {
                                    // EXPAND: fetch the modifier arrays
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    // EXPAND: set the base url data values
                                    expander.description = oldPlaylist.description;
                                    expander.creator = oldPlaylist.creator;
                                    expander.author = oldPlaylist.author;
                                    expander.image = oldPlaylist.image;

                                    // EXPAND: expand
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled during
                    // build() is reported as cancelled even if it returned a playlist.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        final String filename2 = null;
                        broadcastError(filename2, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANSION SUCCEEDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // EXPAND: hand the previous playlist to the audio service.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        // EXPAND: make the expanded playlist current and tell clients.
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio46335_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped only after AudioService has been given the old playlist, and
                            // before the broadcast, so receivers read the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // EXPAND: maybe save the expanded playlist.
                        if (saveAfterExpanding) {
                            // EXPAND: save the expanded playlist under the given name.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // EXPANSION FAILED.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        final String filename2 = null;
                        broadcastError(filename2, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent. A null playlist or a null or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // 1. SAVE: get data states
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 2. SAVE: save current playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker thread is still busy with
     * an earlier intent. The intent is still passed to super and queued, and onHandleIntent then
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            // Only ever set to true, so every later LOAD or EXPAND handled by this instance
            // reports cancelled.
            cancelled = true;
            if (null != loader) {
                // Unlike onDestroy, this also marks a loader that is currently saving.
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the contents of a playlist file into memory.
     *
     * @param filename          Filename of the playlist file to load
     * @param maxAgeMillisecs   Files of this age or younger are loaded; zero or less accepts any age
     * @return null if playlist is too old or could not be loaded, else the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Stored in the field so a CANCEL or onDestroy on another thread can mark it while load()
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load(), so time spent loading does not count toward the file's age.
                // Example: with a maximum of 86,400,000, a file modified 90,000,000 ms earlier is
                // STALE. A negative age (modified after this moment) is rejected unless the
                // maximum is zero or less.
                long here = System.currentTimeMillis();
                loader.load(this, filename);

                // Check for normal exit.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check that the playlist file is recent-enough to load.
                    final long ageMillisecs = here - loader.lastModified;
                    // Set playlist if it meets age criterion.
                    if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                // Must stay before the IOException catch: FileNotFoundException is a subclass and
                // would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e3) {
                e3.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on a stale, missing, failed or cancelled load. A cancelled load that throws
        // nothing leaves the status unchanged.
        return newPlaylist;
    }

    /**
     * Write the playlist from memory to the file 'filename'.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // The error broadcast still carries the filename when it is non-null, even if it is empty.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            final String playlistId = null;
            broadcastError(filename, playlistId);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now marks this save's loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    // Stored before the broadcast, so a receiver calling readStatus already sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio46335_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    final String playlistId = null;
                    broadcastError(filename, playlistId);
                }
            }
        }
    }

    /**
     * Unify all setter calls to status
     *
     * @param newStatus status to store and persist
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, because onDestroy reads it, and then persisted. commit()
        // writes synchronously, so readStatus sees the new value as soon as this returns.
        status = newStatus;

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(KEY_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that we had an error.
     *
     * @param filename   filename
     * @param playlistId playlist id
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers which operation
        // failed or was cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
