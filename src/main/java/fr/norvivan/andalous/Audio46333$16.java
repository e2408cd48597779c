/*
 * Metadata results for one audio item are passed to showTrackInfo with that item, and failures
 * with code -3 or -1 store the failing URL in lastBadHtml.
 */
package fr.norvivan.andalous;

final class Audio46333$16 implements MetadataDownloader.DownloadListener {

    final Audio46333 audio;

    final AudioItem item;

    Audio46333$16(Audio46333 audio46333, AudioItem audioItem) {
        this.audio = audio46333;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Any other error code is ignored.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
