package org.nornevio.core.store;

/**
 * A generic store interface.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public interface Store<K, V> {

    /**
     * Gets the value stored for a key.
     *
     * @param key
     *            the key
     * @return the stored value
     */
    V get(K key);

    /**
     * Adds a value under a key.
     *
     * @param key
     *            the key
     * @param value
     *            the value
     */
    void add(K key, V value);
}
