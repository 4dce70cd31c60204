/*
 * Hands an ItemLoader result back to the Audioplayer for one AudioItem: a successful load is
 * forwarded together with that item, while a failure may only record the filename.
 */
package com.ralronia.alkahff21;

final class AudioItemLoadListener implements ItemLoader.Listener
{
	final Audioplayer audioplayer;
	final AudioItem item;
	
	AudioItemLoadListener(Audioplayer audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadedItem result)
	{
		audioplayer.onItemLoaded(item, result);
	}

	@Override
	public final void onError(String filename, int errorType)
	{
		// Only keep the message for error types -3 and -1
		if (errorType == -3 ||
				errorType == -1)
		{
			audioplayer.errorMessage = filename;
		}
	}
}
