package fr.norvivan.andalous;

/** Receives the tags of a file or asset on the main thread. */
public interface InfoCallback {
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
