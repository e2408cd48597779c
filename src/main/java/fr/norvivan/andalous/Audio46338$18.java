package fr.norvivan.andalous;

/**
 * Shows only the track's title and description. Unlike the TrackInfo callback, it refreshes the
 * screen before setting showingTrackInfo.
 */
final class Audio46338$18 implements Runnable {
    final Audio46338 this$0;
    final AudioItem val$track;

    Audio46338$18(Audio46338 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearAlbum();
        this.this$0.refreshMainScreen();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.loadAlbumImage();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
