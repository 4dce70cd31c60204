package com.ralronia.alkahff21;

/**
 * A player screen that works as Audioplayer does, through its own item load listener and track
 * info callbacks ($16 to $19) and the fields and methods they use.
 */
public class Audioplayer_Activity extends Audioplayer
{
	String statusFilePath;
	String trackTitle;
	String trackPath;
	boolean trackInfoReady;
	
	void handleItemRequest(AudioItem item, LoadedItem request)
	{
		onItemLoaded(item, request);
	}
	
	void finishTrackInfoLoading()
	{
		disableTrackInfoBoxFlag();
	}
	
	void applyTrackInfo()
	{
		setTrackInfo(trackTitle, trackPath, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}
	
	void prepareTrackInfoDialog()
	{
		scrollDownTrackInfo();
	}
	
	@Override
	String takeLoadError()
	{
		String failed = statusFilePath;
		statusFilePath = null;
		return failed;
	}
	
	@Override
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		return new Audioplayer_Activity$16(this, item);
	}
	
	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_Activity$17(this, item);
	}
	
	@Override
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new Audioplayer_Activity$18(this, item);
	}
	
	@Override
	Runnable createTrackInfoErrorRunnable()
	{
		return new Audioplayer_Activity$19(this);
	}
}
