/*
 * Receives the result of a metadata download for one AudioItem. Metadata goes to showTrackInfo on
 * the Audio46354 instance, and on error codes -3 or -1 the returned HTML is kept in lastHtml.
 */
package fr.norvivan.andalous;

final class Audio46354$16 implements MetadataDownloader.DownloadListener {

    Audio46354$16(Audio46354 audio46354, AudioItem audioitem) {
        audio = audio46354;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastHtml = html;
        }
    }

    final Audio46354 audio;
    final AudioItem item;
}
