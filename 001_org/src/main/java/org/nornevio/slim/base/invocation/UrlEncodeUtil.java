package org.nornevio.slim.base.invocation;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes values that stand as segments of an operation path.
 */
public class UrlEncodeUtil {

	/**
	 * Encodes as UTF-8, with a space as %20, since a path segment does not read + as a space.
	 */
	public String encodePathParam(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * A + stays a +, as it does in a path segment.
	 */
	public String decodePathParam(String value) {
		return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
