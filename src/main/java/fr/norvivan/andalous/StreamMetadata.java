package fr.norvivan.andalous;

/** A Shoutcast server's status, as its 7.html page gives it. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    /** STREAMSTATUS; not 0 when the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    /** The values in the order of 7.html. */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no metadata" instance; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
