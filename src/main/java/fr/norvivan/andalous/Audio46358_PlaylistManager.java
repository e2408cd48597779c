/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, driven by the LOAD, EXPAND, SAVE and CANCEL actions. Results reach other components as
 * local broadcasts. Each status change is also written to SharedPreferences, so the static helpers
 * can query progress from anywhere. Both the expand and save handlers read the static
 * currentPlaylist, which a successful load or expand sets, as does setCurrentPlaylist, so a load
 * normally comes first. Cancel requests are caught in onStartCommand on the main thread and reach
 * the running job through volatile fields.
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
 * An {@link IntentService} subclass for loading, expanding and saving a playlist.
 */
public class Audio46358_PlaylistManager extends IntentService {

    // Broadcasts.
    public static final String ACTION_PREFIX = "fr.norvivan.andalous.Audio46358.PlaylistManager.";
    /**
     * The loaded broadcast carries the filename and the playlist id. The not-loaded broadcast
     * carries the status name and the filename.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * broadcastError sends this action for every failure and cancellation, whether it happens
     * while loading, expanding or saving, not only on save errors.
     */
    public static final String ACTION_BROADCAST_SAVE_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Assigned in onCreate. Every broadcast goes through it, so it must be set before any intent
     * is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    // PlaylistManager actions.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand. When the queued copy reaches onHandleIntent, it does nothing
     * there.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras for playlist manager actions.
    public static final String EXTRA_PREFIX = "fr.norvivan.andalous.PlaylistManager.extra.";
    /**
     * These four extras hold resource ids of string arrays. A missing extra reads as 0, which is
     * not a valid resource id.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A null filename also passes the non-empty test in the expand handler. savePlaylist then
     * rejects it with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Extras for playlist manager broadcasts.
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic. It applies when a
     * load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours.
    /**
     * A value of zero or less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Each load, save or expand replaces these on the worker thread. onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the load and expand handlers.
     */
    private volatile boolean cancelled;

    public Audio46358_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio46358_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio46358_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough; otherwise it returns null with the status set. Example: maxAgeMillis 86,400,000 and
     * a file modified 25 hours before now gives ageMillis 90,000,000, which exceeds the limit, so
     * the status becomes STALE and null is returned. A negative age, from a modification time
     * after now, is rejected unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent in load does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, this returns null and leaves the status as it
                // was, which is LOADING when called from onHandleIntent. A failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.lastModified;
                    if (maxAgeMillis <= 0 ||
                            (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException. The preferences file name must
     * match the one in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctxWrapper.getSharedPreferences("fr.norvivan.andalous.Audio46358.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE works on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio46358_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails straight away with ERROR_SAVING. Otherwise
     * the loader field is replaced by one wrapping the playlist, so a cancel arriving mid-save
     * marks this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send a local broadcast to signal that the playlist was saved.
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast carries only the filename.
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("fr.norvivan.andalous.Audio46358.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so callers set the status first. For example,
     * savePlaylist sets ERROR_SAVING before calling here. A null filename or id is simply left
     * out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio46358_PlaylistManager.ACTION_BROADCAST_SAVE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers use only the persisted status, not a service instance, so they report the last
     * written state even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance. Every broadcast in this class uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * The loader is left alone while SAVING, so a save already under way is not marked cancelled.
     * A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Cancel loading unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing filename still moves
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default. buildLoadIntent passes 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. It overrides any
                    // result, so a cancelled load reports CANCELLED_LOADING through the error
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Reaching here with null means loadPlaylist left NOT_FOUND, STALE or
                        // ERROR_LOADING, and that status goes out with the broadcast.
                        if (playlist == null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            // Status was already set in loadPlaylist().
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist from the last load, expand or setCurrentPlaylist. With none, the
                // branch ends in ERROR_EXPANDING and an error broadcast with no filename or id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String sourceId = source.id;
                    boolean saveAfterExpanding = false;
                    // getStringArray below needs valid ids, so all four extras must be supplied.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                // The four arrays go to expand by position, in the order files,
                                // titles, descriptions, track types.
                                String[] fileNames = resources.getStringArray(fileResId);
                                String[] fileDescriptions = resources.getStringArray(titlesResId);
                                String[] trackTypeIds = resources.getStringArray(descriptionsResId);
                                String[] trackTypeDescriptions = resources.getStringArray(trackTypesResId);
                                // Copies the source metadata so the built playlist keeps it.
                                expander.description = source.description;
                                expander.creator = source.creator;
                                expander.author = source.author;
                                expander.image = source.image;
                                result = expander.expand(fileNames, fileDescriptions, trackTypeIds, trackTypeDescriptions).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancel during expansion
                    // discards any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (result != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a following SAVE
                            // writes the expanded version.
                            currentPlaylist = result;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs on this same worker thread. The status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. savePlaylist then sets its
                // own status.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start request arrives, while the worker may still
        // be busy with an earlier intent. That is how a cancel reaches the running job through the
        // volatile fields. stopSelf then asks the service to stop, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on to IntentService, so it is queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
