package com.ralronia.alkahff21;

final class Audioplayer_1607617648_e29e1f3854$17
	implements TrackInfoCallback
{

	Audioplayer_1607617648_e29e1f3854$17(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first, then dialog 2 is shown once the info fields below are set.
		audioplayer.removeDialog(3);
		Audioplayer_1607617648_e29e1f3854.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier item do
		// not show. The comment is always blanked.
		if (trackinfo != null)
		{
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoYear = trackinfo.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		Audioplayer_1607617648_e29e1f3854.access$5100(audioplayer);
		audioplayer.showingTrackInfo = true;
		Audioplayer_1607617648_e29e1f3854.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1607617648_e29e1f3854 audioplayer;
}
