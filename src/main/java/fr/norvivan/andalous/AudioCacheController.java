package fr.norvivan.andalous;

import android.app.PendingIntent;

/** What a component of the app asks of the audio cache; implemented by AudioCacheService. */
public interface AudioCacheController {

    /** Told of every status change of a cached item. */
    public interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void preloadFile(String filename);

    void switchFile(String filename);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean isDownloaded);

    void setProgress2(String fromUri, int progress);

    CacheItem getCacheItem(String fromUri);
}
