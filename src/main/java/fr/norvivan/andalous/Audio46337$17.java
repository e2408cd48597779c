package fr.norvivan.andalous;

/**
 * Receives track info for an audio item and shows it in the track info dialog.
 */
final class Audio46337$17 implements InfoCallback {

    final Audio46337 audio;

    final AudioItem item;

    Audio46337$17(Audio46337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled. Dialog 2 is shown last, after
        // showingTrackInfo is set.
        audio.removeDialog(Audio46337.DIALOG_TRACK_INFO_PROGRESS);
        audio.clearTrackInfoState();

        // Got track info - fill in the track info dialog
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings, so values from an
        // earlier item never carry over. The Shoutcast field is always cleared.
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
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
        audio.showDialog(Audio46337.DIALOG_TRACK_INFO);
    }

}
