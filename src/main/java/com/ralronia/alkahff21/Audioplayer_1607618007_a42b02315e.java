/*
 * Keeps the text of the track info dialog in its own fields. Its listener and callbacks write
 * those fields, and applyTrackInfo pushes them to the screen. The item load listener leaves a
 * failing source in loadError, and takeLoadError hands it out once. Track info comes in through
 * the load callback, the reset runnable fills in blanks for an item without tags, and the error
 * runnable gives up.
 */
package com.ralronia.alkahff21;

/**
 * A player screen that works as Audioplayer does, through its own item load listener and track
 * info callbacks and the fields they set. Its dialog 2 shows notes where Audioplayer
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
	
	/**
	 * Passes the title, path, artist, album, comment and notes, then the path a second time, to
	 * setTrackInfo in that order.
	 */
	void applyTrackInfo()
	{
		setTrackInfo(infoTitle, infoPath, infoArtist, infoAlbum, infoComment, infoNotes, infoPath);
	}
	
	@Override
	String takeLoadError()
	{
		// Returns the value and clears it, so each recorded error is handed out once. The result
		// is null when nothing was recorded since the last call.
		String failed = loadError;
		loadError = null;
		return failed;
	}
	
	@Override
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		return new Audioplayer_1607618007_a42b02315e_AudioItemLoadListener(this, item);
	}
	
	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audioplayer_1607618007_a42b02315e_TrackInfoLoadCallback(this, item);
	}
	
	@Override
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new Audioplayer_1607618007_a42b02315e_TrackInfoResetRunnable(this, item);
	}
	
	@Override
	Runnable createTrackInfoErrorRunnable()
	{
		return new Audioplayer_1607618007_a42b02315e_TrackInfoErrorRunnable(this);
	}
}
