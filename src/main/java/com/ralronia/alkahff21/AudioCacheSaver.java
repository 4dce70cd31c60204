/*
 * Persists a map that AudioCacheService has registered. The service starts this in the foreground,
 * onCreate shows the notification, and onHandleIntent looks the map up by FILENAME, writes it with
 * writeFile and reports through broadcast. The loader and updater use broadcast and writeFile too,
 * so all three report and write the same way. IntentService handles requests one at a time on a
 * single worker thread.
 */
package com.ralronia.alkahff21;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered AudioCacheMap of FILENAME into the app's file of that name, then
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * AudioCacheService starts the saver and the updater as foreground services, so each shows a
	 * notification, on the channel that AudioCacheService made, while it works.
	 */
	static void showSavingNotification(Service service) {
		// The saver and the updater post under the same notification id, so while both run they
		// share a single notification.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	/** Sends the action as a local broadcast carrying all extras of the request. */
	static void broadcast(Context context, String action, Intent request) {
		Intent intent = new Intent(action);
		// Every category of an intent must appear in a receiver's filter, so the receivers'
		// filters have to list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request, FILENAME included, come back, so a receiver can match the
		// reply to what it asked.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Writes the map into the app's file of that name. Writes of one map are serialized, so the
	 * saver and the updater never write the same file at once.
	 */
	static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
		// The lock is held across opening and writing, and map.write takes the same monitor again,
		// which is allowed because it is reentrant. MODE_PRIVATE replaces the file's earlier
		// content.
		synchronized (map) {
			try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
				map.write(out);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showSavingNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		String result = "ERROR";
		// No map is registered under the name: no file is touched and the result stays ERROR.
		if (map != null) {
			try {
				writeFile(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, "com.ralronia.alkahff21.AudioCacheSaver.broadcast." + result, intent);
	}
}
