/*
 * Backs the service's Cache with a Guava cache of string keys and values, and passes every call
 * straight to it.
 */
package org.nornevio.cache.core;

import com.google.common.cache.CacheBuilder;

import java.util.HashMap;

import org.nornevio.cache.slim.Cache;

/**
 * The cache service's Cache: a Guava cache of strings, kept in memory.
 */
public class GuavaCache implements Cache {

	/**
	 * No size bound or expiry is set, so entries stay until they are invalidated.
	 */
	private final com.google.common.cache.Cache<String, String> cache = CacheBuilder.newBuilder().build();

	@Override
	public void put(String key, String value) {
		cache.put(key, value);
	}

	@Override
	public void putAll(HashMap<String, String> m) {
		// Guava caches reject null keys and values, so any null in the map throws
		// NullPointerException.
		cache.putAll(m);
	}

	@Override
	public Object getIfPresent(String key) {
		// Null when the key is absent.
		return cache.getIfPresent(key);
	}

	@Override
	public void invalidate(String key) {
		cache.invalidate(key);
	}

	@Override
	public void invalidateAll(Iterable<String> keys) {
		cache.invalidateAll(keys);
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}

	@Override
	public void cleanUp() {
		cache.cleanUp();
	}
}
