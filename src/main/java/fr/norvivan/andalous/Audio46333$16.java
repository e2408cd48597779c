package fr.norvivan.andalous;

final class Audio46333$16 implements MetadataDownloader.DownloadListener {

    final /* synthetic */ Audio46333 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio46333$16(Audio46333 audio46333, AudioItem audioItem) {
        this.this$0 = audio46333;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    /**
     * Only error codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String url, int error) {
        switch (error) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
