package fr.norvivan.andalous;

final class Audio46333$18 implements Runnable {

    final /* synthetic */ Audio46333 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio46333$18(Audio46333 audio46333, AudioItem audioItem) {
        this.this$0 = audio46333;
        this.val$item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every other track field is
     * cleared to an empty string first.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfo();
        this.this$0.hideIcecastInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.makeTrackInfoGradient();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
