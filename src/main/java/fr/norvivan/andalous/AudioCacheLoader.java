package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the private file FILENAME into a new map and registers it, one request at a time in
 * order, and answers each request with one LOADED, FILE_NOT_FOUND, ERROR or CANCELLED broadcast
 * that echoes the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.extra.FILENAME";
    private static final String ACTION_LOADED = "fr.norvivan.andalous.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "fr.norvivan.andalous.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCacheLoader.broadcast.CANCELLED";

    /** Requests the worker has not taken yet; onDestroy answers them CANCELLED. */
    private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        String filename = request.getStringExtra(EXTRA_FILENAME);
        try {
            InputStream in = openFileInput(filename);
            AudioCacheMap map;
            try {
                map = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
            // Registered before the broadcast: the service finds the loaded map only by name.
            AudioCacheService.registerCache(filename, map);
            reply(ACTION_LOADED, request);
        } catch (FileNotFoundException e) {
            reply(ACTION_FILE_NOT_FOUND, request);
        } catch (IOException e) {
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
