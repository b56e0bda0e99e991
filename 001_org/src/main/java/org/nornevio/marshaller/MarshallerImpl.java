/*
 * Routes each marshalling or unmarshalling call to one of three format marshallers, chosen from
 * the descriptor type on every call. It holds no other state, so one instance serves every format
 * in both directions.
 */
package org.nornevio.marshaller;

import com.google.inject.Inject;

import org.nornevio.marshaller.exception.MarshalException;
import org.nornevio.marshaller.exception.UnmarshalException;
import org.nornevio.marshaller.json.Jsonizer;
import org.nornevio.marshaller.xml.XmlMarshaller;
import org.nornevio.marshaller.yaml.YamlMarshaller;

/**
 * Hands each call to the JSON, XML or YAML marshaller that the descriptor type names.
 */
public class MarshallerImpl implements Marshaller {

	private Jsonizer jsonizer;

	private XmlMarshaller xmlMarshaller;

	private YamlMarshaller yamlMarshaller;

	@Inject
	public MarshallerImpl(Jsonizer jsonizer, XmlMarshaller xmlMarshaller, YamlMarshaller yamlMarshaller) {
		this.jsonizer = jsonizer;
		this.xmlMarshaller = xmlMarshaller;
		this.yamlMarshaller = yamlMarshaller;
	}

	@Override
	public String marshall(Object object, DescriptorType type) {
		// The constant is compared to the argument rather than the reverse, so a null type matches
		// no branch instead of failing here and falls through to the exception.
		if (DescriptorType.JSON.equals(type)) {
			return jsonizer.toJson(object);
		} else if (DescriptorType.XML.equals(type)) {
			return xmlMarshaller.toXml(object);
		} else if (DescriptorType.YML.equals(type)) {
			return yamlMarshaller.toYaml(object);
		}
		// Reached for a null type or any type other than JSON, XML and YML. A null type shows as
		// null in the message; any other type shows by its value(). The unmarshall method below
		// ends the same way with its own exception.
		throw new MarshalException("No marshaller for descriptor type -> " + (type == null ? null : type.value()));
	}

	@Override
	public <T> T unmarshall(String marshalledString, Class<T> expectedType, DescriptorType type) {
		if (DescriptorType.JSON.equals(type)) {
			return jsonizer.fromJson(marshalledString, expectedType);
		} else if (DescriptorType.XML.equals(type)) {
			return xmlMarshaller.fromXml(marshalledString, expectedType);
		} else if (DescriptorType.YML.equals(type)) {
			return yamlMarshaller.fromYaml(marshalledString, expectedType);
		}
		throw new UnmarshalException("No unmarshaller for descriptor type -> " + (type == null ? null : type.value()));
	}
}
