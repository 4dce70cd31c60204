/*
 * Fills the Audioplayer's track fields with only the item's title and path, sets artist, album,
 * year and comment to empty strings, then shows dialog 2, matching TrackInfoLoadCallback's
 * null-info case.
 */
package com.ralronia.alkahff21;

final class TrackInfoResetRunnable implements Runnable
{
	final Audioplayer audioplayer;
	final AudioItem item;
	
	TrackInfoResetRunnable(Audioplayer audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.disableTrackInfoBoxFlag();
		audioplayer.scrollDownTrackInfo();
		
		audioplayer.itemTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackYear = "";
		audioplayer.trackComment = "";
		
		audioplayer.itemPath = item.path;
		audioplayer.appendCurrentPosition();
		audioplayer.infoLoaded = true;
		audioplayer.showDialog(2);
	}
}
