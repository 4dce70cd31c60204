/*
 * Changes only which listener, callback and runnables the factories of Audioplayer hand out. Those
 * objects write this class's info* fields, and applyTrackInfo passes the fields to setTrackInfo in
 * a fixed order. showingTrackInfo is set by the callback and the reset runnable when dialog 2 is
 * shown.
 */
package com.ralronia.alkahff21;

/**
 * A player screen that works as Audioplayer does, through its own item load listener and track
 * info callbacks and the fields they set. Its dialog 2 shows the track's description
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
	
	void applyTrackInfo()
	{
		// The null playing path makes AudioService.isPlaying false, so this screen never adds a
		// playback position line.
		setTrackInfo(infoTitle, null, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}
	
	@Override
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		return new Audioplayer_1607617648_e29e1f3854_AudioItemLoadListener(this, item);
	}
	
	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1607617648_e29e1f3854_TrackInfoLoadCallback(this, item);
	}
	
	@Override
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new Audioplayer_1607617648_e29e1f3854_TrackInfoResetRunnable(this, item);
	}
	
	@Override
	Runnable createTrackInfoErrorRunnable()
	{
		return new Audioplayer_1607617648_e29e1f3854_TrackInfoErrorRunnable(this);
	}
}
