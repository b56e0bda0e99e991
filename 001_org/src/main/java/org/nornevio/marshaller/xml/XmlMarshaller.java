/*
 * Converts an object to XML text and reads XML text back into a given class.
 */
package org.nornevio.marshaller.xml;

public interface XmlMarshaller {
	
	public String toXml(Object object);
	
	public <T> T fromXml(String xml, Class<T> clazz);

}
