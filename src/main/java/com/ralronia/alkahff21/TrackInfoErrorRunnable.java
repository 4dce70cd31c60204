/*
 * Removes dialog 3 from the Audioplayer, then shows a long toast saying that track info could not
 * be obtained.
 */
package com.ralronia.alkahff21;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer audioplayer;
	
	TrackInfoErrorRunnable(Audioplayer audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
