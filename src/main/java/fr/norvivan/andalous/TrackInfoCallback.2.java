/*
 * Takes a track-info result for one item and displays it: it removes dialog 3, clears the owner's
 * track-info state, fills the fields from the item and the result, refreshes the views, and then
 * shows dialog 2.
 */
package fr.norvivan.andalous;

final class TrackInfoCallback implements InfoCallback 
{
	final Audio46340 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio46340 o, final AudioItem i) 
	{
		owner = o;
		item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo i) 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings rather than null, while
		// the title and description still come from the item.
		if (i != null) 
		{
			owner.trackInfoArtist = i.artist;
			owner.trackInfoAlbum = i.album;
			owner.trackInfoYear = i.year;
		} 
		else 
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();  
		owner.showDialog(2);
	}
}
