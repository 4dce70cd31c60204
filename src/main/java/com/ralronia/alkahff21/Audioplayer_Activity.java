/*
 * Keeps the track info dialog's title and path in its own fields, and the tags in the track fields
 * that its callbacks set; applyTrackInfo passes all of them on. Its item load listener stores a
 * failing path in statusFilePath, which takeLoadError hands out and then clears.
 */
package com.ralronia.alkahff21;

/**
 * A player screen that works as Audioplayer does, through its own item load listener and track
 * info callbacks and the fields they set.
 */
public class Audioplayer_Activity extends Audioplayer
{
	String statusFilePath;
	String trackTitle;
	String trackPath;
	boolean trackInfoReady;
	
	void applyTrackInfo()
	{
		setTrackInfo(trackTitle, trackPath, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}
	
	@Override
	String takeLoadError()
	{
		// The result is null when no error was recorded since the last call, and each recorded
		// path is returned once.
		String failed = statusFilePath;
		statusFilePath = null;
		return failed;
	}
	
	@Override
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		return new Audioplayer_Activity_AudioItemLoadListener(this, item);
	}
	
	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_Activity_TrackInfoLoadCallback(this, item);
	}
	
	@Override
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new Audioplayer_Activity_TrackInfoResetRunnable(this, item);
	}
	
	@Override
	Runnable createTrackInfoErrorRunnable()
	{
		return new Audioplayer_Activity_TrackInfoErrorRunnable(this);
	}
}
