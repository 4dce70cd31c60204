/*
 * Records a finished download in a cache file, even when no screen has that map loaded. The live
 * registered map is preferred so the change is also seen in memory; otherwise the file is read,
 * changed and written back. Runs in the foreground with the saving notification and writes through
 * AudioCacheSaver.writeFile, which holds the map's lock.
 */
package com.ralronia.alkahff21;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is stored at PATH. The
 * map is the registered one of that name, or else the one read from the file (a new one if there
 * is no file). Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showSavingNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is dropped without a broadcast.
		if (intent == null || !"com.ralronia.alkahff21.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.ralronia.alkahff21.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralronia.alkahff21.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
			// A map read here is not registered, so the change reaches only the file.
			if (map == null) {
				try (InputStream in = openFileInput(fileName)) {
					map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
				} catch (FileNotFoundException e) {
					// No file yet: a fresh map, so the first recorded download creates the file.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// The path is set before the flag, each under its own lock, so a reader can see a path
			// that is not yet marked stored but never a stored entry without its path.
			map.setFilePath(key, intent.getStringExtra("com.ralronia.alkahff21.extra.PATH"));
			map.setFlag(key, true);
			AudioCacheSaver.writeFile(this, fileName, map);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		AudioCacheSaver.broadcast(this, "com.ralronia.alkahff21.AudioCacheUpdater.broadcast." + result, intent);
	}
}
