/*
 * Lets a module bind an API interface so that injections of it receive a proxy.
 */
package org.nornevio.slim.base.injection;

public interface SlimBindApi {

	public <T> void bindServiceApi(Class<T> apiClass);
}
