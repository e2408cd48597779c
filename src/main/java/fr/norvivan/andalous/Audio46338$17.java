/*
 * Callback that fills the activity's track-info fields from the result for the bound track, loads
 * its album image, and shows dialog 2 in place of dialog 3.
 */
package fr.norvivan.andalous;

final class Audio46338$17 implements InfoCallback {
    final Audio46338 audio;
    final AudioItem track;

    Audio46338$17(Audio46338 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.clearAlbum();
        this.audio.trackInfoTitle = this.track.title;
        // A null result blanks artist, album and year, so values from a previously shown track do
        // not remain.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.loadAlbumImage();
        // The flag is set before the refresh so the main screen is redrawn in its track-info
        // state.
        this.audio.showingTrackInfo = true;
        this.audio.refreshMainScreen();
        this.audio.showDialog(2);
    }
}
