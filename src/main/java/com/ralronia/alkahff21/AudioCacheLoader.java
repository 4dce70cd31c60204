/*
 * Loads one saved cache file on the service's worker thread, taking the file's name from the
 * FILENAME extra. The decoded map is registered with AudioCacheService before the broadcast goes
 * out, so a receiver of LOADED can look the map up at once.
 */
package com.ralronia.alkahff21;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into an AudioCacheMap, registers it with AudioCacheService under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (so
 * MERGE_AND_DELETE comes back as it was sent).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
		String result;
		// FileNotFoundException is caught before IOException because it is a subclass of it. A
		// corrupt file ends as ERROR and nothing is registered; this includes an unknown status
		// name, which read turns into an IOException.
		try (InputStream in = openFileInput(fileName)) {
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(in, AudioCacheService.defaultCacheSize()));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.broadcast(this, "com.ralronia.alkahff21.AudioCacheLoader.broadcast." + result, intent);
	}
}
