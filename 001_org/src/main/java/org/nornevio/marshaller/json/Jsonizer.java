/*
 * Converts an object to JSON text and reads JSON text back into a given class.
 */
package org.nornevio.marshaller.json;

public interface Jsonizer {

	public String toJson(Object object);
	
	public <T> T fromJson(String json, Class<T> clazz);
}
