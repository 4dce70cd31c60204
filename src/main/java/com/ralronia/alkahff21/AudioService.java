package com.ralronia.alkahff21;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The PlaylistManagers hand it each playlist they load or expand; it keeps
 * the last one.
 */
public class AudioService extends Service {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
