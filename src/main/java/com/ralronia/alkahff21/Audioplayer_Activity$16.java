package com.ralronia.alkahff21;

final class Audioplayer_Activity$16 implements ItemLoader.Listener
{
	final Audioplayer_Activity outer;
	final AudioItem item;

	Audioplayer_Activity$16(final Audioplayer_Activity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadedItem request) {
		this.outer.handleItemRequest(this.item, request);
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
