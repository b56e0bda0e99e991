package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map whose entries expire after the default keep time. setMaxRow caps its size by
 * dropping the oldest entries; clearExpiredItems removes the expired ones.
 */
public class CacheTable<K, V> {
	private final LinkedHashMap<K, Item<V>> table = new LinkedHashMap<K, Item<V>>();
	private long defaultKeepTime;
	private int maxRow;

	private static class Item<V> {
		final V value;
		final long expire;

		Item(V value, long expire) {
			this.value = value;
			this.expire = expire;
		}
	}

	public synchronized CacheTable<K, V> setDefaultKeepTime(long keepTime) {
		this.defaultKeepTime = keepTime;
		return this;
	}

	public synchronized CacheTable<K, V> setMaxRow(int maxRow) {
		this.maxRow = maxRow;
		return this;
	}

	/** Stores the value for the default keep time, from now; 0 keeps it forever. */
	public synchronized V put(K key, V value) {
		long expire = defaultKeepTime > 0 ? System.currentTimeMillis() + defaultKeepTime : Long.MAX_VALUE;
		Item<V> old = table.remove(key);
		table.put(key, new Item<V>(value, expire));
		Iterator<K> it = table.keySet().iterator();
		while (maxRow > 0 && table.size() > maxRow) {
			it.next();
			it.remove();
		}
		return old == null ? null : old.value;
	}

	/** The value, or null when absent or expired. */
	public synchronized V get(K key) {
		Item<V> item = table.get(key);
		if (item == null || item.expire < System.currentTimeMillis())
			return null;
		return item.value;
	}

	public synchronized Enumeration<K> keys() {
		return Collections.enumeration(new ArrayList<K>(table.keySet()));
	}

	public synchronized void clearExpiredItems() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<K, Item<V>>> it = table.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue().expire < now)
				it.remove();
		}
	}
}
