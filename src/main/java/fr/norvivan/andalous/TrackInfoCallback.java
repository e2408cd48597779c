/*
 * Fills the owner's track-info fields from the item and the looked-up TrackInfo, then refreshes
 * the adapter and shows dialog 2 after removing dialog 3.
 */
package fr.norvivan.andalous;

final class TrackInfoCallback implements InfoCallback {

	final Audio46335 owner;
	final AudioItem item;

	TrackInfoCallback(Audio46335 audio46335, AudioItem audioItem) {
		this.owner = audio46335;
		this.item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, as the
        // fallback runnable does.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }
}
