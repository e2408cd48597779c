package fr.norvivan.andalous;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, one request at a time, and
 * answers each request with one SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends AudioCacheRequestService {
    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.extra.FILENAME";
    private static final String ACTION_SAVED = "fr.norvivan.andalous.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", ACTION_CANCELLED, R.id.audio_cache_saver_notification);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map == null) {
            return ACTION_ERROR;
        }
        try {
            map.writeFile(this, filename);
            return ACTION_SAVED;
        } catch (IOException e) {
            return ACTION_ERROR;
        }
    }
}
