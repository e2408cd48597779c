package fr.norvivan.andalous;

/** Holds the listener of the stream-metadata task. */
public final class MetadataDownloader {

    private MetadataDownloader() {
    }

    /** Receives the result of a StreamInfoTask on the main thread. */
    public interface DownloadListener {
        /** The server's status; never null. */
        void onMetadata(StreamMetadata metadata);

        /**
         * The status could not be read. -1: no usable 7.html (HTTP error, not Shoutcast),
         * -3: the answer is not in 7.html format; other codes are transient (I/O, timeout).
         */
        void onError(String url, int code);
    }
}
