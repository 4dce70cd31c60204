/*
 * When track info arrives, closes dialog 3 and copies the item's title and path plus artist, album
 * and year into the Audioplayer, then opens dialog 2.
 */
package com.ralronia.alkahff21;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audioplayer audioplayer;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audioplayer audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audioplayer.removeDialog(3);
		audioplayer.disableTrackInfoBoxFlag();
		
		audioplayer.itemTitle = item.title;
		
		// A null info still leads to dialog 2, with artist, album and year set to empty strings so
		// no previous track's values remain.
		if (info != null)
		{
			audioplayer.trackArtist = info.artist;
			audioplayer.trackAlbum = info.album;
			audioplayer.trackYear = info.year;
		}
		else
		{
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackYear = "";
		}
		
		audioplayer.trackComment = "";
		
		audioplayer.itemPath = item.path;
		audioplayer.appendCurrentPosition();
		audioplayer.infoLoaded = true;
		audioplayer.scrollDownTrackInfo();
		audioplayer.showDialog(2);
	}
}
