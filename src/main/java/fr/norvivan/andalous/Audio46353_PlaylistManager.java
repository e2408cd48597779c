/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. A LOAD reads a file
 * into a Playlist and stores it as the static current playlist. An EXPAND builds a new playlist
 * from that current one plus four string-array resources, and can chain into a save. A SAVE writes
 * the current playlist to a file. Progress is tracked as a PlaylistStatus that setStatus keeps
 * both in a field and in private SharedPreferences, so the static is* helpers can query it from
 * any component. A CANCEL is intercepted in onStartCommand on the main thread and reaches the
 * running loader or expander through volatile fields.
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

public class Audio46353_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS"; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "fr.norvivan.andalous.Audio46353.PlaylistManager";

    private static final String ACTION_LOAD = "fr.norvivan.andalous.Audio46353.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.norvivan.andalous.Audio46353.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.norvivan.andalous.Audio46353.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.norvivan.andalous.Audio46353.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "fr.norvivan.andalous.Audio46353.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =  "fr.norvivan.andalous.PlaylistManager.extra.STATUS";

    /**
     * Last status set by setStatus. broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they run. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the job in progress, kept in fields so that onStartCommand and
     * onDestroy on the main thread can cancel them; each new load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once it is true every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /** The playlist that has been loaded or expanded. */
    private static Playlist currentPlaylist;

    public Audio46353_PlaylistManager() {
        super(Audio46353_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the file is accepted however old it is, unlike
     * the one-day default used when the extra is absent.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio46353_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Utility method used to load a playlist file synchronously.
     *
     * @param filename the playlist file to load.
     * @param maxAge the maximum age in milliseconds allowed for the playlist (or {@code 0}
     *            to load the playlist regardless of its age).
     * @return the loaded playlist, or {@code null} if the playlist could not be loaded (for example if
     *         it does not exist or there was a problem reading given file).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Published in the field before loading, so a CANCEL arriving meanwhile can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        // Local status that shadows the field. It collects the outcome of the catch blocks and is
        // applied once after them, while the other outcomes call setStatus directly.
        PlaylistStatus status = null;
        try {
            long time = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without touching the status; onHandleIntent then sees
            // the cancelled loader and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is measured from the time taken before loading. With maxAge 86400000 and a file
            // modified 90000000 ms earlier, age exceeds maxAge and the result is STALE. A negative
            // age, from a timestamp later than now, is also STALE.
            long age = time - loader.lastModified;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set only after toPlaylist returns without throwing.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        if (status != null) {
            setStatus(status);
        }
        return playlist;
    }

    /** Get the status of the playlist manager, as last stored in the preferences. */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /** Get the common prefix of the action names used by this service. */
    public static String getPrefsPrefix() {
        return "fr.norvivan.andalous.Audio46353.PlaylistManager.";
    }

    /**
     * The playlist is static, so it outlives service instances. While it is null, EXPAND reports
     * ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Utility method used to save a given playlist.
     *
     * @param playlist the playlist to save.
     * @param filename the file where to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
        // and no file access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy leaves the loader alone instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // The save uses a new loader wrapping the playlist and replaces any earlier loader in the
        // field, so a CANCEL can still reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // The SAVED broadcast is sent only after save returns without an IOException. On
            // failure, ERROR_SAVING is set before broadcastError so the broadcast carries it.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a local intent to inform that the playlist has been saved
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus issued right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlist id extras are
     * added only when non-null, so receivers must cope with their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the state of the last job even from
     * components that hold no reference to the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is delivered, so every broadcast
        // in onHandleIntent finds it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight load when the service is torn down, but never while the status is
        // SAVING, so a save is not interrupted this way.
        if (status != PlaylistStatus.SAVING) {
            // If nothing is being saved and the loader is still busy, abort it
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
            }
        }
        // An expander that is still pending or running is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so that isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails at once with ERROR_LOADING and an error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist because a CANCEL may arrive during the load. A cancelled
            // expander left from an earlier EXPAND of this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here carries its outcome, such as STALE, NOT_FOUND or ERROR_LOADING,
            // as the status extra.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } else if (playlist != null) {
                // Broadcast a local intent to inform that the playlist has been loaded
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                setCurrentPlaylist(playlist);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            final Playlist currentPlaylist = getCurrentPlaylist();
            // Expansion works from the current playlist only; without one it ends as
            // ERROR_EXPANDING.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // All four resource ids must be supplied. With the default 0, getStringArray throws
            // Resources.NotFoundException, which nothing here catches.
            final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows the extra only when filename is not empty. For example, filename ""
            // gives false even if the extra is true, while a null filename keeps the extra and
            // later ends as ERROR_SAVING in savePlaylist.
            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only a CANCEL received before expansion starts is caught here; one arriving during
            // expansion is detected through expander.isCancelled below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            } else if (currentPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    String[] files = null;
                    String[] titles = null;
                    String[] descrs = null;
                    String[] types = null;
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        files = res.getStringArray(fileResId);
                        titles = res.getStringArray(titleResId);
                        descrs = res.getStringArray(descrResId);
                        types = res.getStringArray(typesResId);
                        // Carries the current playlist's author, description, creator and image
                        // into the expander before building.
                        expander.author = currentPlaylist.author;
                        expander.description = currentPlaylist.description;
                        expander.creator = currentPlaylist.creator;
                        expander.image = currentPlaylist.image;
                        playlist = expander.expand(files, titles, descrs, types).build();
                    }
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success, AudioService is told with the playlist that was current before
            // expansion, then the expanded playlist becomes current and is broadcast. Any save
            // runs last, so its SAVING and SAVED statuses follow EXPANDED.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (playlist != null) {
                    // Broadcast a local intent to inform that the playlist has been expanded
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, whether loaded or expanded; SAVING is set here
            // and again inside savePlaylist unless the arguments are rejected.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why CANCEL is acted on
        // here. onHandleIntent takes intents one at a time, so a queued CANCEL would only be seen
        // after the job it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads these volatile fields. The loader is cancelled by
                // setting its state directly, and the expander through cancel().
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, after which onDestroy runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
