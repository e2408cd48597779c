/*
 * Keeps per-URI audio download state for one current cache file and coordinates the helper
 * services that do the work: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Callers reach it through the AudioCacheController methods when bound, or
 * through onStartCommand intents. It starts helpers with intents and hears their results through
 * four inner receivers on a local broadcast manager, then reports to the app with its own
 * AudioCache broadcasts. Shared state ties this together: the cache map, currentFile,
 * pendingDownloads, activeDownloads, the saving, loading and queued file names, and the change and
 * save timestamps. onCreate must register the receivers before any work starts. Each counted
 * download holds the service in the foreground until its result brings activeDownloads back to 0,
 * which also triggers a save when there are changes.
 */
package fr.norvivan.andalous;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Commands handled by onStartCommand. ACTION_START and ACTION_SET_ITEM run no branch there, so
     * they only start the service.
     */
    private static final String ACTION_START = "fr.norvivan.andalous.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "fr.norvivan.andalous.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "fr.norvivan.andalous.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "fr.norvivan.andalous.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "fr.norvivan.andalous.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "fr.norvivan.andalous.AudioCache.action.DELETE";

    /**
     * Name of the cache file whose entries are in the cache field. It stays empty until switchFile
     * or switchCurrentFile sets it. It tags outgoing download and cancel intents, and receivers
     * compare incoming tags against it.
     */
    private String currentFile = "";
    /**
     * File to load once the running save ends. The saver receiver loads it after SAVED, CANCELLED
     * or ERROR and then clears it. loadFile and the LOADED handler clear it when they reach that
     * file.
     */
    private String queuedFile = "";

    /**
     * The same id is used to create the channel in onCreate on API 26 and above, and by
     * getNotificationBuilder.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Extra keys put on intents sent to the helper services and read back from their broadcasts.
     * Changing a value changes what the other side must use.
     */
    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.extra.FILENAME";
    private static final String EXTRA_OVERWRITE = "fr.norvivan.andalous.extra.OVERWRITE";
    private static final String EXTRA_ONLY_IF_CHANGED = "fr.norvivan.andalous.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "fr.norvivan.andalous.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FROM_URI = "fr.norvivan.andalous.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "fr.norvivan.andalous.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "fr.norvivan.andalous.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "fr.norvivan.andalous.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "fr.norvivan.andalous.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "fr.norvivan.andalous.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "fr.norvivan.andalous.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "fr.norvivan.andalous.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "fr.norvivan.andalous.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "fr.norvivan.andalous.extra.KEY";
    private static final String EXTRA_PATH = "fr.norvivan.andalous.extra.PATH";

    /**
     * Commands sent to other services. CANCEL goes to FileDownloader from cancelDownload.
     * SET_DOWNLOADED goes to AudioCacheUpdater when a finished download belongs to a different
     * cache file.
     */
    private static final String ACTION_DOWNLOADER_CANCEL = "fr.norvivan.andalous.FileDownloader.action.CANCEL";
    private static final String ACTION_UPDATER_SET_DOWNLOADED = "fr.norvivan.andalous.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Downloader results. All five are put in the filter given to FileDownloaderReceiver in
     * onCreate.
     */
    private static final String ACTION_FILE_DOWNLOADED = "fr.norvivan.andalous.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_FILE_DOWNLOADING = "fr.norvivan.andalous.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_FILE_PROGRESS = "fr.norvivan.andalous.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_FILE_CANCELLED = "fr.norvivan.andalous.FileDownloader.broadcast.CANCELLED";

    /**
     * The progress byte counts are read as longs, with 0 when missing.
     */
    private static final String ACTION_FILE_ERROR = "fr.norvivan.andalous.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_PROGRESS_BYTES = "fr.norvivan.andalous.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "fr.norvivan.andalous.extra.TOTAL_BYTES";

    /**
     * Saver results. Only those whose EXTRA_FILENAME equals savingFile are acted on.
     */
    private static final String ACTION_CACHE_SAVED = "fr.norvivan.andalous.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CACHE_SAVE_CANCELLED = "fr.norvivan.andalous.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_CACHE_SAVE_ERROR = "fr.norvivan.andalous.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results. FILE_NOT_FOUND and LOAD_ERROR behave differently when EXTRA_MERGE_AND_DELETE
     * is set.
     */
    private static final String ACTION_CACHE_LOADED = "fr.norvivan.andalous.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_CACHE_LOAD_CANCELLED = "fr.norvivan.andalous.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_CACHE_LOAD_ERROR = "fr.norvivan.andalous.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_FILE_NOT_FOUND = "fr.norvivan.andalous.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * Results of AudioCacheUpdater runs. They are matched by EXTRA_KEY against pendingDownloads.
     */
    private static final String ACTION_ITEM_SAVED = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ITEM_CANCELLED = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ITEM_ERROR = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Outgoing broadcasts, all sent through broadcastManager with CATEGORY_DEFAULT by the
     * broadcast methods below.
     */
    private static final String ACTION_ALREADY_IN_CACHE = "fr.norvivan.andalous.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DOWNLOADED = "fr.norvivan.andalous.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "fr.norvivan.andalous.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DELETED = "fr.norvivan.andalous.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOADED = "fr.norvivan.andalous.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "fr.norvivan.andalous.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCache.broadcast.ERROR";
    private static final String ACTION_STATUS_CHANGE = "fr.norvivan.andalous.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_STATUS = "fr.norvivan.andalous.extra.STATUS";
    private static final String EXTRA_FILE = "fr.norvivan.andalous.extra.FILE";

    /**
     * Set in onCreate. Every broadcast method and every receiver registration goes through it, so
     * none of them work before onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rebuilds the same notification id that
     * startForeground shows.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloadFile calls whose result has not arrived yet. Every decrement clamps at 0.
     * When it reaches 0, the service saves if there are changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader by this instance. The set is set to null whenever it empties,
     * so isPendingDownload and the removal code treat null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * hasChanges is true only while lastChangeTime is later than lastSaveTime. itemListener and
     * the loader receiver stamp the change time. The saver receiver stamps the save time only on a
     * confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Names of the file whose save or load is running, or "" when idle. They block a second start
     * for the same name, and receivers ignore results for any other name.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Static, so maps stay registered by file name across service instances in the same process.
     * It is created lazily by registerCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Outside listener that itemListener forwards every item status change to when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Runs on each downloader broadcast. An event is accepted when its cache-file tag equals
     * currentFile or its URI has an entry in the current map. Downloads counted by this instance
     * lower activeDownloads when they end.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // The tag is currentFile at the moment the download was started. After a file switch
            // this is false, so only cache.contains decides whether the current map is updated.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            if (AudioCacheService.ACTION_FILE_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // downloadFile already added the URI to pendingDownloads. ArraySet ignores the
                // duplicate, and the add also covers downloads that started before a file switch.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // A finished download can run both the local update and the updater hand-off. That
            // happens when its tag names another file but the current map also contains the URI.
            if (AudioCacheService.ACTION_FILE_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // The entry is marked downloaded before its status is set to DOWNLOADED.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent passed to downloadFile comes back on the downloader's
                        // broadcast. A CanceledException is ignored so the bookkeeping below still
                        // runs.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }
                        // Must be read before the removal below, which would make
                        // isPendingDownload false for this URI.
                        boolean isPendingDownload = isCurrentFile || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this instance counted are counted down. Example: with two
                        // active downloads, the first DOWNLOADED leaves 1 and the notification
                        // stays. The second reaches 0, saves if needed and calls
                        // stopForeground(true), which removes the notification.
                        if (isPendingDownload) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The updater gets the original extras, including autoplay, and then
                            // explicit file name, key and path overrides. It reports back through
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent(AudioCacheService.ACTION_UPDATER_SET_DOWNLOADED,
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                            // On API 26 and above a service started this way must enter the
                            // foreground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification. No broadcast is sent and the map is not
            // changed.
            if (AudioCacheService.ACTION_FILE_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    long read = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                    String filepath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    String displayName = "";

                    if (filepath != null) {
                        // The display name is the text after the last '/' or, failing that, the
                        // last '\\'. Example: "/cache/audio/track.mp3" shows "track.mp3". A path
                        // with neither separator is shown whole.
                        int startIdx = filepath.lastIndexOf('/');
                        if (startIdx < 0) {
                            startIdx = filepath.lastIndexOf('\\');
                        }
                        displayName = filepath;
                        if (startIdx >= 0) {
                            displayName = filepath.substring(startIdx + 1);
                        }
                    }
                    // Uses the same builder and notification id as startForeground, so the
                    // foreground notification's bar and text are replaced in place rather than a
                    // second notification being added.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) read, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel only sets the status and counts down. The status change itself reaches
            // listeners through the map's status listener.
            if (AudioCacheService.ACTION_FILE_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if (AudioCacheService.ACTION_FILE_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);

                    // A message from the downloader is forwarded as EXTRA_ERROR_MESSAGE, with the key
                    // as EXTRA_FILE, on ACTION_ERROR.
                    // Without one, the generic broadcastError is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Counts down only when this instance counted the download, the same rule as
                    // DOWNLOADED.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the save started by startSaver. Clearing savingFile lets a later save of the same
     * name start. Any queued file is then loaded. Only SAVED stamps lastSaveTime, so after a
     * cancel or an error hasChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioCacheService.ACTION_CACHE_SAVED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    // Example: a change stamped at 1000 and a save confirmed at 1500 make
                    // hasChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";

                    // savingFile is cleared before the queued load starts. loadFile also clears
                    // queuedFile when the names match, so the clear on the next line is a second
                    // guarantee.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (AudioCacheService.ACTION_CACHE_SAVE_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (AudioCacheService.ACTION_CACHE_SAVE_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. With EXTRA_MERGE_AND_DELETE, started by preloadFile, an older
     * cache file is folded into the current one. Otherwise the load is of currentFile, and the
     * result only counts when the name still matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioCacheService.ACTION_CACHE_LOADED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded map is looked up in cacheRegistry under the loaded
                    // name. If nothing is registered there, nothing is merged and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        boolean found = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap oldCache = findCache(filename);

                            if (oldCache != null) {
                                found = true;

                                if (oldCache != null) {
                                    // Take over the loaded cache and merge the current entries into it
                                    oldCache.deleteCallback = deleteCallback;
                                    // The adopted map must carry this service's callbacks, or
                                    // deletes and status changes on it would go unreported.
                                    oldCache.statusListener = AudioCacheService.this.itemListener;

                                    // Merging is skipped when both references are the same object,
                                    // so a map is never merged into itself.
                                    if (oldCache != cache && cache != null) {
                                        oldCache.merge(cache);
                                    }
                                    AudioCacheService.this.cache = oldCache;
                                    // The merged map is registered under currentFile, so the next
                                    // save writes the combined entries under the current name.
                                    registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                }
                                // Delete the merged cache file
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();

                                if (f.exists()) {
                                    // The FileChecker result is ignored here. Whether or not the
                                    // file goes, the not-found flag below is still set.
                                    new FileChecker(new FileChecker.FileCheckCallback() {
                                        @Override
                                        public void onResult(boolean isForeground) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Set a flag to indicate that we have migrated the old cache and
                                // that it is safe to ignore it in the future
                                mediaNotFound(AudioCacheService.this, filename);

                                // We no longer need to track the old cache so remove it to free up resources
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }
                        // Stamping lastChangeTime marks the merge as unsaved, so the next
                        // saveIfChanged writes it.
                        if (found) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // loadingFile is cleared only after switchCurrentFile. If no map is
                        // registered for this name, the loadFile call inside switchCurrentFile is
                        // blocked by the loadingFile guard, so no second load starts.
                        switchCurrentFile(filename, true);

                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            // A cancel is only reported for the file whose load is running.
            if (AudioCacheService.ACTION_CACHE_LOAD_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if (AudioCacheService.ACTION_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // In merge mode a missing file is flagged so preloadFile skips it from now on.
                // Otherwise an error is broadcast only for the file being loaded.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    mediaNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if (AudioCacheService.ACTION_CACHE_LOAD_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Merge-mode load errors are silent and set no flag, so a later preloadFile tries
                // that file again.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater runs, which are started for downloads that finished
     * under another cache file. SAVED fires autoplay and broadcasts DOWNLOADED for any key. All
     * three actions count down only for keys still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioCacheService.ACTION_ITEM_SAVED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }
                    // The broadcast is sent either way. The branch only decides whether this
                    // result ends one of this instance's counted downloads.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancel or an error from the updater only does the counting. No broadcast is sent
            // to the app.
            if (AudioCacheService.ACTION_ITEM_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if (AudioCacheService.ACTION_ITEM_ERROR.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * This listener gets notified whenever the status of any item in the cache changes
     */
    private AudioCacheController.StatusListener itemListener = new AudioCacheController.StatusListener() {
        // Every item status change stamps lastChangeTime, so hasChanges becomes true. It then
        // broadcasts ACTION_STATUS_CHANGE and calls the outside listener when there is one.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set on every map this service creates or adopts. A successful delete broadcasts
     * ACTION_DELETED. A failed one sends ACTION_ERROR with a localized message that contains the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in source order, so deleteCallback above is already set here.
     * itemListener is attached later, in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Writes "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences, and apply() saves it asynchronously. A null or empty name writes nothing. The
     * method is static, so it only needs a Context.
     */
    private static void mediaNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by mediaNotFound. It returns false for a null or empty name and when
     * the key was never written.
     */
    private static boolean isNonExistentFile(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Saves the current map under currentFile only when there are unsaved changes. startSaver
     * still skips a save when that name is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            long startTime = System.currentTimeMillis();

            startSaver(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
        }
    }

    /**
     * The map is registered under the name before the intent, which carries only the name, is
     * sent. savingFile is set before the start so a repeat call for the same name is ignored until
     * the saver receiver clears it.
     */
    private void startSaver(String filename, AudioCacheMap data) {
        if ((filename != null && filename.length() > 0) && data != null && !filename.equals(savingFile)) {
            // Skipped while the same file is already being saved
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, data);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores null, empty or already-loading names. The load is a plain startService, not a
     * foreground start. A matching queued file is cleared because it is now being loaded.
     */
    final void loadFile(String filename) {
        if ((filename != null && filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * With a registered map for the name, it adopts that map, rewires the callbacks and, when
     * merge is true, folds in the entries held so far. With none, it starts an empty map, so the
     * merge flag has no effect, registers it and requests a load. currentFile changes last in both
     * paths.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = findCache(filename);

        if (newCache == null) {
            this.cache = new AudioCacheMap(deleteCallback);
            this.cache.statusListener = itemListener;
            registerCache(filename, this.cache);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = itemListener;

            if (merge && cache != null) {
                if (newCache != cache) {
                    newCache.merge(cache);
                }
            }
            this.cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * A null map removes the name's entry. A null or empty name is ignored. The registry is
     * created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * A strict comparison, so equal timestamps count as saved.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once, on first use. The low-key settings and setOnlyAlertOnce keep the frequent
     * progress updates from alerting again after the first.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map that is current now, whatever name it is saved under.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet stores each URI once, so repeated adds for the same URI collapse.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null set counts as empty, and a null key is never pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // NetworkState is initialised before anything else, because downloadFile and
        // deleteCachedFile query it.
        NetworkState.init(getApplicationContext());
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY is replaced by a new map before
        // itemListener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = itemListener;

        // Each receiver is created and registered only once, guarded by its null field. onDestroy
        // unregisters them and nulls the fields again. The saving and loading names are reset with
        // their receivers, so a result from an earlier instance is not mistaken for one started
        // here.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_FILE_DOWNLOADED);
            filter.addAction(AudioCacheService.ACTION_FILE_DOWNLOADING);
            filter.addAction(AudioCacheService.ACTION_FILE_PROGRESS);
            filter.addAction(AudioCacheService.ACTION_FILE_CANCELLED);
            filter.addAction(AudioCacheService.ACTION_FILE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_CACHE_SAVED);
            filter.addAction(AudioCacheService.ACTION_CACHE_SAVE_CANCELLED);
            filter.addAction(AudioCacheService.ACTION_CACHE_SAVE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_CACHE_LOADED);
            filter.addAction(AudioCacheService.ACTION_FILE_NOT_FOUND);
            filter.addAction(AudioCacheService.ACTION_CACHE_LOAD_CANCELLED);
            filter.addAction(AudioCacheService.ACTION_CACHE_LOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_ITEM_SAVED);
            filter.addAction(AudioCacheService.ACTION_ITEM_CANCELLED);
            filter.addAction(AudioCacheService.ACTION_ITEM_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result is handled on a map that is being detached.
     * Changes are then saved, and savingFile was just reset, so that save is not blocked. Finally
     * the map loses this service's callbacks and the field is nulled, after which the delegating
     * methods return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cache != null) {
            // Detach this service's listeners from the cache
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the base behaviour runs. No cache data is dropped under memory pressure.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. SAVE and LOAD fall back to currentFile when no name is given.
        // With EXTRA_ONLY_IF_CHANGED, a save happens only when hasChanges is true.
        String action = intent.getAction();

        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if ((filename == null || filename.length() == 0) &&
                        currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if ((filename == null || filename.length() == 0) &&
                        currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                loadFile(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing to do
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                downloadFile(fromUri, overwrite, autoplay, autoplayIntent);

            } else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                deleteCachedFile(fromUri);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it only to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes later binds go through onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow us to rebind to a local service
        return true;
    }

    /**
     * A generic error sends an empty EXTRA_FILE, so receivers can tell it is not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An item error carries the URI in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE, on the same
     * action as broadcastError.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already present.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished under the current file and for those finished through the
     * updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of currentFile and after a successful merge-mode load. In the merge
     * case it names the merged, older file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, told apart only by the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void preloadFile(String filename) {
        if (filename.length() > 0) {
            // Skip files already known to be missing
            if (!isNonExistentFile(this, filename) && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    @Override
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // Save the current file before switching
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCurrentFile(filename, true);
                    return;
                }
            }
            switchCurrentFile(filename, false);
        }
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(ACTION_DOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                // Pass the currently loaded file so that the result can be associated with
                // the correct cache
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkState.isAvailable()) {
                return false;
            }
            if (cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);

                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);

                    if (file.exists()) {
                        // Delete the file in the background and report the result
                        new FileChecker(new FileChecker.FileCheckCallback() {
                            @Override
                            public void onResult(boolean isForeground) {
                                // The callback's flag decides the outcome: true resets the entry
                                // and broadcasts DELETED, and false reports the path as not
                                // deleted.
                                if (isForeground) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(new String[]{toPath});
                        return true;
                    } else {
                        // The file is already gone, only reset the entry
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Counting and going foreground happen before every check below, so each call that gets
        // past the pending check raises activeDownloads by one; an answer from the cache lowers it.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // First check to see if the file already exists
            if (!overwrite && cache.isCached(fromUri)) {
                final String cachedPath = cache.getPath(fromUri);
                File cachedFile = new File(cachedPath);

                if (cachedFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // The directory is created and a path is chosen and stored on the entry before the
            // downloader is started, so the intent and the map agree on the target path.
            if (NetworkState.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File dir = new File(cache.getDirectory());

                dir.mkdirs();
                String path = cache.createPath(fromUri);

                cache.setPath(fromUri, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // Pass the currently loaded file so that progress can be associated with
                // the correct cache
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only skips the cached-file check above. The downloader is
                // always sent false.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // The request asks for audio and lists text/html as unacceptable, so an HTML page
                // returned in place of audio is not treated as the file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // Marking the URI pending makes later calls for it return early, and lets its
                // result count down activeDownloads.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached when the map is null, the URI is empty or there is no network. The count raised
        // above is lowered again, and the foreground state ends when it reaches 0.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // Same as downloadFile with no overwrite and no autoplay.
        return downloadFile(fromUri, false, false, null);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        // The setters below delegate to the current map and do nothing once onDestroy has nulled
        // it.
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    @Override
    public final void setProgress2(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Falls back to CacheItem.empty() when there is no map, so callers never get null from
        // that path.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            // Uses cache.contains, the same test the downloader receiver uses to accept events,
            // not isCached.
            return cache.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final String getCachedPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        // An empty string, not null, means there is no map.
        return "";
    }
}
