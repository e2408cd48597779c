/*
 * Metadata download listener bound to one track: metadata goes to showTrackInfo, and some error
 * messages are kept in lastHtml.
 */
package fr.norvivan.andalous;

final class Audio46338$16 implements MetadataDownloader.DownloadListener {
    final Audio46338 audio;
    final AudioItem track;

    Audio46338$16(Audio46338 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.track, metadata);
    }

    @Override
    public final void onError(String message, int responseCode) {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.audio.lastHtml = message;
            default:
        }
    }
}
