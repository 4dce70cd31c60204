/*
 * Runs on the main thread after TrackInfo.read has thrown. showTrackInfo has already cleared the
 * reading flag by then, so this only closes the progress dialog and reports the failure.
 */
package com.ralronia.alkahff21;

import android.widget.Toast;

final class Audioplayer_1607617648_e29e1f3854_TrackInfoErrorRunnable
	implements Runnable
{

	Audioplayer_1607617648_e29e1f3854_TrackInfoErrorRunnable(Audioplayer_1607617648_e29e1f3854 audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast in place of the track info dialog.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1607617648_e29e1f3854 audioplayer;
}
