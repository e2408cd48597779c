package fr.norvivan.andalous;

/**
 * receives the results of a metadata download for a track
 */
final class TrackInfoDownloadListener implements MetadataDownloader.DownloadListener {
	
	/**
	 * sets up a track info listener
	 * @object main
	 * @object item
	 */
	TrackInfoDownloadListener(Audio46356 main, AudioItem item) {
		this.main = main;
		this.item = item;
	}
	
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
	 * handles parsed metadata for a track info download
	 * @param metadata
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// The item goes along so main can attach the metadata to the right entry.
		main.setStreamMetadata(item, metadata);
	}
	
	/**
	 * error callback; keeps the failed value for error codes -3 and -1
	 * @param bad
	 * @param error
	 */
	@Override
	public final void onError(String bad, int error) {
		// Only codes -3 and -1 store the failed value. Any other code leaves lastBadHtml as it
		// was.
		switch (error) {
		case -3:
		case -1:
			// This overwrites any earlier failed value, so only the latest one is kept.
			main.lastBadHtml = bad;
			break;
		}
	}
}
// end TrackInfoDownloadListener.java
