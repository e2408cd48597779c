package fr.norvivan.andalous;

/**
 * shows the track info dialog with only the item's title and description
 * 
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
	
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
	 * builds a callback that shows the track info dialog
	 * @param main
	 * @param item
	 */
	ShowTrackInfoRunnable(Audio46356 main, AudioItem item) {
		this.main = main;
		this.item = item;
	}
	
	/**
	 * dismisses the current dialog and shows the track info dialog
	 */
	@Override
	public final void run() {
		//dismiss dialog
		main.removeDialog(3);
		
		//update title and numbers
		main.dismissTrackInfo();
		// This is called before the fields and showingTrackInfo are set, so it still sees the
		// previous values.
		main.saveTrackInfoPreference();
		main.trackInfoTitle = item.title;
		// These fields are blanked so nothing from an earlier item stays in the dialog.
		main.trackInfoArtist = "";
		main.trackInfoAlbum = "";
		main.trackInfoYear = "";
		main.trackInfoShoutcast = "";
		
		//update description
		main.trackInfoDescription = item.description;
		main.setDescriptionTextIndex();
		
		//update remaining track info settings
		main.showingTrackInfo = true;
		main.showDialog(2);
	}
}
// end ShowTrackInfoRunnable.java
