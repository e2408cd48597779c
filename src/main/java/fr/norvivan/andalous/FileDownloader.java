/*
 * Downloads one URL to a file for each queued request and reports start, progress, completion,
 * error and cancellation as local broadcasts, each carrying the request's own extras back.
 * onHandleIntent runs on the worker thread: it reads the request extras and calls downloadFile,
 * which holds a Wi-Fi lock, announces the start and hands the transfer to FileFetcher with a fresh
 * ProgressListener. Cancel intents are acted on in onStartCommand on the main thread while a
 * download may be running. They set the shared volatile cancelled flags, which onProgress returns
 * to FileFetcher and which onHandleIntent checks afterwards. onCreate must set broadcastManager
 * before anything is sent.
 */
package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Describe the request being handled; written by the worker thread and read by onStartCommand
     * to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and reset at the start of every download request.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and stored here so onStartCommand and onDestroy can flag the
     * transfer in progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null on a null
     * argument or an IOException. The IOException case has already sent an ERROR broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory path the file is created inside it, under a name URLUtil guesses from
        // the URL.
        if (toFile.isDirectory()) {
            // given path is a directory, so guess a file name from the url
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This exception is not caught here or in onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // The existing file counts as a success, so onHandleIntent broadcasts DOWNLOADED without
        // fetching anything.
        if (!overwrite && toFile.exists()) {
            // if the file already exists and we're told not to overwrite, just return it
            return toFile;
        }

        // keep wifi on while the download runs
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // If acquire throws, the failure is only logged and the download goes ahead without
            // the lock.
            if (wifiLock != null) {
                // not reference-counted, so a single release frees the lock
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filePath = toFile.getAbsolutePath();

            // send a broadcast to say we're starting the download
            Intent intent = new Intent();
            intent.setAction("fr.norvivan.andalous.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());  // just send it right back
            }
            // send some relevant extras
            intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", fromUri);
            intent.putExtra("fr.norvivan.andalous.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);

            // Assigned to the field before the transfer starts, so a cancel arriving mid-download
            // can reach this listener; it gets its own copy of the request intent.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            // A file returned here is not yet reported as downloaded; onHandleIntent first checks
            // whether the request was cancelled.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success, on IOException and on unchecked exceptions alike; isHeld covers the
            // case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.andalous.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());  // just send it right back
        }
        intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.andalous.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());  // just send it right back
        }
        intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.andalous.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the current transfer so its next progress callback returns true if the service is
        // destroyed mid-download.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand; a new request starts uncancelled.
        if ("fr.norvivan.andalous.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears any cancel left over from an earlier request, so it cannot stop this one.
        cancelled = false;
        // read the request parameters from the intent
        fromUri = intent.getStringExtra("fr.norvivan.andalous.extra.FROM_URI");
        // Defaults to 0 when absent, and 0 disables the timestamp comparison in onStartCommand.
        timestamp = intent.getLongExtra("fr.norvivan.andalous.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("fr.norvivan.andalous.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("fr.norvivan.andalous.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("fr.norvivan.andalous.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("fr.norvivan.andalous.extra.OVERWRITE", true);

        // Unlike downloadFile's silent null return, missing parameters are reported here with an
        // ERROR broadcast.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over the result: even if a file came back, only CANCELLED is sent.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // Null here means the error was already broadcast, or the arguments were rejected, so
        // nothing more is sent.
        if (downloadedFile != null) {
            String filePath = downloadedFile.getAbsolutePath();
            // send a broadcast to say the handler is done with this intent
            Intent finishedIntent = new Intent();
            finishedIntent.setAction("fr.norvivan.andalous.FileDownloader.broadcast.DOWNLOADED");
            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                finishedIntent.putExtras(intent.getExtras());  // just send it right back
            }
            finishedIntent.putExtra("fr.norvivan.andalous.extra.FROM_URI", fromUri);
            finishedIntent.putExtra("fr.norvivan.andalous.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(finishedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued for onHandleIntent,
        // so a cancel can reach a download already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("fr.norvivan.andalous.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("fr.norvivan.andalous.extra.FROM_URI");
                long extraTimestamp = intent.getLongExtra("fr.norvivan.andalous.extra.TIMESTAMP", 0);
                boolean matchesTimestamp = true;
                // Example: a cancel stamped 1000 against a running request stamped 1500 is older
                // and is ignored; if either stamp is 0 the comparison is skipped.
                if (extraTimestamp != 0 && timestamp != 0 && extraTimestamp < timestamp) {
                    // the stop command was issued before this task started
                    matchesTimestamp = false;
                }
                // && binds tighter than ||, so a cancel without a URI always applies; otherwise it
                // needs a non-empty URI equal to the current one and a matching timestamp.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchesTimestamp) {
                    // if there's no uri param to match, we assume the intent applies to whatever we're doing
                    // if there IS a uri param, make sure it matches what we're currently downloading AND the timestamp
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // The cancel intent is still queued by the superclass, which is why onHandleIntent returns
        // early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards FileFetcher progress as PROGRESS broadcasts and hands the cancel flag back through
     * onProgress's return value.
     */
    private final class ProgressListener implements FileFetcher.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2 MiB, and
            // before setTotalBytes (total 0) it is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no more progress broadcasts go out, and true is returned to the
            // fetcher.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes is 0 if setTotalBytes was never called before this progress report.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.andalous.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());  // just send it right back
        }
        intent.putExtra("fr.norvivan.andalous.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.andalous.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("fr.norvivan.andalous.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
