package fr.norvivan.andalous;

/**
 * Fills the track-info fields from the captured track and the optional TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
final class Audio46338$17 implements InfoCallback {
    final Audio46338 this$0;
    final AudioItem val$track;

    Audio46338$17(Audio46338 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearAlbum();
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null info clears artist, album and year, so values from a previous track are not
        // shown.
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
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.loadAlbumImage();
        // Set before refreshMainScreen() so the screen is drawn in track-info mode.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshMainScreen();
        this.this$0.showDialog(2);
    }
}
