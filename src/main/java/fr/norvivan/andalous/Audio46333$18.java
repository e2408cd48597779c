/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast empty; the steps match the TrackInfo callback for a null result, but hideIcecastInfo
 * runs before the fields are set.
 */
package fr.norvivan.andalous;

final class Audio46333$18 implements Runnable {

    final Audio46333 audio;

    final AudioItem item;

    Audio46333$18(Audio46333 audio46333, AudioItem audioItem) {
        this.audio = audio46333;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.dismissTrackInfo();
        this.audio.hideIcecastInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.makeTrackInfoGradient();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
