package com.ralronia.alkahff21;

final class Audioplayer_1607617648_e29e1f3854$18
	implements Runnable
{

	Audioplayer_1607617648_e29e1f3854$18(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback for the track info callback. It shows only the item's title and description in
		// dialog 2, with every other field blank.
		audioplayer.removeDialog(3);
		Audioplayer_1607617648_e29e1f3854.access$5300(audioplayer);
		Audioplayer_1607617648_e29e1f3854.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		Audioplayer_1607617648_e29e1f3854.access$5100(audioplayer);
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1607617648_e29e1f3854 audioplayer;
}
