/*
 * Shows track info when none was obtained: it removes dialog 3, clears the state, and fills only
 * the item's title and description, leaving the other fields as empty strings before it shows
 * dialog 2.
 */
package fr.norvivan.andalous;

final class TrackInfoFallbackRunnable implements Runnable 
{
	final Audio46340 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Audio46340 o, final AudioItem i) 
	{
		owner = o;
		item = i;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.updateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
