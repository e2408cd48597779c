/*
 * Shows track info without a lookup result: it closes dialog 3, refreshes the screen, blanks
 * artist, album and year, fills the title and description from the bound track, and opens dialog
 * 2.
 */
package fr.norvivan.andalous;

final class Audio46338$18 implements Runnable {
    final Audio46338 audio;
    final AudioItem track;

    Audio46338$18(Audio46338 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearAlbum();
        this.audio.refreshMainScreen();
        this.audio.trackInfoTitle = this.track.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.loadAlbumImage();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
