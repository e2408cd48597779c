package fr.norvivan.andalous;

final class Audio46333$17 implements InfoCallback {

    final /* synthetic */ Audio46333 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio46333$17(Audio46333 audio46333, AudioItem audioItem) {
        this.this$0 = audio46333;
        this.val$item = audioItem;
    }

    /**
     * Dialog 3 is removed and any shown track info dismissed before the fields are refilled and
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info clears artist, album and year to empty strings, so values from the previous
        // track never show.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.makeTrackInfoGradient();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideIcecastInfo();
        this.this$0.showDialog(2);
    }
}
