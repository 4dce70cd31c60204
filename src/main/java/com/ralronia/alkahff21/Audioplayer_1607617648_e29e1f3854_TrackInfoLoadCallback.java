/*
 * Receives the tags that showTrackInfo read, on the main thread, and fills the screen's info*
 * fields from the item and the tags. applyTrackInfo then builds the dialog text and dialog 2 is
 * shown. Clearing the reading flag lets the next long press start a new read.
 */
package com.ralronia.alkahff21;

final class Audioplayer_1607617648_e29e1f3854_TrackInfoLoadCallback
	implements TrackInfoCallback
{

	Audioplayer_1607617648_e29e1f3854_TrackInfoLoadCallback(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first, then dialog 2 is shown once the info fields below are set.
		audioplayer.removeDialog(3);
		audioplayer.disableTrackInfoBoxFlag();
		audioplayer.infoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier item do
		// not show. The comment is always blanked.
		if (trackInfo != null)
		{
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		// Every info field must be set before this, since applyTrackInfo reads them all at once.
		audioplayer.applyTrackInfo();
		audioplayer.showingTrackInfo = true;
		// The cached dialog 2 must go before showDialog(2); otherwise the dialog built for an
		// earlier track would show again with its old text.
		audioplayer.scrollDownTrackInfo();
		audioplayer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1607617648_e29e1f3854 audioplayer;
}
