/*
 * A Guava CacheLoader for Serializable keys and values that is also an OnDemandLoader; subclasses
 * must supply load.
 */
package org.nornevio.core.loader;

import com.google.common.cache.CacheLoader;

import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class AppopsCacheLoader<K extends Serializable, V extends Serializable> extends CacheLoader<K, V> implements OnDemandLoader{

}
