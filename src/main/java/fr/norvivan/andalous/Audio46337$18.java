package fr.norvivan.andalous;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Audio46337$18 implements Runnable {

    final Audio46337 audio;

    final AudioItem item;

    Audio46337$18(Audio46337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the null track info case in Audio46337$17, but calls
        // prepareTrackInfoDialog before filling them rather than after.
        audio.removeDialog(Audio46337.DIALOG_TRACK_INFO_PROGRESS);
        audio.clearTrackInfoState();

        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio46337.DIALOG_TRACK_INFO);
    }

}
