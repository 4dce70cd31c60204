package com.ralronia.alkahff21;

/**
 * A player screen that works as Audioplayer does, through its own item load listener and track
 * info callbacks ($16 to $19) and the fields they set. Its dialog 2 shows the track's description
 * where Audioplayer shows its path.
 */
public class Audioplayer_1607617648_e29e1f3854 extends Audioplayer
{
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;
	
	static void access$3300(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem item, LoadedItem loadedItem)
	{
		audioplayer.onItemLoaded(item, loadedItem);
	}
	
	static void access$5300(Audioplayer_1607617648_e29e1f3854 audioplayer)
	{
		audioplayer.disableTrackInfoBoxFlag();
	}
	
	static void access$5100(Audioplayer_1607617648_e29e1f3854 audioplayer)
	{
		audioplayer.setTrackInfo(audioplayer.infoTitle, null, audioplayer.infoArtist, audioplayer.infoAlbum,
				audioplayer.infoYear, audioplayer.infoComment, audioplayer.infoDescription);
	}
	
	static void access$5500(Audioplayer_1607617648_e29e1f3854 audioplayer)
	{
		audioplayer.scrollDownTrackInfo();
	}
	
	@Override
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		return new Audioplayer_1607617648_e29e1f3854$16(this, item);
	}
	
	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1607617648_e29e1f3854$17(this, item);
	}
	
	@Override
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new Audioplayer_1607617648_e29e1f3854$18(this, item);
	}
	
	@Override
	Runnable createTrackInfoErrorRunnable()
	{
		return new Audioplayer_1607617648_e29e1f3854$19(this);
	}
}
