package com.ralronia.alkahff21;

/**
 * A player screen that works as Audioplayer does, through its own item load listener and track
 * info callbacks ($16 to $19) and the fields they set. Its dialog 2 shows notes where Audioplayer
 * shows the year.
 */
public class Audioplayer_1607618007_a42b02315e extends Audioplayer
{
	String loadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoNotes;
	String infoPath;
	boolean trackInfoShown;
	
	static void access$3300(Audioplayer_1607618007_a42b02315e activity, AudioItem item, LoadedItem loadedItem)
	{
		activity.onItemLoaded(item, loadedItem);
	}
	
	static void access$5300(Audioplayer_1607618007_a42b02315e activity)
	{
		activity.disableTrackInfoBoxFlag();
	}
	
	static void access$5100(Audioplayer_1607618007_a42b02315e activity)
	{
		activity.setTrackInfo(activity.infoTitle, activity.infoPath, activity.infoArtist, activity.infoAlbum,
				activity.infoComment, activity.infoNotes, activity.infoPath);
	}
	
	static void access$5500(Audioplayer_1607618007_a42b02315e activity)
	{
		activity.scrollDownTrackInfo();
	}
	
	@Override
	String takeLoadError()
	{
		String failed = loadError;
		loadError = null;
		return failed;
	}
	
	@Override
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		return new Audioplayer_1607618007_a42b02315e$16(this, item);
	}
	
	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1607618007_a42b02315e$17(this, item);
	}
	
	@Override
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new Audioplayer_1607618007_a42b02315e$18(this, item);
	}
	
	@Override
	Runnable createTrackInfoErrorRunnable()
	{
		return new Audioplayer_1607618007_a42b02315e$19(this);
	}
}
