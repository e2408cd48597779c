/*
 * Fills the activity's track-info fields for one item from a TrackInfo result and shows dialog 2,
 * after removing dialog 3 and dismissing any track info already shown.
 */
package fr.norvivan.andalous;

final class Audio46333$17 implements InfoCallback {

    final Audio46333 audio;

    final AudioItem item;

    Audio46333$17(Audio46333 audio46333, AudioItem audioItem) {
        this.audio = audio46333;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.dismissTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year empty; title and
        // description always come from the item, and the shoutcast field is always cleared.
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
        this.audio.trackInfoDescription = this.item.description;
        this.audio.makeTrackInfoGradient();
        this.audio.showingTrackInfo = true;
        this.audio.hideIcecastInfo();
        this.audio.showDialog(2);
    }
}
