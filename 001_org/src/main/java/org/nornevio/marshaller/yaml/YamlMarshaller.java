/*
 * Converts an object to YAML text and reads YAML text back into a given class.
 */
package org.nornevio.marshaller.yaml;

public interface YamlMarshaller {

	public String toYaml(Object object);
	
	public <T> T fromYaml(String yaml, Class<T> clazz);
}
