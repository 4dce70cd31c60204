package com.ralronia.alkahff21;

final class Audioplayer_1607617648_e29e1f3854$16
	implements ItemLoader.Listener
{

	Audioplayer_1607617648_e29e1f3854$16(Audioplayer_1607617648_e29e1f3854 audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadedItem loadeditem)
	{
		Audioplayer_1607617648_e29e1f3854.access$3300(audioplayer, item, loadeditem);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 store the message on the player. Other codes are ignored.
		if (i == -3 || i == -1)
		{
			audioplayer.errorMessage = s;
		}
	}

	final Audioplayer_1607617648_e29e1f3854 audioplayer;
	final AudioItem item;
}
