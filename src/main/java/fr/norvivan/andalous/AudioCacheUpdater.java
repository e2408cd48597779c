package fr.norvivan.andalous;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, and answers each request with one SAVED, CANCELLED or ERROR broadcast
 * that echoes the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheRequestService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "fr.norvivan.andalous.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "fr.norvivan.andalous.extra.KEY";
    private static final String EXTRA_PATH = "fr.norvivan.andalous.extra.PATH";
    private static final String ACTION_SAVED = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", ACTION_CANCELLED, R.id.audio_cache_updater_notification);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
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
                map.writeFile(this, filename);
            }
            return ACTION_SAVED;
        } catch (IOException e) {
            return ACTION_ERROR;
        }
    }
}
