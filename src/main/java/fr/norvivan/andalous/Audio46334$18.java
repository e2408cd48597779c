/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving the other
 * track-info fields empty. Unlike the TrackInfo callback, it prepares the dialog before it sets
 * the fields.
 */
package fr.norvivan.andalous;

final class Audio46334$18 implements Runnable {

	final Audio46334 audio;
	final AudioItem item;

	Audio46334$18(Audio46334 mainactivity, AudioItem audioitem)
	{
		audio = mainactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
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
		audio.showDialog(2);
	}
}
