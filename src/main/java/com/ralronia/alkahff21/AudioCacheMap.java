/*
 * Holds per-URI cache state (file path, stored flag, an int value and a status) in an
 * access-ordered LinkedHashMap, so use moves an entry to the tail and eviction takes the head.
 * AudioCacheService holds the live maps, the loader and updater build maps with read, and the
 * saver and updater persist them with write. Read restores entries in the order write emitted
 * them. Evicting a stored entry deletes its file through FileDeleteTask and reports back through
 * deleteListener. Status changes reach statusListener after the map's lock is released.
 */
package com.ralronia.alkahff21;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by URI, least recently used first. Past maxSize the least
 * recently used entry is dropped; if its file was stored, the file is deleted and the result
 * reported to the deleteListener. Setting a status reports it to the statusListener. All access is
 * synchronized, because the saver writes a map on its worker thread while the service changes it.
 */
public class AudioCacheMap {

	/**
	 * Called when FileDeleteTask finishes, with whether the file was removed. The uri and path are
	 * captured at eviction, because the entry has left the map by then.
	 */
	interface DeleteListener {
		void onDelete(String uri, String filePath, boolean success);
	}

	/** Stands for "no map yet"; AudioCacheService only compares against it. */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Assigned from outside; changeState copies it into a local once, so a reassignment between
	 * the null check and the call cannot change which listener is called.
	 */
	CacheStatusListener.StatusChangeListener statusListener;
	DeleteListener deleteListener;

	/**
	 * With access order true, get and put both move the entry to the tail, so the head is always
	 * the least recently used; containsKey and iteration do not reorder.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Runs after each put of a new key: with maxSize 3, adding a fourth URI makes size 4,
		// which is more than 3, so the head entry is dropped and its file deleted if stored.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= maxSize) return false;
				deleteEvictedFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteEvictedFile(final String uri, CacheItem item) {
		// Entries never stored, or stored without a path, have no file to delete. The path is
		// copied to a local because the callback runs after the entry is gone.
		if (!item.stored || item.filePath.length() <= 0) return;
		final String filePath = item.filePath;
		// deleteListener is read when deletion finishes, not at eviction, so a listener assigned
		// in between still gets the result.
		new FileDeleteTask(success -> {
			if (deleteListener != null) {
				deleteListener.onDelete(uri, filePath, success);
			}
		}).execute(filePath);
	}

	/** The entry for the URI, created READY if there is none. */
	private CacheItem item(String uri) {
		// Callers must hold this map's monitor. A put here may itself evict the head entry.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	/** Copies every entry of the other map into this one, replacing entries of the same URI. */
	final void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken, so a merge never holds both monitors at once.
		synchronized (other) {
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				// Fields are copied into this map's own CacheItem rather than sharing the other
				// map's objects. Entries are visited in the other map's use order, so its most
				// recent entries end up most recent here, and they may evict older ones.
				CacheItem copy = item(entry.getKey());
				copy.filePath = entry.getValue().filePath;
				copy.stored = entry.getValue().stored;
				copy.value = entry.getValue().value;
				copy.status = entry.getValue().status;
			}
		}
	}

	/**
	 * Any entry counts, whatever its status or stored flag; containsKey leaves the use order
	 * unchanged.
	 */
	final synchronized boolean isReady(String uri) {
		return items.containsKey(uri);
	}

	final synchronized boolean isStored(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.stored;
	}

	final synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// For an unknown URI the item returned is not put into the map, so setting its fields
		// changes nothing here.
		return item != null ? item : CacheItem.empty();
	}

	final synchronized CacheItem.CacheItemStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	final void setStatus(String uri, CacheItem.CacheItemStatus status) {
		// A null value tells changeState to keep the current value.
		changeState(uri, null, status);
	}

	final synchronized void setFlag(String uri, boolean stored) {
		item(uri).stored = stored;
	}

	final synchronized void setValue(String uri, int value) {
		item(uri).value = value;
	}

	final void setState(String uri, int value, CacheItem.CacheItemStatus status) {
		changeState(uri, value, status);
	}

	/** Sets the status, and the value unless it is null, then tells the status listener. */
	private void changeState(String uri, Integer value, CacheItem.CacheItemStatus status) {
		// Only the field updates hold the lock. The listener runs after the lock is released, so
		// it does not run while holding this map's monitor.
		synchronized (this) {
			CacheItem item = item(uri);
			if (value != null) item.value = value;
			item.status = status;
		}
		CacheStatusListener.StatusChangeListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	final synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	final synchronized void setFilePath(String uri, String filePath) {
		item(uri).filePath = filePath;
	}

	/** Where a download of the URI goes: a file in getDirectory() named by its cache key. */
	final String newFilePath(String uri) {
		// The same URI always gives the same path, so a stored download is found again from the
		// saved entry or by recomputing the key.
		return new File(getDirectory(), getCacheKey(uri)).getAbsolutePath();
	}

	final String getDirectory() {
		// A shared public directory; writing there needs WRITE_EXTERNAL_STORAGE, which Audioplayer
		// requests at start.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "alkahff21").getAbsolutePath();
	}

	/** The SHA-1 of the URI in hex: the same for the same URI, and safe as a file name. */
	final String getCacheKey(String uri) {
		try {
			StringBuilder key = new StringBuilder();
			// Each of the 20 digest bytes becomes two lowercase hex digits, negative bytes
			// included, so the key is always 40 characters long.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
				key.append(String.format("%02x", b));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------
	// Saved form, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater:
	// the entry count, then each entry, least recently used first.
	// ---------------------------------------------------------------------------

	final synchronized void write(OutputStream out) throws IOException {
		// The caller owns and closes the stream. The whole write runs under the monitor, so the
		// count always matches the entries that follow.
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			data.writeUTF(entry.getKey());
			data.writeUTF(entry.getValue().filePath);
			data.writeBoolean(entry.getValue().stored);
			data.writeInt(entry.getValue().value);
			data.writeUTF(entry.getValue().status.name());
		}
		data.flush();
	}

	/**
	 * Fields must be read in exactly the order write emits them. Entries go in through item() in
	 * saved order, which restores the use order; past maxSize the oldest are evicted while
	 * reading, and their stored files deleted.
	 */
	static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		// A zero or negative count yields an empty map. A file cut short throws EOFException.
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = map.item(data.readUTF());
			item.filePath = data.readUTF();
			item.stored = data.readBoolean();
			item.value = data.readInt();
			try {
				// An unknown status name is turned into an IOException so that callers handle it
				// like any other corrupt file.
				item.status = CacheItem.CacheItemStatus.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		}
		return map;
	}
}
