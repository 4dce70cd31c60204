/*
 * The outer interface declares no methods; implementers receive calls through the nested
 * StatusChangeListener, which is given the entry's URI.
 */
package com.ralronia.alkahff21;

/**
 * Marks a component that follows the status of cache entries. The listener itself is the nested
 * StatusChangeListener, which an AudioCacheMap calls whenever an entry's status is set.
 */
public interface CacheStatusListener {

	interface StatusChangeListener {
		void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
	}
}
