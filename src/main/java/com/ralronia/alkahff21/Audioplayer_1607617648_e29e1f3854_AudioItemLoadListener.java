/*
 * Routes ItemLoader results for the Audioplayer_1607617648_e29e1f3854 screen: success goes to
 * onItemLoaded, which starts playback. A failure with certain codes leaves its file name in
 * errorMessage, which Audioplayer.loadItem takes right after calling onError to decide whether to
 * show a toast.
 */
package com.ralronia.alkahff21;

final class Audioplayer_1607617648_e29e1f3854_AudioItemLoadListener
	implements ItemLoader.Listener
{

	Audioplayer_1607617648_e29e1f3854_AudioItemLoadListener(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedItem loadedItem)
	{
		audioplayer.onItemLoaded(item, loadedItem);
	}

	@Override
	public final void onError(String filename, int errorType)
	{
		// Only error codes -3 and -1 store the message on the player. Other codes are ignored.
		if (errorType == -3 || errorType == -1)
		{
			audioplayer.errorMessage = filename;
		}
	}

	final Audioplayer_1607617648_e29e1f3854 audioplayer;
	final AudioItem item;
}
