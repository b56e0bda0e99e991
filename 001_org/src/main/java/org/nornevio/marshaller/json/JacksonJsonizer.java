/*
 * Converts objects to and from JSON text with one Jackson ObjectMapper. Jackson's checked
 * processing errors are rethrown as the marshaller's own marshal and unmarshal exceptions.
 */
package org.nornevio.marshaller.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.nornevio.marshaller.exception.MarshalException;
import org.nornevio.marshaller.exception.UnmarshalException;

public class JacksonJsonizer implements Jsonizer {

	/**
	 * A bean with no properties is written as {} instead of failing. Dates are written as text
	 * instead of numeric timestamps. Fields in the JSON that the target class lacks are skipped on
	 * read.
	 */
	private ObjectMapper objectMapper = new ObjectMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	@Override
	public String toJson(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public <T> T fromJson(String json, Class<T> clazz) {
		try {
			return objectMapper.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			throw new UnmarshalException(e);
		}
	}
}
