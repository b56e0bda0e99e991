/*
 * Cache operations exposed by the cache service, where each method's ServiceOp gives its request
 * path and method: the single lookup is a GET and every write, invalidation and cleanup is a POST.
 */
package org.nornevio.cache.slim;

import java.util.HashMap;

import org.nornevio.cache.core.CacheService;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

@CacheService
public interface Cache {

  @ServiceOp (path="put", method=RequestMethod.POST)
  public void put(String key, String value);

  /**
   * Takes a concrete HashMap rather than Map, so callers must pass that type.
   */
  @ServiceOp (path="putAll", method=RequestMethod.POST)
  public void putAll(HashMap<String, String> m);

  /**
   * Declared as Object even though put and putAll only accept String values.
   */
  @ServiceOp (path="getIfPresent", method=RequestMethod.GET)
  public Object getIfPresent(String key);

  @ServiceOp (path="invalidate", method=RequestMethod.POST)
  public void invalidate(String key);

  /**
   * The keyed overload has a path of its own, so the service tells it from the no-argument one.
   */
  @ServiceOp (path="invalidateAllKeys", method=RequestMethod.POST)
  public void invalidateAll(Iterable<String> keys);

  @ServiceOp (path="invalidateAll", method=RequestMethod.POST)
  public void invalidateAll();

  @ServiceOp (path="cleanUp", method=RequestMethod.POST)
  public void cleanUp();

}
