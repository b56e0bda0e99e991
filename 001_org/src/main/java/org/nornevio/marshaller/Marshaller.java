package org.nornevio.marshaller;

/**
 * Converts objects to and from text in the format named by a DescriptorType.
 */
public interface Marshaller {

    /**
     * Returns marshalled String of <code>object</code> based on <code>type</code>
     */
    public String marshall(Object object, DescriptorType type);

    /**
     * Returns object of type <code>expectedType</code> based on <code>type</code>
     */
    public <T> T unmarshall(String marshalledString, Class<T> expectedType, DescriptorType type);
}
