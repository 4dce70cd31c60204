/*
 * Runs an Android service that keeps an in-memory map of audio downloads for one "current" cache
 * file. Downloading, saving, loading and cross-file updating are handed off as intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers, which update the current map's item statuses and
 * re-broadcast app-level AudioCache events. Maps are shared with those services through a static
 * registry keyed by file name, and setCurrentFile picks which registered map is current. A counter
 * of download slots keeps one foreground notification up. Change and save timestamps decide when a
 * save is due, as when the last slot ends or the service is destroyed. onCreate must run first,
 * since it sets the broadcast manager, the receivers and the notification channel.
 */
package com.ralronia.alkahff21;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this instance through the LocalBinder from onBind, and it is also started with
 * action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

	// ---------------------------------------------------------------------------
	// Static utilities
	// ---------------------------------------------------------------------------

	/** Runtime registry: stores references to all named AudioCacheMaps. */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	/**
	 * Capacity handed to each AudioCacheMap this service creates, both in switchToFile and in
	 * onCreate.
	 */
	static int defaultCacheSize() { return 1024; }

	/** Returns the part of a path after its last '/' or, if there is none, its last '\\'. */
	private static String fileNameOf(String path) {
		// A null path gives an empty string rather than an exception.
		if (path == null) {
			return "";
		}
		// A backslash is searched for only when the path has no forward slash, so "a/b\\c.mp3"
		// yields "b\\c.mp3".
		int lastIndexOf = path.lastIndexOf('/');
		if (lastIndexOf < 0) {
			lastIndexOf = path.lastIndexOf('\\');
		}
		// For "/data/x/song.mp3" the last '/' is at index 7, so the substring starts at 8 and
		// gives "song.mp3". A trailing separator yields "", and a path with no separator comes
		// back unchanged.
		if (lastIndexOf >= 0) {
			lastIndexOf++;
			path = path.substring(lastIndexOf);
		}
		return path;
	}

	// ---------------------------------------------------------------------------
	// State fields
	// ---------------------------------------------------------------------------

	LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in onCreate and used to repost progress under the same id as the foreground
	 * notification, so updates replace it in place.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and then reused, so each progress update changes this
	 * same builder before build() is called.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each receiver is registered in onCreate only while its field is null, and is unregistered
	 * and nulled in onDestroy, so no receiver is registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/** Number of foreground requests; the service leaves the foreground when it drops to zero. */
	private int activeDownloads;
	/** URIs of downloads started by this service that have not finished yet. */
	private Set<String> pendingDownloads;

	/** The cache map for the currently viewed file. */
	private AudioCacheMap cacheMap;
	/**
	 * Empty until a file is chosen. Download and cancel intents carry it so that result broadcasts
	 * can be matched to the map that is still current.
	 */
	private String currentFileName = "";
	/**
	 * A file whose load waits on a running save. The saver receiver starts it once that save ends,
	 * and startLoader clears it when it starts that same name.
	 */
	private String pendingFileName = "";
	/**
	 * The file a save is in flight for. startSaver refuses a second save of that name, and saver
	 * broadcasts for any other name are ignored. It is reset to "" in onCreate, in onDestroy and
	 * when a save ends.
	 */
	private String savingFileName;
	/**
	 * The file a plain load is in flight for. It guards startLoader against duplicates and filters
	 * CANCELLED, FILE_NOT_FOUND and ERROR loader broadcasts.
	 */
	private String loadingFileName;

	/**
	 * When non-null, it receives every status change after the change has been broadcast.
	 */
	private CacheStatusListener.StatusChangeListener externalStatusListener;

	/** Timestamps (epoch-ms) for unsaved-change detection. */
	private long lastChangeTime;
	/**
	 * Advanced only by a SAVED broadcast for the running save, and compared against lastChangeTime
	 * in hasUnsavedChanges.
	 */
	private long lastSaveTime;
	/** lastChangeTime when the running save started: the changes that it writes. */
	private long savingChangeTime;

	// ---------------------------------------------------------------------------
	// Cache registry helpers
	// ---------------------------------------------------------------------------

	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		// Null or empty names are ignored, so the registry never gets an empty key.
		if (fileName == null || fileName.length() <= 0) return;
		// The registry is process-wide and created on first registration, so the loader and saver
		// services can look maps up by name.
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		// ConcurrentHashMap rejects null values, so a null map is treated as a request to
		// unregister the name.
		if (map != null) {
			cacheRegistry.put(fileName, map);
		} else {
			cacheRegistry.remove(fileName);
		}
	}

	public static AudioCacheMap findCacheMap(String fileName) {
		// Returns null before anything has been registered and for an empty name.
		if (fileName == null || fileName.length() <= 0) return null;
		if (cacheRegistry == null) return null;
		return cacheRegistry.get(fileName);
	}

	private static void markFileNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		// Writes a "notfound_<name>" flag to a private preferences file named after this class.
		// mergeAndDelete reads the same key and skips any flagged file from then on. apply()
		// writes asynchronously.
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	// ---------------------------------------------------------------------------
	// sendDownloadedUpdate helper — notify AudioCacheUpdater that the file for a
	// non-current cache is ready.
	// ---------------------------------------------------------------------------

	private void sendDownloadedUpdate(String cacheFileName, String fromUri, String toPath, Intent sourceIntent) {
		// Nothing is sent unless the cache file name, the key and the path are all non-empty.
		if (cacheFileName == null || cacheFileName.isEmpty()) return;
		if (fromUri == null || fromUri.isEmpty()) return;
		if (toPath == null || toPath.isEmpty()) return;

		Intent updateIntent = new Intent("com.ralronia.alkahff21.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// The source extras are copied first, so autoplay extras travel along. The three puts that
		// follow then override any same-named keys from the source.
		if (sourceIntent != null) {
			updateIntent.putExtras(sourceIntent.getExtras());
		}
		updateIntent.putExtra("com.ralronia.alkahff21.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		updateIntent.putExtra("com.ralronia.alkahff21.extra.KEY", fromUri);
		updateIntent.putExtra("com.ralronia.alkahff21.extra.PATH", toPath);
		// Started as a foreground service. The updater's SAVED, CANCELLED and ERROR replies arrive
		// at AudioCacheUpdaterReceiver.
		ContextCompat.startForegroundService(this, updateIntent);
	}

	// ---------------------------------------------------------------------------
	// Private delete-listener for AudioCacheMap.
	// ---------------------------------------------------------------------------

	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		// AudioCacheMap calls this after one of its own file deletions. Success becomes a DELETED
		// broadcast, and failure becomes an ERROR broadcast whose message names the path.
		@Override
		public final void onDelete(String uri, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(uri, filePath);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	// ---------------------------------------------------------------------------
	// Foreground notification helpers.
	// ---------------------------------------------------------------------------

	private void showForegroundNotification(Notification notification) {
		// Each call counts one slot. startForeground with the same id replaces the shown
		// notification, so any number of downloads share a single notification.
		// releaseDownloadSlot undoes the count.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// ---------------------------------------------------------------------------
	// Internal status-change listener set on the cache map
	// ---------------------------------------------------------------------------

	private CacheStatusListener.StatusChangeListener internalStatusListener
			= new CacheStatusListener.StatusChangeListener() {
		// switchToFile, mergeCacheFile and onCreate attach this listener to the map that becomes
		// current, so only that map's changes reach here.
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
			// Every status change stamps lastChangeTime. hasUnsavedChanges then stays true until a
			// save started after it ends with SAVED.
			lastChangeTime = System.currentTimeMillis();
			// The local broadcast goes out before the external listener is told.
			broadcastStatusChange(uri, status);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(uri, status);
			}
		}
	};

	// ---------------------------------------------------------------------------
	// Background download management
	// ---------------------------------------------------------------------------

	private void addPendingDownload(String fromUri) {
		// The set is created on first use and dropped again when emptied, so null simply means no
		// pending downloads.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(String fromUri) {
		// Tolerates both a null set and a null URI. download uses it to report a repeated request
		// as already started.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void removePendingDownload(String fromUri) {
		if (pendingDownloads == null) return;
		pendingDownloads.remove(fromUri);
		// The set is dropped once its last URI leaves, so isPendingDownload stays cheap when
		// nothing is running.
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}

	/**
	 * Called once per counted download end. The counter is clamped at zero so extra releases
	 * cannot go negative. Example: with two downloads, the first end takes 2 to 1 and keeps the
	 * notification, and the second takes 1 to 0, which starts a save of pending changes and then
	 * removes the notification.
	 */
	private void releaseDownloadSlot() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	// ---------------------------------------------------------------------------
	// Cache map switching helpers
	// ---------------------------------------------------------------------------

	private void switchToFile(String fileName, boolean mergeCurrent) {
		// A name with no registered map gets a fresh empty map, registered at once as a
		// placeholder, and a load is started. The LOADED broadcast later switches to whatever map
		// is then registered under that name.
		AudioCacheMap existing = findCacheMap(fileName);
		if (existing == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
			cacheMap.statusListener = internalStatusListener;
			registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			// A map that already exists is rebound to this service's listeners so that its changes
			// and deletions report here.
			existing.deleteListener = mapDeleteListener;
			existing.statusListener = internalStatusListener;
			// Merging happens only on request and only between distinct maps. This carries entries
			// collected in the placeholder into the map that was loaded.
			if (mergeCurrent && cacheMap != null && existing != cacheMap) {
				existing.mergeFrom(cacheMap);
			}
			cacheMap = existing;
		}
		// The current name is updated only after the map has been chosen, so a load started above
		// is tagged with the new file.
		currentFileName = fileName;
	}

	private void saveIfChanged() {
		// Saves only if some status change came after the last completed save. Example:
		// lastChangeTime 200 against lastSaveTime 100 triggers a save of the current file.
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void saveFile(String fileName) {
		// Unlike saveIfChanged, this always starts a save, still subject to the duplicate guard in
		// startSaver.
		startSaver(fileName, cacheMap);
	}

	private void startSaver(String fileName, AudioCacheMap map) {
		// Ignores an empty name or a missing map, so nothing is saved before a file is chosen.
		if (fileName == null || fileName.length() <= 0) return;
		if (map == null) return;
		// A save of the same file that is still running blocks another one. The new request is
		// dropped rather than queued.
		if (fileName.equals(savingFileName)) return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name so the saver service can find it by the FILENAME
		// extra alone.
		registerCacheMap(fileName, map);
		saverIntent.putExtra("com.ralronia.alkahff21.extra.FILENAME", fileName);
		savingFileName = fileName;
		// Records which changes this save covers. Example: with a change at 100 the save starts, a
		// change at 150 follows, SAVED sets lastSaveTime to 100, and 150 > 100 keeps the later
		// change unsaved.
		savingChangeTime = lastChangeTime;
		ContextCompat.startForegroundService(this, saverIntent);
	}

	final void startLoader(String fileName) {
		// A repeated request for a load that is already running is ignored. Loads use
		// startService, not a foreground start.
		if (fileName == null || fileName.length() <= 0) return;
		if (fileName.equals(loadingFileName)) return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.ralronia.alkahff21.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(loaderIntent);

		// A pending request for this same file is satisfied by this load, so it is cleared so the
		// saver receiver does not start it again.
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Merges the named cache file's loaded map into the current one, with the loaded map then
	 * becoming current, and returns true. It returns false for an empty name, the current name, or
	 * a name with no registered map.
	 */
	private boolean mergeCacheFile(String fileName) {
		if (fileName == null || fileName.length() <= 0) return false;
		if (fileName.equals(currentFileName)) return false;

		AudioCacheMap loadedMap = findCacheMap(fileName);
		if (loadedMap == null) return false;

		loadedMap.deleteListener = mapDeleteListener;
		loadedMap.statusListener = internalStatusListener;

		// The current map's entries are merged into the loaded map, and that map then replaces it
		// as the current one under the current file name.
		if (loadedMap != cacheMap && cacheMap != null) {
			loadedMap.mergeFrom(cacheMap);
		}
		cacheMap = loadedMap;
		registerCacheMap(currentFileName, cacheMap);

		// getFileStreamPath resolves the name inside the app's private files directory.
		File cacheFile = getFileStreamPath(fileName);
		final String cacheFilePath = cacheFile.getAbsolutePath();
		if (cacheFile.exists()) {
			// Deletion runs in FileDeleteTask and its result is ignored.
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				@Override
				public final void onDeleteResult(boolean success) {
					// Cache file deletion is best-effort; the in-memory merge has already happened.
				}
			});
			deleteTask.execute(cacheFilePath);
		}

		// The name is flagged before any deletion result is known, so mergeAndDelete will not load
		// this file again even if deletion fails.
		markFileNotFound(this, fileName);

		// The merged file's name is unregistered because its map now lives under the current file
		// name.
		if (cacheRegistry != null) {
			cacheRegistry.remove(fileName);
		}
		return true;
	}

	private boolean hasUnsavedChanges() {
		// Both timestamps start at 0, so this stays false until the first status change.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder uses channel "audio_cache", created in onCreate on Android O and later.
		// Ongoing plus only-alert-once keeps progress updates from alerting again.
		if (notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// ---------------------------------------------------------------------------
	// Broadcast helpers.
	// ---------------------------------------------------------------------------

	final void broadcastLoaded(String fileName) {
		// All of these helpers broadcast only inside the app through LocalBroadcastManager, with
		// the DEFAULT category that app-side filters match.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		// Used for both saver and loader cancellations, with the cache file name as the only
		// extra.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Standard downloaded broadcast. */
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Sent for a completed download that applies to the current map and for each SAVED reply
		// from the updater.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralronia.alkahff21.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Standard deleted broadcast. */
	final void broadcastDeleted(String fromUri, String toPath) {
		// Sent by both delete paths: the map's own deletions and deleteEntry's asynchronous
		// delete.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralronia.alkahff21.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUri, String toPath) {
		// Answers a download request without starting any work when the stored file already
		// exists.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralronia.alkahff21.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Carries an empty FILE extra and no ERROR_MESSAGE extra. It is used when the failure has
		// no URI or message to report.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String errorMessage) {
		// Carries the failing URI and a readable message.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ralronia.alkahff21.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String uri, CacheItem.CacheItemStatus status) {
		// The status is sent as the enum constant's name.
		Intent intent = new Intent();
		intent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronia.alkahff21.extra.STATUS", status.name());
		intent.putExtra("com.ralronia.alkahff21.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	// ---------------------------------------------------------------------------
	// Public interface methods
	// ---------------------------------------------------------------------------

	public final void setCurrentFile(String fileName) {
		// With no map yet, this goes straight to switchToFile without merging. Choosing the name
		// that is already current does nothing.
		if (fileName.length() <= 0) return;
		if (cacheMap != null) {
			if (fileName.equals(currentFileName)) {
				return;
			}
			// For the first file chosen, the current map is merged into that file's map, so
			// entries added before any file was set are kept.
			if (currentFileName == null || currentFileName.length() <= 0) {
				switchToFile(fileName, true);
				return;
			}
			// The old file's map is registered and saved before the switch, so its entries are not
			// lost. While its load still runs, the map is only a placeholder: the loaded map stays
			// registered, and the file keeps its entries.
			if (!currentFileName.equals(loadingFileName)) {
				registerCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}
		}
		// Switching between two named files does not merge, so the new file starts from its own
		// registered map or from a fresh map while it loads.
		switchToFile(fileName, false);
	}

	public final void mergeAndDelete(String fileName) {
		// Skips a file already flagged not-found or the current file. Otherwise the loader is
		// asked to load it with MERGE_AND_DELETE, and its LOADED reply goes to mergeCacheFile.
		if (fileName.length() <= 0) return;
		boolean markedNotFound = false;
		SharedPreferences prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs != null) {
			markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
		}
		if (markedNotFound) return;
		if (fileName.equals(currentFileName)) return;
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.ralronia.alkahff21.extra.FILENAME", fileName);
		loaderIntent.putExtra("com.ralronia.alkahff21.extra.MERGE_AND_DELETE", true);
		startService(loaderIntent);
	}

	public final CacheItem getEntry(String fromUri) {
		// Falls back to CacheItem.empty() when no map is set, for instance after onDestroy.
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final String getCacheDirectory() {
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	public final boolean downloadWithoutOverwrite(String fromUri) {
		// Downloads only if the file is not already stored, with no autoplay.
		return download(fromUri, false, false, null);
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// Returns true when the request is already pending, or when the stored file exists and
		// ALREADY_IN_CACHE is broadcast, or when a download is started. It returns false for a
		// missing map, an empty URI or no connectivity.
		if (isPendingDownload(fromUri)) {
			return true;
		}
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// A stored entry counts as cached only while its file still exists on disk. If the file is
		// gone, the entry is downloaded again.
		if (!overwrite && cacheMap.isStored(fromUri)) {
			String filePath = cacheMap.getFilePath(fromUri);
			if (new File(filePath).exists()) {
				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
				broadcastAlreadyCached(fromUri, filePath);
				return true;
			}
		}
		// Being offline returns false before any slot is taken or any status changes.
		if (!ConnectivityChecker.isConnected()) return false;
		// Only a download that starts takes a foreground slot; its end releases it.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		// The status becomes QUEUED before the downloader is started, so cancelDownload can act on
		// it right away.
		cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
		File cacheDirectory = new File(cacheMap.getDirectory());
		// The result of mkdirs is ignored, and an existing directory is fine.
		cacheDirectory.mkdirs();
		// The new path is stored in the map first, and the intent reads it back from the map.
		String newFilePath = cacheMap.newFilePath(fromUri);
		cacheMap.setFilePath(fromUri, newFilePath);

		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.FROM_URI", fromUri);
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.AUTOPLAY", autoPlay);
		// The tag lets FileDownloaderReceiver tell whether the result belongs to the map still
		// current or should be forwarded to the updater.
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoPlayIntent != null)
			downloaderIntent.putExtra("com.ralronia.alkahff21.extra.AUTOPLAY_INTENT", autoPlayIntent);
		downloaderIntent.putExtra("com.ralronia.alkahff21.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.ralronia.alkahff21.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloaderIntent);
		// The URI is recorded as pending only after the downloader has been started.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * Cancels a queued or in-progress download for the given URI.
	 * Sends a cancellation intent to {@link FileDownloader}.
	 */
	public final void cancelDownload(String fromUri) {
		// Sends a cancel only for QUEUED or DOWNLOADING items, and does nothing for any other
		// status. The downloader's CANCELLED broadcast then sets the status and releases the slot.
		if (cacheMap == null) return;
		if (fromUri == null || fromUri.length() <= 0) return;
		CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
		if (status == CacheItem.CacheItemStatus.QUEUED
				|| status == CacheItem.CacheItemStatus.DOWNLOADING) {
			Intent intent = new Intent("com.ralronia.alkahff21.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.ralronia.alkahff21.extra.FROM_URI", fromUri);
			intent.putExtra("com.ralronia.alkahff21.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.ralronia.alkahff21.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Deletes the downloaded file for the given entry and resets its state to READY.
	 * The file itself is deleted asynchronously.
	 */
	public final boolean deleteEntry(String fromUri) {
		// Returns false only for a missing map, an empty URI or an entry not stored. Otherwise it
		// returns true at once, even if the asynchronous delete later fails.
		if (cacheMap == null) return false;
		if (fromUri == null || fromUri.length() <= 0) return false;

		boolean stored = cacheMap.isStored(fromUri);
		if (!stored) return false;

		String filePath = cacheMap.getFilePath(fromUri);
		// A stored entry with an empty path still returns true, with nothing changed.
		if (filePath != null && filePath.length() > 0) {
			File fileToDelete = new File(filePath);
			if (fileToDelete.exists()) {
				// On success the callback clears the flag, sets READY and broadcasts DELETED. On
				// failure it broadcasts an ERROR naming the path.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onDeleteResult(boolean success) {
						if (success) {
							cacheMap.setFlag(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
							broadcastDeleted(fromUri, filePath);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				});
				task.execute(filePath);
			} else {
				// File already gone from disk
				cacheMap.setFlag(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
			}
			return true;
		}

		return true;
	}

	public final void setEntryFlag(String uri, boolean included) {
		// This setter and the three below it forward to the current map and do nothing when there
		// is none, for instance after onDestroy.
		if (cacheMap != null)
			cacheMap.setFlag(uri, included);
	}

	public final void setEntryValue(String uri, int value) {
		if (cacheMap != null)
			cacheMap.setValue(uri, value);
	}

	public final void setEntryState(String uri, int value, CacheItem.CacheItemStatus status) {
		if (cacheMap != null)
			cacheMap.setState(uri, value, status);
	}

	public final void setEntryStatus(String uri, CacheItem.CacheItemStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}

	public final boolean isReady(String uri) {
		// This query and the three below it fall back to false or "" when there is no map.
		if (cacheMap != null)
			return cacheMap.isReady(uri);
		return false;
	}

	public final boolean isStored(String uri) {
		if (cacheMap != null)
			return cacheMap.isStored(uri);
		return false;
	}

	public final String getFilePath(String uri) {
		if (cacheMap != null)
			return cacheMap.getFilePath(uri);
		return "";
	}

	public final String getCacheKey(String uri) {
		if (cacheMap != null)
			return cacheMap.getCacheKey(uri);
		return "";
	}

	// ---------------------------------------------------------------------------
	// Service lifecycle
	// ---------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this same service instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, since the receiver registrations below and every broadcast helper use
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.setContext(getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O onward. The low-importance channel keeps
		// the download notification quiet and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Creates a map only if none is set or only the shared EMPTY_MAP is, so that getters and
		// setters have a map before any file is chosen.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
		}
		cacheMap.statusListener = internalStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronia.alkahff21.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralronia.alkahff21.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ralronia.alkahff21.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ralronia.alkahff21.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralronia.alkahff21.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ralronia.alkahff21.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ralronia.alkahff21.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ralronia.alkahff21.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// The in-flight save and load names start as "" so their equals checks never match a
			// real name.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ralronia.alkahff21.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ralronia.alkahff21.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ralronia.alkahff21.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ralronia.alkahff21.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ralronia.alkahff21.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ralronia.alkahff21.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ralronia.alkahff21.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first so that no reply can touch the map while it is torn
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFileName is already "" here, so a save of the current file is never blocked by the
		// duplicate guard. It starts while cacheMap is still set.
		saveIfChanged();
		// The listeners are detached because registered maps outlive this service in the static
		// registry.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM run no branch work; they only have the service started.
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		String action = intent.getAction();
		if (action.equals("com.ralronia.alkahff21.AudioCache.action.START")) {
		} else if (action.equals("com.ralronia.alkahff21.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file, and stays empty if there
			// is none, which startSaver then ignores.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null) {
				if (currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true. Without it
			// the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ralronia.alkahff21.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileName);
			}
		} else if (action.equals("com.ralronia.alkahff21.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
			// Applies the same fallback to the current file for loading.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null) {
				if (currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			startLoader(fileName);
		} else if (action.equals("com.ralronia.alkahff21.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ralronia.alkahff21.AudioCache.action.DOWNLOAD")) {
			download(
				intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI"),
				intent.getBooleanExtra("com.ralronia.alkahff21.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.ralronia.alkahff21.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.ralronia.alkahff21.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.ralronia.alkahff21.AudioCache.action.DELETE")) {
			deleteEntry(intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	// ---------------------------------------------------------------------------
	// Broadcast receivers.
	// ---------------------------------------------------------------------------

	/**
	 * Handles broadcasts from {@link FileDownloader}.
	 * Updates the cache map status and forwards relevant events to listeners.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * An event applies to the current map when it is tagged with the current file or when the
		 * current map reports the URI ready. Events matching neither are dropped, except
		 * DOWNLOADED, which is still forwarded to the updater.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			if ("com.ralronia.alkahff21.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(isCurrentFile || cacheMap.isReady(fromUri))) return;
				String toPath = intent.getStringExtra("com.ralronia.alkahff21.extra.TO_PATH");
				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
				// Marks the URI as pending even if this service did not start it, so its end will
				// also release a slot.
				addPendingDownload(fromUri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.ralronia.alkahff21.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.ralronia.alkahff21.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(downloadingIntent);
			}

			if ("com.ralronia.alkahff21.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				// Sets the flag before DOWNLOADED so the entry counts as stored once listeners see
				// the status change.
				if (isCurrentFile || cacheMap.isReady(fromUri)) {
					String toPath = intent.getStringExtra("com.ralronia.alkahff21.extra.TO_PATH");
					cacheMap.setFlag(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.ralronia.alkahff21.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralronia.alkahff21.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Playback launch failed – download itself already succeeded.
							}
						}
					}
					// Computed before removal, because removePendingDownload would make
					// isPendingDownload false.
					boolean isPending = isCurrentFile || isPendingDownload(fromUri);
					removePendingDownload(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (isPending) {
						releaseDownloadSlot();
					}
				}
				// A result for a file that is no longer current goes to AudioCacheUpdater to
				// record in that file's cache. A not-current but ready URI gets both treatments.
				if (!isCurrentFile) {
					String toPath = intent.getStringExtra("com.ralronia.alkahff21.extra.TO_PATH");
					sendDownloadedUpdate(audioCacheFileName, fromUri, toPath, intent);
				}
			}

			if ("com.ralronia.alkahff21.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(isCurrentFile || cacheMap.isReady(fromUri))) return;
				// Missing size extras default to 0.
				long progressBytes = intent.getLongExtra("com.ralronia.alkahff21.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.ralronia.alkahff21.extra.TOTAL_BYTES", 0);
				String fileName = intent.getStringExtra("com.ralronia.alkahff21.extra.TO_PATH");
				if (fileName != null) {
					fileName = AudioCacheService.fileNameOf(fileName);
				} else {
					fileName = "";
				}
				// The byte counts are narrowed to int because setProgress takes ints.
				Notification notification = getNotificationBuilder()
					.setContentText(fileName)
					.setProgress((int) totalBytes, (int) progressBytes, false).build();
				// Uses the same id as startForeground, so the foreground notification itself shows
				// the progress.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.ralronia.alkahff21.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(isCurrentFile || cacheMap.isReady(fromUri))) return;
				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
				// A slot is released only for current-file or pending downloads, matching the
				// slots that were counted.
				if (isCurrentFile || isPendingDownload(fromUri)) {
					removePendingDownload(fromUri);
					releaseDownloadSlot();
				}
			}

			if ("com.ralronia.alkahff21.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(isCurrentFile || cacheMap.isReady(fromUri))) return;
				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
				String errorMessage = intent.getStringExtra("com.ralronia.alkahff21.extra.ERROR_MESSAGE");
				// A non-empty message goes out with the URI. Otherwise the generic ERROR with an
				// empty FILE is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(fromUri, errorMessage);
				} else {
					broadcastError();
				}
				if (isCurrentFile || isPendingDownload(fromUri)) {
					removePendingDownload(fromUri);
					releaseDownloadSlot();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Every outcome is honored only for the file in savingFileName, is then cleared so the
		 * next save can start, and starts any pending load. Only SAVED advances lastSaveTime, so
		 * after CANCELLED or ERROR the changes stay unsaved for the next saveIfChanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronia.alkahff21.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saverFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				if (saverFileName == null || !saverFileName.equals(savingFileName)) return;
				// Only the changes made before the save started count as saved; those made while
				// it ran are left for the next save.
				lastSaveTime = savingChangeTime;
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.ralronia.alkahff21.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.ralronia.alkahff21.extra.FILENAME", saverFileName);
				localBroadcastManager.sendBroadcast(savedIntent);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0) {
					startLoader(pendingFileName);
					pendingFileName = "";
				}
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String saverFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				if (saverFileName == null || !saverFileName.equals(savingFileName)) return;
				broadcastCancelled(saverFileName);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0) {
					startLoader(pendingFileName);
					pendingFileName = "";
				}
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String saverFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				if (saverFileName == null || !saverFileName.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0) {
					startLoader(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronia.alkahff21.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loaderFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				if (loaderFileName != null && loaderFileName.length() > 0) {
					if (intent.getBooleanExtra("com.ralronia.alkahff21.extra.MERGE_AND_DELETE", false)) {
						boolean merged = mergeCacheFile(loaderFileName);
						if (merged) {
							// Merged entries count as a change, so the current file will be saved
							// with them.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loaderFileName);
						}
					} else if (loaderFileName.equals(currentFileName)) {
						// Merging on a switch carries entries collected in the placeholder map
						// while the load ran into the loaded map.
						switchToFile(loaderFileName, true);
						if (loaderFileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loaderFileName);
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loaderFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				if (loaderFileName != null && loaderFileName.equals(loadingFileName)) {
					broadcastCancelled(loaderFileName);
					loadingFileName = "";
				}
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String loaderFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				// A missing merge source is flagged so mergeAndDelete does not try it again, and
				// no error is broadcast.
				if (intent.getBooleanExtra("com.ralronia.alkahff21.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, loaderFileName);
				} else if (loaderFileName != null && loaderFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loaderFileName = intent.getStringExtra("com.ralronia.alkahff21.extra.FILENAME");
				// Merge failures are silent. Only a plain load of the in-flight file reports
				// ERROR.
				if (intent.getBooleanExtra("com.ralronia.alkahff21.extra.MERGE_AND_DELETE", false)) return;
				if (loaderFileName != null && loaderFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronia.alkahff21.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String updatedFromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.KEY");
				if (updatedFromUri == null || updatedFromUri.length() <= 0) return;
				String updatedToPath = intent.getStringExtra("com.ralronia.alkahff21.extra.PATH");
				boolean autoPlay = intent.getBooleanExtra("com.ralronia.alkahff21.extra.AUTOPLAY", false);
				// Autoplay fires before the slot is released, so a launch failure does not stop
				// the DOWNLOADED broadcast.
				if (autoPlay) {
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralronia.alkahff21.extra.AUTOPLAY_INTENT");
					if (autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Playback launch failed – update itself already succeeded.
						}
					}
				}
				if (isPendingDownload(updatedFromUri)) {
					removePendingDownload(updatedFromUri);
					broadcastDownloaded(updatedFromUri, updatedToPath);
					releaseDownloadSlot();
					return;
				}
				broadcastDownloaded(updatedFromUri, updatedToPath);
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String updatedFromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.KEY");
				if (updatedFromUri == null || updatedFromUri.length() <= 0) return;
				if (isPendingDownload(updatedFromUri)) {
					removePendingDownload(updatedFromUri);
					releaseDownloadSlot();
				}
				return;
			}
			if ("com.ralronia.alkahff21.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String updatedFromUri = intent.getStringExtra("com.ralronia.alkahff21.extra.KEY");
				if (updatedFromUri == null || updatedFromUri.length() <= 0) return;
				if (isPendingDownload(updatedFromUri)) {
					removePendingDownload(updatedFromUri);
					releaseDownloadSlot();
				}
			}
		}
	}

}
