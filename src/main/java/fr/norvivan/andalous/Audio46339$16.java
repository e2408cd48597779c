package fr.norvivan.andalous;

final class Audio46339$16
implements MetadataDownloader.DownloadListener
{
    final Audio46339 audio;
    final AudioItem item;

    Audio46339$16(Audio46339 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata meta)
    {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String json, int error)
    {
        // Only error codes -1 and -3 keep the raw response text in lastBadHtml. Every error shows
        // the info without stream metadata.
        if (error == -3 || error == -1)
        {
            audio.lastBadHtml = json;
        }
        audio.showTrackInfo(item, StreamMetadata.empty());
    }
}
