/*
 * Passes stream metadata for one item to the owner's showTrackInfo. For error codes -3 and -1 it
 * keeps the returned HTML in lastBadHtml; other codes are ignored.
 */
package fr.norvivan.andalous;

final class TrackInfoDownloadListener implements DownloadTask.DownloadListener {

	final Audio46335 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio46335 audio46335, AudioItem audioItem) {
		this.owner = audio46335;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata bundle)
	{
		owner.showTrackInfo(item, bundle);
	}

	@Override
	public final void onError(String bad_html, int error)
	{
		switch (error){
		case -3:
		case -1:
			owner.lastBadHtml = bad_html;
			break;
		}
	}
}
