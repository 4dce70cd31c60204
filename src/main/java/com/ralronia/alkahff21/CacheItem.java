/*
 * A mutable record of one cache entry whose package-visible fields are set in place. A new item
 * starts with an empty path, not stored, value 0 and status READY.
 */
package com.ralronia.alkahff21;

/**
 * One entry of an AudioCacheMap: where the file of a URI is kept, whether it is stored there, a
 * free int value and the entry's status.
 */
public class CacheItem {

	public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String filePath = "";
	boolean stored;
	int value;
	CacheItemStatus status = CacheItemStatus.READY;

	/** A new item that stands for no entry: no file, not stored, READY. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
