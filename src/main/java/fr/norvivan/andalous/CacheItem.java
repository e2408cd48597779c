package fr.norvivan.andalous;

/** One entry of an audio cache, keyed by its remote uri in AudioCacheMap. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded and present. */
    public boolean downloaded;
    /** Absolute path of the cached file, or null. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Stored playback position in ms. */
    public int progress;

    /** Shared sentinel for an unknown key: NONE, not downloaded. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
