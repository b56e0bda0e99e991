/*
 * Converts objects to XML and back through one Jackson XmlMapper, built when the instance is
 * created and used in both directions. Jackson's checked processing errors are rethrown as the
 * unchecked MarshalException or UnmarshalException. The mapper writes list items without a wrapper
 * element, leaves empty values out and ignores unknown elements on input.
 */
package org.nornevio.marshaller.xml;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.nornevio.marshaller.exception.MarshalException;
import org.nornevio.marshaller.exception.UnmarshalException;

public class JacksonXmlMarshaller implements XmlMarshaller {

	private XmlMapper xmlMapper = createXmlMapper();

	@Override
	public String toXml(Object object) {
		try {
			// Output is indented, so trim removes any whitespace left around the root element.
			return xmlMapper.writeValueAsString(object).trim();
		} catch (JsonProcessingException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public <T> T fromXml(String xml, Class<T> clazz) {
		try {
			return xmlMapper.readValue(xml, clazz);
		} catch (JsonProcessingException e) {
			throw new UnmarshalException(e);
		}
	}

	private XmlMapper createXmlMapper() {
		JacksonXmlModule xmlModule = new JacksonXmlModule();
		// if enabled 'foos' wrapper element would be used
		// for wrapping List value 'foo';
		// disabled -> repeat entries without wrapper
		xmlModule.setDefaultUseWrapper(false);
		XmlMapper mapperToReturn = new XmlMapper(xmlModule);
		mapperToReturn.enable(SerializationFeature.INDENT_OUTPUT);
		// An object with no serializable properties is written as an empty element instead of
		// failing.
		mapperToReturn.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// Dates are written as text rather than numeric timestamps.
		mapperToReturn.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		// Elements with no matching property are skipped on read, so extra fields in the input
		// don't fail.
		mapperToReturn.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapperToReturn.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		// Nulls, empty strings and empty collections are left out, so reading the XML back leaves
		// those properties as the class initialises them.
		mapperToReturn.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		return mapperToReturn;
	}
}
