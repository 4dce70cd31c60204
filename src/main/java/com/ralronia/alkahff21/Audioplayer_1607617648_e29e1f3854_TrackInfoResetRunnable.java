/*
 * Runs on the main thread when showTrackInfo finds no local file: a URL not cached yet, or a path
 * that does not exist. Dialog 2 is dropped here before the fields are set, which works because it
 * is rebuilt only when showDialog(2) runs at the end.
 */
package com.ralronia.alkahff21;

final class Audioplayer_1607617648_e29e1f3854_TrackInfoResetRunnable
	implements Runnable
{

	Audioplayer_1607617648_e29e1f3854_TrackInfoResetRunnable(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback for the track info callback. It shows only the item's title and description in
		// dialog 2, with every other field blank.
		audioplayer.removeDialog(3);
		audioplayer.disableTrackInfoBoxFlag();
		audioplayer.scrollDownTrackInfo();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.applyTrackInfo();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1607617648_e29e1f3854 audioplayer;
}
