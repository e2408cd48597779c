package fr.norvivan.andalous;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it, one request at a time in
 * order, and answers each request with one LOADED, FILE_NOT_FOUND, ERROR or CANCELLED broadcast
 * that echoes the request's extras.
 */
public class AudioCacheLoader extends AudioCacheRequestService {
    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.extra.FILENAME";
    private static final String ACTION_LOADED = "fr.norvivan.andalous.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "fr.norvivan.andalous.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCacheLoader.broadcast.CANCELLED";

    public AudioCacheLoader() {
        super("AudioCacheLoader", ACTION_CANCELLED, 0);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        try {
            // Registered before the broadcast: the service finds the loaded map only by name.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
            return ACTION_LOADED;
        } catch (FileNotFoundException e) {
            return ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            return ACTION_ERROR;
        }
    }
}
