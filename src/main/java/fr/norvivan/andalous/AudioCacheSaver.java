package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the map registered under FILENAME to that private file, one request at a time, and
 * answers each request with one SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "fr.norvivan.andalous.extra.FILENAME";
    private static final String ACTION_SAVED = "fr.norvivan.andalous.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "fr.norvivan.andalous.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "fr.norvivan.andalous.AudioCacheSaver.broadcast.ERROR";

    /** Requests the worker has not taken yet; onDestroy answers them CANCELLED. */
    private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground for every start.
        startForeground(R.id.audio_cache_saver_notification,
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
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map == null) {
            reply(ACTION_ERROR, request);
            return;
        }
        File tmpFile = getFileStreamPath(filename + ".tmp");
        // The map is the lock: AudioCacheUpdater may be writing the same file.
        synchronized (map) {
            try {
                OutputStream out = openFileOutput(tmpFile.getName(), MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                if (!tmpFile.renameTo(getFileStreamPath(filename))) {
                    throw new IOException("Unable to replace " + filename);
                }
            } catch (IOException e) {
                tmpFile.delete();
                reply(ACTION_ERROR, request);
                return;
            }
        }
        reply(ACTION_SAVED, request);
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
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
