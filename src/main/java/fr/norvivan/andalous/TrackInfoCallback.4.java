package fr.norvivan.andalous;

/**
 * callback for a track info fetching task
 *
 */
final class TrackInfoCallback implements InfoCallback {
	
	/**
	 * activity that shows the track info
	 * @object main
	 */
	private final Audio46356 main;
	
	/**
	 * item whose track info is wanted
	 * @object item
	 */
	private final AudioItem item;
	
	/**
	 * sets up a track info callback
	 * @object main
	 * @object item
	 */
	TrackInfoCallback(Audio46356 main, AudioItem item) {
		this.main = main;
		this.item = item;
	}
	
	/**
	 * sets up all track info fields and launches the track info dialog
	 * @param track
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {
		//dismiss dialog
		main.removeDialog(3);
		main.prepareTrackInfoDialog();
		
		//update title and numbers
		main.trackInfoTitle = item.title;
		// With no track, artist, album and year are blanked so that values from an earlier item
		// are not shown.
		if (track != null) {
			main.trackInfoArtist = track.artist;
			main.trackInfoAlbum = track.album;
			main.trackInfoYear = track.year;
		} else {
			main.trackInfoArtist = "";
			main.trackInfoAlbum = "";
			main.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whether or not track info arrived.
		main.trackInfoShoutcast = "";
		
		//update description
		main.trackInfoDescription = item.description;
		main.setDescriptionTextIndex();
		
		//update remaining track info settings
		main.showingTrackInfo = true;
		// This is called after showingTrackInfo is set, so it runs with the new value.
		main.saveTrackInfoPreference();
		
		//activate track info panel
		main.showDialog(2);
	}
}
// end TrackInfoCallback.java
