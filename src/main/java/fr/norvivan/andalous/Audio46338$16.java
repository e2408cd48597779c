package fr.norvivan.andalous;

/**
 * Bound to one track; metadata that arrives is shown for that track.
 */
final class Audio46338$16 implements MetadataDownloader.DownloadListener {
    final Audio46338 this$0;
    final AudioItem val$track;

    Audio46338$16(Audio46338 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$track, metadata);
    }

    @Override
    public final void onError(String message, int responseCode) {
        // Only codes -3 and -1 keep the message in lastHtml; any other code is dropped.
        switch (responseCode) {
            case -3:
            case -1:
                this.this$0.lastHtml = message;
            default:
        }
    }
}
