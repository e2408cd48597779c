package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper service of the audio cache: it handles its requests one at a time and answers each with
 * exactly one broadcast that echoes the request's extras; a request still waiting when the service
 * is destroyed is answered with the cancelled action.
 */
abstract class AudioCacheRequestService extends IntentService {
    private final String cancelledAction;
    /** Non-zero for a service started with startForegroundService. */
    private final int notificationId;
    /** Requests the worker has not taken yet; onDestroy answers them cancelled. */
    private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

    AudioCacheRequestService(String name, String cancelledAction, int notificationId) {
        super(name);
        this.cancelledAction = cancelledAction;
        this.notificationId = notificationId;
    }

    /** Does the request's job and returns the action of its answer. */
    abstract String handle(Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            // Started with startForegroundService, so it must go foreground for every start.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
        if (intent != null) {
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request != null && waiting.remove(request)) {
            reply(handle(request), request);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (waiting) {
            for (Intent request : waiting) {
                reply(cancelledAction, request);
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
