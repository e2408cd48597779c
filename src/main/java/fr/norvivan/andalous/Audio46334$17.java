/*
 * Callback that removes dialog 3 and refills Audio46334's track-info fields from the item's title
 * and description plus the TrackInfo result. It then refreshes the views, prepares the dialog and
 * shows dialog 2.
 */
package fr.norvivan.andalous;

final class Audio46334$17 implements InfoCallback {

	final Audio46334 audio;
	final AudioItem item;

	Audio46334$17(Audio46334 mainactivity, AudioItem audioitem)
	{
		audio = mainactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, not null.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		
		else	// no track info: clear the fields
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
