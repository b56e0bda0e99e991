package org.nornevio.marshaller.yaml;

public interface YamlMarshaller {

	public String toYaml(Object object);
	
	public <T> T fromYaml(String Yaml, Class<T> clazz);
}
