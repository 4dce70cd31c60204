/*
 * Reports an ItemLoader's outcome to Audioplayer_Activity. A loaded track goes to onItemLoaded
 * with the requested item, and a missing file or a failed download goes to statusFilePath.
 */
package com.ralronia.alkahff21;

final class Audioplayer_Activity_AudioItemLoadListener implements ItemLoader.Listener
{
	final Audioplayer_Activity outer;
	final AudioItem item;

	Audioplayer_Activity_AudioItemLoadListener(final Audioplayer_Activity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadedItem loadedItem) {
		// The item is the one that was asked for; loadedItem holds only the local file.
		this.outer.onItemLoaded(this.item, loadedItem);
	}

	@Override
	public final void onError(final String filePath, final int statusCode) {
		// Only status codes -3 and -1 record the path. Every other code leaves statusFilePath
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this.outer.statusFilePath = filePath;
		}
	}
}
