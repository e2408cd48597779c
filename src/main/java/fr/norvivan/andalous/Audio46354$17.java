/*
 * Callback that fills the Audio46354 track-info fields for one AudioItem, removing dialog 3 before
 * showing dialog 2. Artist, album and year come from the TrackInfo, or become empty strings when
 * it is null. Title and description always come from the item, and the shoutcast field is blanked.
 */
package fr.norvivan.andalous;

final class Audio46354$17 implements InfoCallback {

    Audio46354$17(Audio46354 audio46354, AudioItem audioitem) {
        audio = audio46354;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio46354 audio;
    final AudioItem item;
}
