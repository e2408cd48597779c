/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is written as a PlaylistStatus to SharedPreferences, so other components can poll it
 * through the static read helpers, and each outcome is announced with a local broadcast. The
 * static sharedPlaylist holds the result of the last successful load or expand and is the input
 * for later expand and save requests. Cancel requests are caught in onStartCommand on the main
 * thread, which can flag the loader or expander while onHandleIntent is still busy with an earlier
 * request.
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

public class Audio46334_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every result and error broadcast goes through it, so only receivers in
     * this process see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean                            cancelled;
    private volatile Playlist.PlaylistLoader             playlistFile;
    private volatile Playlist.PlaylistExpander           expander;
    /**
     * In-memory copy of the last value passed to updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * run by a later instance in the same process.
     */
    private static Playlist sharedPlaylist;

    public Audio46334_PlaylistManager() {
        super("Audio46334_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts the
     * file whatever its modification time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio46334_PlaylistManager.class);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable, cancelled or
     * stale, with the status set to say which; on success it also notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return null;

        Playlist playlist = null;
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request and a slow load does not count against the file.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // On failure this returns null with ERROR_LOADING. On cancel it returns null without
            // changing the status, so it stays as the caller set it.
            if (playlistFile.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isFailed()  ||  playlistFile.isCancelled()) return null;

            long age = now - playlistFile.lastModified;
            // The check applies only when maxAgeMillis > 0. With the one-day default of 86,400,000
            // ms, a file modified two days ago gives an age of 172,800,000 and is STALE; a
            // negative age (modification time in the future) is also STALE.
            if ( !(age >= 0  &&  age <= maxAgeMillis)  &&  maxAgeMillis > 0 ) {
                updateStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else {
                playlist = playlistFile.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
            updateStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            updateStatus(status);
        }

        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN if none is stored yet. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("fr.norvivan.andalous.Audio46334.PlaylistManager", 0);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stat);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "fr.norvivan.andalous.Audio46334.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist2) {
        sharedPlaylist = playlist2;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without writing
     * anything. Otherwise the status is SAVING during the write and SAVED afterwards, followed by
     * a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;

            try {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent broadIntent = new Intent();
                broadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadIntent);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void updateStatus(PlaylistStatus status2) {
        this.status  = status2;
        SharedPreferences prefs = getSharedPreferences("fr.norvivan.andalous.Audio46334.PlaylistManager", 0);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", status2.name());
        editor.commit();
    }

    /**
     * The filename and playlist ID extras are added only when they are non-null, so receivers must
     * allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads only the persisted status, so a caller
     * needs no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone while the status is SAVING, so that a
        // save is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null  &&  (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null  &&  (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // LOAD sets the status to LOADING first, so pollers see progress while the file is being
        // read.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the max age defaults to one day (1000*60*60*24 =
            // 86,400,000 ms).
            long maxAgeMillis = intent.getLongExtra("fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

            if (filename == null  ||  "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes priority over the result, so a playlist that was loaded just
                // before a cancel is still reported as CANCELLED_LOADING.
                if (cancelled  ||  (playlistFile != null  &&  playlistFile.isCancelled())  ||
                    (expander != null  &&  expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getSharedPlaylist get the new one.
                        sharedPlaylist = playlist;
                        broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
                        broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadIntent);
                    }
                }
                else {
                    // The STATUS extra tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    Intent broadIntent = new Intent();
                    broadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.STATUS", status.name());
                    broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadIntent);
                }
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by an earlier load or by setSharedPlaylist;
            // without one it fails at once with ERROR_EXPANDING.
            Playlist p = getSharedPlaylist();
            if (p == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = p.id;

            // A missing resource ID extra gives 0, and getStringArray(0) throws
            // Resources.NotFoundException.
            final int filesResId        = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId       = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId   = intent.getIntExtra("fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String expandedFilename     = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
            // Only an empty filename blocks the save here; a null filename passes, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(expandedFilename)  &&
                intent.getBooleanExtra("fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;
            if (cancelled){
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = p.description;
                        expander.creator = p.creator;
                        expander.author = p.author;
                        expander.image = p.image;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander's cancel flag is checked before the result, so a cancel sent during
            // expand() wins even if a playlist was built.
            if (expander != null  &&  expander.isCancelled())  {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);

                // AudioService is given p, the playlist read before expansion; the expanded
                // playlist goes into sharedPlaylist below.
                AudioService.onPlaylistExpanded(p);

                if (playlist != null) {
                    Intent broadIntent = new Intent();
                    broadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = playlist;
                    broadIntent.putExtra("fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, expandedFilename);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE writes the current shared playlist under the filename from the intent; a null
            // playlist or filename ends in ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);

            String saveNewFilename = intent.getStringExtra("fr.norvivan.andalous.PlaylistManager.extra.FILENAME");
            Playlist p = getSharedPlaylist();
            savePlaylist(p, saveNewFilename);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so it can mark
            // the loader and expander that are already working. The CANCEL intent is still passed
            // to super, which queues it for onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
}
