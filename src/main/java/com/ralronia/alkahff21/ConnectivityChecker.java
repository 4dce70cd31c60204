/*
 * Answers whether a network is up, using the static context it was handed. setContext must be
 * called first, because isConnected with no context throws a NullPointerException.
 */
package com.ralronia.alkahff21;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. AudioCacheService hands it its context. */
final class ConnectivityChecker {

	private static Context context;

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as not connected.
		return network != null && network.isConnected();
	}
}
