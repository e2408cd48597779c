/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. Each step's progress is written as a status name to private shared preferences, and
 * results go out as local broadcasts. A successful load or expand stores the playlist in a static
 * field that getCurrentPlaylist exposes. Expand builds a new playlist from that stored one plus
 * four string-array resources and can chain a save; save writes the stored playlist to a file.
 * Static helpers let other components read the persisted status, and a cancel intent is caught in
 * onStartCommand so it can flag the running loader or expander at once.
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
 * An {@link IntentService} subclass for handling asynchronous task requests (or
 * calls to {@link Context#startService}) serially as opposed to simultaneously on background threads.
 * <p>
 * responsible for handling misc. the stuff like loading, expanding and saving playlist.
 * Sets a {@link PlaylistStatus} in its shared preferences with one of the following values: 
 * <ul> 
 * <li>CANCELLED_LOADING</li> 
 * <li>CANCELLED_EXPANDING</li> 
 * <li>ERROR_LOADING</li> 
 * <li>ERROR_EXPANDING</li> 
 * <li>ERROR_SAVING</li> 
 * <li>FRESH</li> 
 * <li>STALE</li> 
 * <li>LOADING</li> 
 * <li>EXPANDING</li> 
 * <li>SAVING</li> 
 * <li>EXPANDED</li> 
 * <li>SAVED</li> 
 * <li>NOT_FOUND</li> 
 * </ul>
 *
 */
public class Audio46329_PlaylistManager extends IntentService {

    /**
     * Request actions read by onHandleIntent; ACTION_CANCEL is handled in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "fr.norvivan.andalous.Audio46329.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "fr.norvivan.andalous.Audio46329.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "fr.norvivan.andalous.Audio46329.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "fr.norvivan.andalous.Audio46329.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent on the worker thread; receivers must register with
     * LocalBroadcastManager to get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "fr.norvivan.andalous.Audio46329.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for both request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "fr.norvivan.andalous.PlaylistManager.extra.STATUS";

    /**
     * Name of the shared preferences file that holds the "STATUS" key written by setStatus and
     * read by readStatus.
     */
    public static final String PLAYLIST_PREFERENCE = "fr.norvivan.andalous.Audio46329.PlaylistManager";

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written, so broadcasts can include it without reading
     * preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; nothing in this class resets it to false.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Static, so it outlives a single service instance within the process; written after a
     * successful load or expand, and through setCurrentPlaylist.
     */
    private static Playlist lastPlaylist; 
    
    /**
     * Returns UNKNOWN when the preferences hold no "STATUS" key, for example before any request
     * has run.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFERENCE, MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Each helper reads the persisted status once; a status stays until the next setStatus, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status==PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only checks age when it
     * is above 0; without this extra the default is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46329_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Same text as PLAYLIST_PREFERENCE followed by a dot.
     */
    public static String getPreferencePrefix() {
        return "fr.norvivan.andalous.Audio46329.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio46329_PlaylistManager() {
        super("Audio46329_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While the status is SAVING the loader is left alone; otherwise a loader that is loading or
     * saving is marked CANCELLED, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status!=PlaylistStatus.SAVING) {
            if (playlistLoader!=null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled. If the loader
     * stops through cancel without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader!=null) {
            try {
                // Taken before load, so age is measured from when loading started.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    long age = timeNow - playlistLoader.lastModified; 
                    // Example: max age 86,400,000 and a file modified 90,000,000 ms before timeNow
                    // give age 90,000,000, which is greater, so STALE and null. A negative age, a
                    // modification time after timeNow, is also stale; a max age of 0 or less skips
                    // the check.
                    if (playlistMaxAgeMilliseconds>0 && (age < 0 || age > playlistMaxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // lastPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
                else if (playlistLoader.isFailed()) {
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
     * Only called from the worker thread, so the blocking commit() does not stall the UI, and the
     * status is on disk before the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCE, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", stat.name());
                editor.commit(); 
            }
        }
    }
    
    /**
     * Receivers tell the failure kind from EXTRA_STATUS; the filename and playlist id extras are
     * left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader, so a later cancel or onDestroy acts on this save's loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader!=null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling readStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Dispatches on the action; other actions, including ACTION_CANCEL, which onStartCommand still
     * passes on, do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so a missing filename also passes through LOADING
                // on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24*60*60*1000 = 86,400,000 ms, one day, when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                if (filename!=null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after load returns; the service flag, the loader or the expander
                    // reporting cancellation makes the result count as cancelled even if a
                    // playlist was read.
                    if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) 
                            || (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist!=null) {
                            if (playlist!=null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces lastPlaylist; a
                                // stale, missing or failed load keeps the previous one.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist without cancellation; EXTRA_STATUS says why, such as
                            // STALE or NOT_FOUND.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the id and metadata read below all come from one playlist even
                // if the static field changes.
                Playlist currentPlaylist = lastPlaylist; 
                if (currentPlaylist!=null) {
                    final String playlistId = currentPlaylist.id;
                    // Callers must supply all four ids; 0 is only the default for an absent extra
                    // and names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, so with the
                    // flag set savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist!=null) {
                            Resources resources = getResources();
                            if (resources!=null) {
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander!=null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Descriptive fields come from the current playlist; the
                                    // tracks come from the four arrays.
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.creator = currentPlaylist.creator;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.image = currentPlaylist.image;
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // cancel() can arrive from the main thread during expand, so this is checked
                    // again; a cancelled run drops newPlaylist and leaves lastPlaylist as it was.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (newPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist!=null) {
                            // AudioService is called, then lastPlaylist is replaced, then the
                            // broadcast carries the new playlist's id.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same request after the EXPANDED broadcast, so
                        // receivers see EXPANDED, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set yet, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for bad input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the current request; super still queues every intent, cancel
     * included.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader!=null) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
