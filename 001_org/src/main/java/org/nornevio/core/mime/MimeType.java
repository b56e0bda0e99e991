/*
 * Names the media types that requests and responses use, each as a constant wrapping its standard
 * type string.
 */
package org.nornevio.core.mime;

import org.nornevio.core.constant.IterableConstant;

/**
 * The content types that requests and responses are exchanged in.
 */
@SuppressWarnings("serial")
public class MimeType extends IterableConstant<String> {

	/**
	 * Protected, so only subclasses or this package can add types beyond the five below.
	 */
	protected MimeType(String value) {
		super(value);
	}

	public static final MimeType JSON      = new MimeType("application/json");
	public static final MimeType XML       = new MimeType("application/xml");
	public static final MimeType TEXT      = new MimeType("text/plain");
	public static final MimeType BLOB      = new MimeType("application/octet-stream");
	public static final MimeType MULTIPART = new MimeType("multipart/form-data");
}
