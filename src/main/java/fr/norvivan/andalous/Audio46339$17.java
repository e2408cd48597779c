/*
 * Fills the track info fields of audio from the item and the TrackInfo passed in, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year as empty strings;
 * the shoutcast field is always cleared and the description always comes from the item.
 */
package fr.norvivan.andalous;

final class Audio46339$17 implements InfoCallback {

    final Audio46339 audio;
    final AudioItem item;


    Audio46339$17(Audio46339 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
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
}
