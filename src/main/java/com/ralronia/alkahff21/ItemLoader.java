/*
 * Each loader serves one load call. A local path is answered at once. A URL is answered by
 * listening for the audio cache's local broadcasts about that URL until one of them ends the load.
 * finish unregisters the receiver before telling the listener, so each loader reports exactly
 * once.
 */
package com.ralronia.alkahff21;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track onto the device for playback: a local file as it is, an http(s) URL from the audio
 * cache, which downloads it unless it is stored already. Tells the listener the local file, or an
 * error: -1 the file is not found, -2 the download was cancelled, -3 the download failed.
 */
final class ItemLoader extends BroadcastReceiver
{
	interface Listener
	{
		void onLoaded(LoadedItem item);
		
		void onError(String filename, int errorType);
	}
	
	private static final String BROADCAST_PREFIX = "com.ralronia.alkahff21.AudioCache.broadcast.";
	
	private final Context context;
	private final AudioCacheService audioCache;
	private final String path;
	private final Listener listener;
	
	ItemLoader(Context context, AudioCacheService audioCache, String path, Listener listener)
	{
		this.context = context;
		this.audioCache = audioCache;
		this.path = path;
		this.listener = listener;
	}
	
	/** Whether the track is at an http(s) URL, to be had through the audio cache. */
	static boolean isUrl(String path)
	{
		return path.startsWith("http://") || path.startsWith("https://");
	}
	
	void load()
	{
		if (!isUrl(path))
		{
			if (new File(path).exists()) listener.onLoaded(new LoadedItem(path));
			else listener.onError(path, -1);
			return;
		}
		
		IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
		filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the download is requested, so a broadcast the cache
		// sends right away is not missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		
		// With no cache, or a refused request such as one made with no network, the load fails at
		// once with -3.
		if (audioCache == null || !audioCache.downloadWithoutOverwrite(path)) finish(null, -3);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(intent.getAction()))
		{
			// Broadcasts about other files are skipped. Only ERROR and CANCELLED end the load;
			// statuses such as QUEUED or DOWNLOADING keep it waiting.
			if (!path.equals(intent.getStringExtra("com.ralronia.alkahff21.extra.FILE"))) return;
			
			String status = intent.getStringExtra("com.ralronia.alkahff21.extra.STATUS");
			if (CacheItem.CacheItemStatus.ERROR.name().equals(status)) finish(null, -3);
			else if (CacheItem.CacheItemStatus.CANCELLED.name().equals(status)) finish(null, -2);
		}
		else if (path.equals(intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI")))
		{
			// Both DOWNLOADED and ALREADY_IN_CACHE land here. TO_PATH names the cached file, so a
			// URL that is already cached loads without a download.
			finish(intent.getStringExtra("com.ralronia.alkahff21.extra.TO_PATH"), 0);
		}
	}
	
	private void finish(String file, int errorType)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		
		if (file != null) listener.onLoaded(new LoadedItem(file));
		else listener.onError(path, errorType);
	}
}
