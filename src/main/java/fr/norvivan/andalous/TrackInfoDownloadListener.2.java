/*
 * Passes the outcome of a metadata download to the owner: metadata goes to showTrackInfo together
 * with the item, and for error codes -3 and -1 the returned string is kept in lastBadHtml.
 */
package fr.norvivan.andalous;

final class TrackInfoDownloadListener implements MetadataDownloader.DownloadListener 
{
	final Audio46340 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Audio46340 o, final AudioItem i) 
	{
		owner = o;
		item = i;
	}

	@Override
	public final void onMetadata(final StreamMetadata d) 
	{
		owner.showTrackInfo(item, d);
	}

	@Override
	public final void onError(final String s, final int e) 
	{
		switch (e) 
		{
			// Any other error code is ignored.
			case -3:
			case -1:
				owner.lastBadHtml = s;
				break;
		}
	}
}
