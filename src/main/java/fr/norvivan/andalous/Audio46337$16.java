/*
 * Forwards downloaded stream metadata for one audio item to its Audio46337, and records the URL of
 * some failed downloads.
 */
package fr.norvivan.andalous;

/**
 * Receives stream metadata for an audio item.
 */
final class Audio46337$16 implements MetadataDownloader.DownloadListener {

    final Audio46337 audio;

    final AudioItem item;

    Audio46337$16(Audio46337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL; others are dropped.
        if (code != -3 && code != -1) {
            return;
        }
        audio.lastBadHtml = url;
    }

}
