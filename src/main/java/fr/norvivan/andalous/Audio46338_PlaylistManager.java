/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued request at a time, and reports each outcome to in-process receivers
 * through LocalBroadcastManager. Each step records a PlaylistStatus both in the status field and
 * in private SharedPreferences, so the static helpers can answer from any ContextWrapper, and
 * ERROR broadcasts carry that status. A successful load or expansion replaces the static
 * loadedPlaylist, which a later expand or save works from, so a load has to come first.
 * Cancellation arrives through onStartCommand on the main thread and flags the current loader and
 * expander while the worker is busy.
 */
package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46338_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and broadcast names below are concatenated from this prefix once, when the class
     * is initialized.
     */
    private static String actionPrefix = "fr.norvivan.andalous.Audio46338.PlaylistManager.";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers registered in this
     * process get them; ERROR carries EXTRA_STATUS plus whichever of EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID is known.
     */
    public static final String PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = actionPrefix + "broadcast.ERROR";

    /**
     * Private preferences file holding the persisted STATUS, written by setStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFS = "fr.norvivan.andalous.Audio46338.PlaylistManager";
    // for the Intent request
    public static final String EXTRA_FILENAME = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "fr.norvivan.andalous.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Long age limit for ACTION_LOAD; 0 turns the staleness check off, and an absent extra means
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the expanded playlist is then written to
     * that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // for the STATUS preference
    public static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent uses them on the worker thread; each load or save replaces playlistLoader and
     * each expansion replaces playlistExpander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist is shared with other classes through the accessors and
     * outlives a single service instance within the process.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;


    /**
     * Creates an instance of this IntentService
     */
    public Audio46338_PlaylistManager() {
        super("Audio46338_PlaylistManager");
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * An age limit of 0 accepts the file however old it is; an intent without this extra would get
     * a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio46338_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null, savedPlaylist = null;
        String filename, playlistId, channelId = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true to other
                // components during the load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an ERROR
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // the playlist loading may have been cancelled meanwhile
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                       )
                    {
                        // Cancellation takes precedence over any result, so a playlist loaded just
                        // before the cancel is dropped and loadedPlaylist keeps its previous
                        // value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        Intent broadcastIntent;
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // See this playlist as the currently loaded one
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only here on success; a stale, missing or failed load
                                // leaves the previous playlist in place.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart. A
                            // loader that failed without throwing sets the status to ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // A prior load must have set loadedPlaylist; with none, this branch ends in
                // ERROR_EXPANDING and an ERROR broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                savedPlaylist = loadedPlaylist;
                if (savedPlaylist != null)
                {
                    playlistId = savedPlaylist.id;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] types;
                    // A missing extra reads as 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so saveAfter can be
                    // true and savePlaylist then reports ERROR_SAVING; an empty filename forces
                    // saveAfter to false.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any work so a cancel already received skips the expansion
                    // entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    }
                    else if (savedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expand runs so a cancel from
                            // onStartCommand can reach it; creator, author, description and image
                            // are copied so the built playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
                            if (playlistExpander != null)
                            {
                                files = res.getStringArray(fileResId);
                                titles = res.getStringArray(titleResId);
                                descriptions = res.getStringArray(descrResId);
                                types = res.getStringArray(typeResId);
                                playlistExpander.creator = savedPlaylist.creator;
                                playlistExpander.author = savedPlaylist.author;
                                playlistExpander.description = savedPlaylist.description;
                                playlistExpander.image = savedPlaylist.image;
                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // An expander cancelled while expand ran reports CANCELLED_EXPANDING even if a
                    // playlist was built, and loadedPlaylist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // AudioService receives the playlist as it was before expansion;
                        // loadedPlaylist then switches to the expanded one, whose id the broadcast
                        // carries.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(savedPlaylist);
                        // See this playlist as the currently loaded one
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            channelId = playlist.id;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, channelId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs within the same worker call, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here because onStartCommand already applied the cancel when the
                // intent arrived.
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the load finished uncancelled and unfailed and the file is
     * fresh enough; otherwise returns null with the reason in status, except a plain cancel, which
     * leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand can mark it CANCELLED while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the time the load takes does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example with a limit of 86,400,000: a file modified two days ago gives age
                    // 172,800,000 and STALE; a lastModified after now gives a negative age, also
                    // STALE; one hour ago gives FRESH.
                    long age = now - playlistLoader.lastModified;
                    // if maxAgeMillis is 0, we don't care about how old the file might be
                    if (maxAgeMillis > 0L && (age < 0L || (age > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch has to precede the IOException one, since FileNotFoundException is
                // its subclass and Java rejects a subclass catch placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching storage; otherwise wraps
     * the playlist in a loader, kept in the field so a cancel can flag it, and reports
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, so the cancel reaches work
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stop any running load, save or expansion
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping leads to onDestroy, which flags any loader or expander still pending or
            // running.
            stopSelf();
        }
        // The cancel intent still goes to super, so it is also queued for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service does not flag a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Must run before broadcastError, which sends the current status; commit writes synchronously,
     * so the value is stored before this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Mode 0 is Context.MODE_PRIVATE, the same mode readStatus opens the file with.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers have to treat each as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
