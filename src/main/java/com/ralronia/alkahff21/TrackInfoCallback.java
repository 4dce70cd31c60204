/*
 * Both player load callbacks implement this interface, and both blank the tag fields when they are
 * given null.
 */
package com.ralronia.alkahff21;

/** Receives a track's tags on the main thread; null when its file has none. */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
