/*
 * Names three marshalling formats as string constants and maps a file name to one of them by its
 * extension, ignoring case, so "logs/app.JSON" gives JSON.
 */
package org.nornevio.marshaller;

import org.apache.commons.io.FilenameUtils;
import org.nornevio.core.constant.IterableConstant;
import org.nornevio.core.exception.CoreException;

public class DescriptorType extends IterableConstant<String> {

    protected DescriptorType(String value) {
        super(value);
    }

    public static final DescriptorType JSON = new DescriptorType("json");
    public static final DescriptorType XML  = new DescriptorType("xml");
    public static final DescriptorType YML  = new DescriptorType("yml");

    /**
     * A name with no extension, or with any other extension such as "app.log", throws
     * CoreException.
     */
    public static DescriptorType fromExtension(String filename) {
        String extension = FilenameUtils.getExtension(filename);
        if (JSON.value().equalsIgnoreCase(extension)) {
            return JSON;
        }
        if (XML.value().equalsIgnoreCase(extension)) {
            return XML;
        }
        if (YML.value().equalsIgnoreCase(extension)) {
            return YML;
        }
        throw new CoreException("No marshaller type is supported for file type -> " + extension);
    }

}
