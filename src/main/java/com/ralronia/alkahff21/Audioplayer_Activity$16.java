package com.ralronia.alkahff21;

final class Audioplayer_Activity$16 implements ItemRequestTask.Listener
{
	final Audioplayer_Activity outer;
	final AudioItem item;

	Audioplayer_Activity$16(final Audioplayer_Activity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onRequestReady(final ItemRequest request) {
		this.outer.handleItemRequest(this.item, request);
	}

	@Override
	public final void onRequestStatus(final String filePath, final int statusCode) {
		// Only status codes -3 and -1 record the path. Every other code leaves statusFilePath
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this.outer.statusFilePath = filePath;
		}
	}
}
