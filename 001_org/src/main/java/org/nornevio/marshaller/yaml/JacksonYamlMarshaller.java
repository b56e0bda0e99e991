/*
 * Does for YAML what the JSON marshaller does for JSON. One Jackson YAMLMapper writes and reads
 * the text, and its checked processing errors are rethrown as marshal or unmarshal exceptions.
 */
package org.nornevio.marshaller.yaml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import org.nornevio.marshaller.exception.MarshalException;
import org.nornevio.marshaller.exception.UnmarshalException;

public class JacksonYamlMarshaller implements YamlMarshaller {

	/**
	 * Configured like the JSON mapper, so a class behaves alike in both formats: empty beans are
	 * allowed, dates are written as text, and unknown properties are ignored.
	 */
	private ObjectMapper yamlMapper = new YAMLMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	@Override
	public String toYaml(Object object) {
		try {
			return yamlMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public <T> T fromYaml(String yaml, Class<T> clazz) {
		try {
			return yamlMapper.readValue(yaml, clazz);
		} catch (JsonProcessingException e) {
			throw new UnmarshalException(e);
		}
	}
}
