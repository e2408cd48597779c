package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, and answers each request with one SAVED, CANCELLED or ERROR broadcast
 * that echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "fr.norvivan.andalous.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "fr.norvivan.andalous.extra.KEY";
    private static final String EXTRA_PATH = "fr.norvivan.andalous.extra.PATH";
    private static final String ACTION_SAVED = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.ERROR";

    /** Requests the worker has not taken yet; onDestroy answers them CANCELLED. */
    private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground for every start.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
        if (intent != null) {
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !waiting.remove(request)) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        File tmpFile = getFileStreamPath(filename + ".update");
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The map is the lock: AudioCacheSaver may be writing the same file. The fields are
            // set without notifying: a registered map may still carry the service's listener,
            // which must not run on this thread.
            synchronized (map) {
                map.setPath(key, request.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.getItem(key).state = CacheItem.CacheState.DOWNLOADED;

                OutputStream out = openFileOutput(tmpFile.getName(), MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                if (!tmpFile.renameTo(getFileStreamPath(filename))) {
                    throw new IOException("Unable to replace " + filename);
                }
            }
            reply(ACTION_SAVED, request);
        } catch (IOException e) {
            tmpFile.delete();
            reply(ACTION_ERROR, request);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (waiting) {
            for (Intent request : waiting) {
                reply(ACTION_CANCELLED, request);
            }
            waiting.clear();
        }
    }

    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
