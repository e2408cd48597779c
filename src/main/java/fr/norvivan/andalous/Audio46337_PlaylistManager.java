/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Intents are handled one at a time. LOAD reads a file into a
 * Playlist kept in a static field, EXPAND rebuilds that kept playlist from string-array resources
 * and may save it, and SAVE writes it out. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, where the static status helpers read it from any context.
 * CANCEL is caught on the main thread in onStartCommand, which sets volatile flags that the worker
 * checks after each long step.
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

public class Audio46337_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and the shared preference name is
     * derived from it, so changing it also renames the preference file that holds the stored
     * status.
     */
    private static String ACTION_PREFIX = "fr.norvivan.andalous.Audio46337.PlaylistManager.";
    private static String STATUS_KEY = "STATUS";
    /**
     * This is the prefix without its trailing dot:
     * "fr.norvivan.andalous.Audio46337.PlaylistManager".
     */
    private static String SHARED_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static String PLAYLIST_LOADED_CATEGORY = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static String PLAYLIST_EXPANDED_CATEGORY = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static String PLAYLIST_SAVED_CATEGORY = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static String PLAYLIST_NOT_LOADED_CATEGORY = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static String PLAYLIST_ERROR_CATEGORY = ACTION_PREFIX + "broadcast.ERROR";
    private static String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
    private static String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
    private static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static String FILENAME_KEY = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
    private static String PLAYLIST_ID_KEY = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";
    private static String FILES_RES_ID_KEY = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
    private static String TITLES_RES_ID_KEY = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
    private static String DESCRIPTIONS_RES_ID_KEY = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String TRACK_TYPES_RES_ID_KEY = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String SAVE_AFTER_EXPANDING_KEY = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String MAX_AGE_KEY = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so the playlist outlives any one service instance. It is replaced after a successful
     * load and after an expansion, and it is the input that EXPAND and SAVE work on.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio46337_PlaylistManager.class);
        i.putExtra(FILENAME_KEY, filename);
        i.putExtra(MAX_AGE_KEY, (long)0);
        return i;
    }

    /**
     * Returns the playlist only when the load completes, is not cancelled and is recent enough. In
     * that case it also passes the playlist to AudioService. Otherwise it returns null and sets
     * the status to STALE, NOT_FOUND or ERROR_LOADING, or leaves the status as it was on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus plStatus;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the load, so age is measured from when the request
                // started and not from after a slow read.
                long curTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = curTimeMillis - loader.lastModified;
                    // Example: with maxAgeMillis 86,400,000, a file modified 2 hours ago gives age
                    // 7,200,000 and is accepted. A file modified 25 hours ago gives 90,000,000 and
                    // becomes STALE. A lastModified in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Cancelled loads leave the status unchanged
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it. It gives a missing file its own NOT_FOUND status.
                plStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                plStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(plStatus);
        }
        return playlist;
    }

    /**
     * Static, so code outside the service can query the persisted status. Returns UNKNOWN when
     * nothing is stored. Enum valueOf throws IllegalArgumentException if the stored string is not
     * a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREF_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String storedStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the
     * filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean error = true;

        if (pl != null && filename != null && !"".equals(filename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_CATEGORY);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_KEY, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                // Setting error back to true here sends an I/O failure through the same
                // ERROR_SAVING path as bad arguments.
                error = true;
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the new status is stored before
     * the next step or broadcast, and other components polling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the current status field, so callers set the status first. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_CATEGORY);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra(FILENAME_KEY, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Audio46337_PlaylistManager() {
        super("Audio46337_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus state = readStatus(c);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus state = readStatus(c);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler broadcasts through this manager, so it must be set before any intent is
        // handled, and onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed, so a half-written file
        // is not marked cancelled. Loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (LOAD_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME_KEY);
            // A missing extra defaults to 86,400,000 ms, which is 24 hours. createLoadIntent
            // passes 0 to skip the check.
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_KEY, 86400000L);

            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel can arrive from the main thread at any point during the load, so every
                // source of cancellation is checked. loadPlaylist leaves the status unchanged on
                // cancel, so the status is set here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_LOADED_CATEGORY);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        bintent.putExtra(FILENAME_KEY, filename);
                        bintent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }

                } else {

                    // The STATUS extra carries whatever loadPlaylist set (STALE, NOT_FOUND or
                    // ERROR_LOADING), so receivers can tell why nothing was loaded.
                    Intent bintent = new Intent();
                    bintent.setAction(PLAYLIST_NOT_LOADED_CATEGORY);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS", status.name());
                    bintent.putExtra(FILENAME_KEY, filename);
                    broadcastManager.sendBroadcast(bintent);

                }
            }

        } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist from an earlier LOAD or from setLoadedPlaylist.
            // Without one it fails with ERROR_EXPANDING.
            final Playlist playlist = loadedPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
            } else {

                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // Absent ids default to 0, and getStringArray throws Resources.NotFoundException
                // for id 0, so the intent must carry all four array ids.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // Saving requires the flag and a filename that is not empty. A null filename
                // passes this check, and savePlaylist then records ERROR_SAVING.
                final boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The header fields are copied from the loaded playlist, and the
                            // expander builds the tracks from the four parallel arrays.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }

                    }

                }

                // This is checked after expand returns because onStartCommand may cancel the
                // expander while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null ) {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_EXPANDED_CATEGORY);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version. This broadcast carries only the id.
                        loadedPlaylist = expandedPlaylist;
                        bintent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    // The save runs after the broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) savePlaylist(expandedPlaylist, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }

        } else if (SAVE_PLAYLIST_ACTION.equals(action)) {

            // The save always uses the static loaded playlist. savePlaylist sets SAVING again
            // itself once its arguments pass.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(FILENAME_KEY);
            savePlaylist(loadedPlaylist, filename);

        } else if (CANCEL_ACTION.equals(action)) {

            // Do nothing, as this action will be handled in onStartCommand()

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be busy. It marks the loader and
            // expander cancelled and then stops the service. The intent is still passed to super,
            // which queues it, so it later reaches onHandleIntent and is ignored there.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
