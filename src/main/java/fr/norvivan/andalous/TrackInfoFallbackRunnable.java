/*
 * Shows track info for an item without looked-up metadata. It removes dialog 3 and stops blinking,
 * fills the title and description from the item with the other fields blank, then refreshes and
 * opens dialog 2. Unlike TrackInfoCallback, it starts the refresh animation before filling the
 * fields.
 */
package fr.norvivan.andalous;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio46335 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio46335 audio46335, AudioItem audioItem) {
		this.owner = audio46335;
		this.item = audioItem;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
