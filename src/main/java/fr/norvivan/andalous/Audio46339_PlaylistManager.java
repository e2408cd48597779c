/*
 * Runs playlist loading, expansion from resource string arrays, and saving as queued background
 * jobs, and reports each outcome through local broadcasts. The action of each incoming intent
 * picks a branch in onHandleIntent. Load and expand store their result in the static
 * loadedPlaylist, which later expand and save requests read, so those requests need it to be set
 * first, either by a load or by setLoadedPlaylist. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, and the static query helpers read it back from
 * there. A cancel intent is acted on in onStartCommand, which flags the current loader and
 * expander so the running job reports a cancelled status.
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

public class Audio46339_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from getPrefix(), while the extra keys are fixed
	 * literals, so senders and receivers have to use these exact strings.
	 */
	private static final String ACTION_PLAYLIST_LOAD = Audio46339_PlaylistManager.getPrefix()	+ "action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = Audio46339_PlaylistManager.getPrefix()	+ "action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = Audio46339_PlaylistManager.getPrefix() + "action.SAVE";	
	private static final String ACTION_CANCEL = Audio46339_PlaylistManager.getPrefix() + "action.CANCEL";		
	private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.andalous.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "fr.norvivan.andalous.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.andalous.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.andalous.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.andalous.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_STATUS = "fr.norvivan.andalous.PlaylistManager.extra.STATUS";	
	/**
	 * These are sent only through LocalBroadcastManager, so only receivers in the same process
	 * that registered for these actions get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = Audio46339_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio46339_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio46339_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio46339_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";			
	private static final String BROADCAST_ERROR =  Audio46339_PlaylistManager.getPrefix() + "broadcast.ERROR";					
	/**
	 * Assigned in onCreate and used by every broadcast, which relies on IntentService calling
	 * onCreate before any onHandleIntent.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes and reads them on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;			
	
	/**
	 * For example, "fr.norvivan.andalous.Audio46339.PlaylistManager." becomes the preferences file
	 * name "fr.norvivan.andalous.Audio46339.PlaylistManager".
	 */
	private static final String PREFS_NAME = Audio46339_PlaylistManager.getPrefix().substring(0,Audio46339_PlaylistManager.getPrefix().length()-1); // remove the trailing period
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so every instance of the service and the static getters share it, and it outlives a
	 * stopped service for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio46339_PlaylistManager()
	{
		super("Audio46339_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started from this intent
	 * accepts a file of any age. An intent without this extra gets a default of one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio46339_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so callers without a service
	 * instance see what setStatus last committed. Returns UNKNOWN when the preferences or the key
	 * are absent.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand job can end with a save when the
	 * save-after-expanding extra is set.
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING|| status==PlaylistStatus.EXPANDING;	
		}

	public static String getPrefix()
	{
		return "fr.norvivan.andalous.Audio46339.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(final Playlist playlist)
	{
		Audio46339_PlaylistManager.loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy()
	{
		// When the service stops during a job, a loader that is loading, or saving while status is
		// not SAVING, is marked cancelled, and a pending or running expander is cancelled, so the
		// job in progress can see it.
		if (status!=PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			// not safe to stop saving until it's done
			playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED; 
		}
		if (expander!=null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel request
		// takes effect at once instead of waiting behind the job it is meant to stop.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile!=null)
			{
				playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (expander!=null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override  
	protected void onHandleIntent(final Intent intent)
	{
		if (intent!=null)
		{
			final String action = intent.getAction();

			if (ACTION_PLAYLIST_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing. createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails the load before any file access. With null, the
				// error broadcast carries no filename extra.
				if (filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);			
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns and takes priority, even
					// when a playlist was loaded.
					if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else if (playlist!=null)
					{							
						 // send intent
						if (playlist!=null)
						{
							// The static field is set before sendBroadcast, so a receiver that
							// calls getLoadedPlaylist on PLAYLIST_LOADED already finds the new
							// playlist.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);					 
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save playlist on statics
							Audio46339_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}						
					}
					else
					{
						// broadcast not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);					 
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example STALE when the
						// file is older than maxAge, or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
						localBroadcastManager.sendBroadcast(broadcastIntent);						
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion uses one snapshot even if the
				// static field is replaced.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);			
				}
				else
				{
					final String playlistId = sourcePlaylist.id;
					// Every resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
					final String filename = intent.getStringExtra(Audio46339_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// goes to savePlaylist, which reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this point stops the job before any expander is
					// created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);		
						return;
					}
					else
					{
						final Resources resources = this.getResources();
						if (resources!=null)
						{
							// The expander is stored in the field before the work starts, so
							// onStartCommand and onDestroy can cancel it midway.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander!=null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypeResId);	

								// Only the id and name go to the constructor, so the remaining
								// source metadata is copied over here before expand.
								expander.description = sourcePlaylist.description;
								expander.creator = sourcePlaylist.creator;
								expander.author = sourcePlaylist.author; 
								expander.image = sourcePlaylist.image;							
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority even if a playlist was built.
					if (expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);			
					}
					else if (playlist!=null)
					{					
						setStatus(PlaylistStatus.EXPANDED);	
						// AudioService is passed the source playlist. The static field is replaced
						// by the expanded playlist afterwards, just before the broadcast.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist!=null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save playlist on statics
							Audio46339_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);					
						}	
						// The save runs on the same worker thread after the EXPANDED broadcast and
						// moves the status on to SAVING, then SAVED or ERROR_SAVING.
						if (doSave)
						{
							savePlaylist(playlist, filename);	
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlistId);	
					}
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action))
			{
				// Saves whatever loadedPlaylist currently holds. If it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(Audio46339_PlaylistManager.EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// does nothing - used to instruct service to stop, see onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;			
		// The loader is kept in the field so that a cancel or onDestroy can mark it cancelled
		// while load runs.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile!=null)
		{	
			try
			{
				// The time is taken before load, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A loader that was cancelled without failing sets no status here. The caller's
				// cancel check reports that case.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					final long age = now - playlistFile.lastModified;
					// Example with the one-day default of 86,400,000 ms: a file modified 2 h ago
					// has an age of 7,200,000 and is FRESH, and one modified 30 h ago is STALE. A
					// timestamp in the future gives a negative age, which is STALE unless maxAge
					// is 0 or less.
					if (maxAge<=0 || (age>=0 && age<=maxAge))
					{
					playlist = playlistFile.toPlaylist(this);		
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND instead of ERROR_LOADING.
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
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The wrapping loader replaces playlistFile, so onDestroy and a cancel act on this
			// save rather than on an earlier load.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile!=null)
			{
				try
				{
					playlistFile.save(this, filename);
					// SAVED is committed before the broadcast, so a receiver calling getStatus
					// sees it.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);					 
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();				
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);				
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus from any caller returns
	 * newStatus. Every broadcast after a setStatus relies on this.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// save status in memory and in shared prefs
		status = newStatus;
		final SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs!=null)
		{
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets a single error action tell apart errors, missing input and
		// cancellations in loading, expanding and saving. The filename and playlist id are added
		// only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);					
	}		
	
}
