package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand so it can reach work already running. Each step's status is
 * written to shared preferences, so any component can read it through getStatus.
 */
public class Audio46356_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "fr.norvivan.andalous.Audio46356.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.norvivan.andalous.Audio46356.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.norvivan.andalous.Audio46356.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.norvivan.andalous.Audio46356.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "fr.norvivan.andalous.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "fr.norvivan.andalous.Audio46356.PlaylistManager.broadcast.ERROR";
    private static final String PREFERENCES_NAME = "fr.norvivan.andalous.Audio46356.PlaylistManager";
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    public Audio46356_PlaylistManager() {
        super( "Audio46356_PlaylistManager" );
    }

    // Intent that makes the service load a playlist in background
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio46356_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // 0 turns off the age check in loadPlaylist (maxAge > 0). If this extra were missing,
        // onHandleIntent would use its default of 86400000 ms.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    // Load playlist in background
    // Only called by this thread
    private Playlist loadPlaylist( String filename, long maxAge ) {
        Playlist pl = null;

        // Create the playlistLoader object
        playlistLoader = new Playlist.PlaylistLoader();

        // The playlistLoader object can be cancelled by onDestroy() if the user exits the application while
        // the playlist is being loaded.
        if ( playlistLoader != null ) {
            try {

                // Load the playlist
                long timeStart = System.currentTimeMillis();
                // timeStart is taken before the load, so the file age is measured from when
                // loading began.
                playlistLoader.load( this, filename );

                // If the playlist is not loaded, no need to go further
                if ( playlistLoader.isCancelled() || playlistLoader.isFailed() ) {
                    // Returns null, with ERROR_LOADING on failure; the caller tells cancel from
                    // failure through the loader's state.
                    if ( playlistLoader.isFailed() ) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return pl;
                }

                // Check file age
                long fileAge = timeStart - playlistLoader.lastModified;
                // Example: maxAge 86400000 and a file changed 90000000 ms before timeStart gives
                // fileAge 90000000 > maxAge, so STALE. A negative age (modified after timeStart)
                // also counts as stale.
                if ( maxAge > 0 && ( fileAge < 0 || fileAge > maxAge ) ) {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                }

                // Create a playlist object from the playlist file
                pl = playlistLoader.toPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                // Called on the worker thread, before onHandleIntent stores pl in currentPlaylist.
                AudioService.onPlaylistLoaded( pl );
            } catch ( FileNotFoundException fnf ) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        // Null when the status was set to NOT_FOUND or ERROR_LOADING.
        return pl;
    }

    // Current status of playlist loading/expanding/saving operation
    static PlaylistStatus getStatus( ContextWrapper context ) {
        // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored name is no longer a PlaylistStatus constant.
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );

        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            pStatus = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return pStatus;
    }

    // Common prefix of this service's action and broadcast names
    public static String getPreferencePrefix() {
        // Matches the ACTION_*, BROADCAST_* and PREFERENCES_NAME strings. The EXTRA_* names lack
        // the Audio46356 segment and do not share this prefix.
        return "fr.norvivan.andalous.Audio46356.PlaylistManager.";
    }

    // Set the playlist handled by the service
    static void setCurrentPlaylist( Playlist pl ) {
        currentPlaylist = pl;
    }

    // Save playlist on disk
    // Only called by this thread
    private void savePlaylist( Playlist pl, String filename ) {

        // Check arguments
        if ( pl == null || filename == null || "".equals( filename ) ) {
            // Rejected before any file access; the error broadcast carries no playlist id.
            setStatus( PlaylistStatus.ERROR_SAVING );

            // Send a broadcast about the error
            broadcastError( filename, null );

            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // Create the objet used for saving
        // The playlistLoader object can be cancelled by onStartCommand() if the user cancels while
        // the playlist is being saved.
        playlistLoader = new Playlist.PlaylistLoader( pl );
        // While status is SAVING, onDestroy leaves this loader alone, but a CANCEL intent still
        // marks it CANCELLED.
        if ( playlistLoader == null ) {
            return;
        }

        // Save the playlist
        try {
            playlistLoader.save( this, filename );
            // Set before the broadcast, so receivers calling getStatus already see SAVED.
            setStatus( PlaylistStatus.SAVED );

            // Notify receivers that the playlist was saved
            Intent copyIntent = new Intent();
            copyIntent.setAction( BROADCAST_PLAYLIST_SAVED );
            copyIntent.addCategory( Intent.CATEGORY_DEFAULT );
            copyIntent.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( copyIntent );
        } catch ( IOException ioe ) {
            ioe.printStackTrace();

            setStatus( PlaylistStatus.ERROR_SAVING );

            // Send a broadcast about the error
            broadcastError( filename, null );
        }
    }

    /**
     * commit() writes synchronously, so the stored status is up to date before any broadcast that
     * follows. Callers must set the status before broadcastError, which reads it.
     */
    private void setStatus( PlaylistStatus pStatus ) {
        status = pStatus;
        SharedPreferences prefs = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( "STATUS", pStatus.name() );
                editor.commit();
            }
        }
    }

    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Null filename or playlistId is left out of the intent rather than sent as an extra.
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper context ) {
        PlaylistStatus pStatus = getStatus( context );
        return ( pStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus pStatus = getStatus( context );
        return ( pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus pStatus = getStatus( context );
        return ( pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING );
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs on the main thread and may overlap onHandleIntent. A save in progress is not cancelled,
     * but an expand always is.
     */
    @Override public void onDestroy() {

        // Mark the playlistLoader as cancelled to let the thread
        // handling the playlist load operation that it must stop
        // (if it has not already finished).
        if ( status != PlaylistStatus.SAVING &&
             playlistLoader != null &&
             ( playlistLoader.isLoading() || playlistLoader.isSaving() ) ) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }

        // Cancel the playlistExpander to let the thread
        // handling the playlist expand operation that it must stop
        // (if it has not already finished).
        if ( playlistExpander != null &&
             ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; intents queued meanwhile wait until this returns.
     */
    @Override protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
                // Set before the argument check, so a rejected request still goes LOADING then
                // ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default of 86400000 ms (24 × 60 × 60 × 1000) applies only when the extra is
                // absent; createLoadIntent sends 0.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000 );

                // Check argument
                if ( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );

                    // Send a broadcast about the error
                    broadcastError( filename, null );

                    return;
                }

                // Load playlist from specified filename
                Playlist pl = loadPlaylist( filename, maxAge );

                // Check if user has canceled the operation, or exited the application
                if ( cancelled ||
                     ( playlistLoader != null && playlistLoader.isCancelled() ) ||
                     ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
                    // Checked after loading, so a playlist loaded before the cancel is dropped and
                    // not stored in currentPlaylist.
                    setStatus( PlaylistStatus.CANCELLED_LOADING );

                    // Send a broadcast about the error
                    broadcastError( filename, null );

                    return;
                }

                // Handle loaded playlist
                if ( pl == null ) {

                    // Problem loading the playlist
                    Intent copyIntent = new Intent();
                    copyIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    copyIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
                    // loader failed without an exception.
                    copyIntent.putExtra( EXTRA_STATUS, status.name() );
                    copyIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( copyIntent );
                } else {

                    // Notify receivers that the playlist was loaded
                    Intent copyIntent = new Intent();
                    copyIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                    copyIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Stored before the broadcast so receivers get the new playlist from
                    // getCurrentPlaylist.
                    currentPlaylist = pl;
                    copyIntent.putExtra( EXTRA_FILENAME, filename );
                    copyIntent.putExtra( EXTRA_PLAYLIST_ID, pl.id );
                    broadcastManager.sendBroadcast( copyIntent );
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // Needs an earlier LOAD or setCurrentPlaylist; otherwise the intent ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist srcPl = getCurrentPlaylist();
                Playlist dstPl = null;
                if ( srcPl != null ) {
                    String playlistId = srcPl.id;

                    // Resource id 0 is never valid, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesRes = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesRes = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descsRes  = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int ttypesRes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // Check if user has canceled the operation, or exited the application
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        // Send a broadcast about the error
                        broadcastError( null, srcPl.id );
                        return;
                    } else if ( srcPl != null ) {

                        // Create the expanded playlist from the resource arrays
                        Resources r = getResources();
                        if ( r != null ) {

                            playlistExpander = new Playlist.PlaylistExpander( srcPl.id, srcPl.name );

                            if ( playlistExpander != null ) {

                                // Read the resource arrays
                                String[] files = r.getStringArray( filesRes );
                                String[] titles = r.getStringArray( titlesRes );
                                String[] descs = r.getStringArray( descsRes );
                                String[] ttypes = r.getStringArray( ttypesRes );

                                // Create the new playlist
                                playlistExpander.description = srcPl.description;
                                playlistExpander.creator = srcPl.creator;
                                playlistExpander.author = srcPl.author;
                                playlistExpander.image = srcPl.image;
                                dstPl = playlistExpander
                                        .expand( files, titles, descs, ttypes )
                                        .build();
                            }
                        }
                    }

                    // Check if user has canceled the operation, or exited the application
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        // Checked after build, so a cancel during expand or build wins over a
                        // built dstPl.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        // Send a broadcast about the error
                        broadcastError( null, playlistId );
                    } else if ( dstPl != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        // Called while currentPlaylist still holds srcPl.
                        AudioService.onPlaylistExpanded( srcPl );

                        // Notify receivers that the playlist was expanded
                        if ( dstPl != null ) {
                            Intent copyIntent = new Intent();
                            copyIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            copyIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = dstPl;
                            copyIntent.putExtra( EXTRA_PLAYLIST_ID, dstPl.id );
                            broadcastManager.sendBroadcast( copyIntent );
                        }

                        // Save the playlist
                        if ( saveAfterExpanding ) {
                            // Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING. The
                            // EXPANDED broadcast is sent before saving starts.
                            savePlaylist( dstPl, filename );
                        }
                    } else {

                        // Something went wrong while expanding the playlist
                        setStatus( PlaylistStatus.ERROR_EXPANDING );

                        // Send a broadcast about the error
                        broadcastError( null, playlistId );
                    }
                } else {

                    // Something went wrong while expanding the playlist
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    // Send a broadcast about the error
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                // Set again inside savePlaylist; with no current playlist the intent ends in
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                // Get the current playlist
                Playlist srcPl = getCurrentPlaylist();

                // Get the filename
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                // Save playlist
                savePlaylist( srcPl, filename );
            } else if ( ACTION_CANCEL.equals( action ) ) {

                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy.
     */
    @Override public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {

                // Signal to the thread that it is canceled (unless the operation has already finished)
                cancelled = true;

                if ( playlistLoader != null ) {
                    // Unlike onDestroy, this marks the loader cancelled even during a save.
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }

                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }

                // Stop service
                stopSelf();

            }
        }

        // Also queues CANCEL, which onHandleIntent later ignores.
        return super.onStartCommand( intent, flags, startId );
    }
}
