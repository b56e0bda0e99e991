package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe map of string keys in insertion order. setMax caps its size by dropping the
 * oldest entries; intern gets a value or makes it with create. Enumerations walk a copy, so the
 * map may change meanwhile.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> table = new LinkedHashMap<String, V>();
	private int max;

	/** The value intern stores for a missing key; null (nothing stored) unless overridden. */
	protected V create(String key) {
		return null;
	}

	/** Keeps at most max entries (0: no cap), dropping the oldest. */
	public StringKeyLinkedMap<V> setMax(int max) {
		synchronized (table) {
			this.max = max;
			trim();
		}
		return this;
	}

	private void trim() {
		Iterator<String> it = table.keySet().iterator();
		while (max > 0 && table.size() > max) {
			it.next();
			it.remove();
		}
	}

	public V put(String key, V value) {
		synchronized (table) {
			V old = table.put(key, value);
			trim();
			return old;
		}
	}

	public V get(String key) {
		synchronized (table) {
			return table.get(key);
		}
	}

	/** The key's value; a missing one is made by create and stored. */
	public V intern(String key) {
		synchronized (table) {
			V v = table.get(key);
			if (v == null) {
				v = create(key);
				if (v != null)
					put(key, v);
			}
			return v;
		}
	}

	public V remove(String key) {
		synchronized (table) {
			return table.remove(key);
		}
	}

	public boolean containsKey(String key) {
		synchronized (table) {
			return table.containsKey(key);
		}
	}

	public int size() {
		synchronized (table) {
			return table.size();
		}
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void clear() {
		synchronized (table) {
			table.clear();
		}
	}

	public String[] keyArray() {
		synchronized (table) {
			return table.keySet().toArray(new String[0]);
		}
	}

	public StringEnumer keys() {
		final String[] keys = keyArray();
		return new StringEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}

	public Enumeration<V> values() {
		synchronized (table) {
			return Collections.enumeration(new ArrayList<V>(table.values()));
		}
	}

	public Enumeration<StringKeyLinkedEntry<V>> entries() {
		synchronized (table) {
			List<StringKeyLinkedEntry<V>> list = new ArrayList<StringKeyLinkedEntry<V>>(table.size());
			for (Map.Entry<String, V> e : table.entrySet())
				list.add(new StringKeyLinkedEntry<V>(e.getKey(), e.getValue()));
			return Collections.enumeration(list);
		}
	}

	@Override
	public String toString() {
		synchronized (table) {
			return table.toString();
		}
	}

	public static class StringKeyLinkedEntry<V> {
		private final String key;
		private final V value;

		StringKeyLinkedEntry(String key, V value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
