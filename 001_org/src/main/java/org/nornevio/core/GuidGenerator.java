/*
 * Builds random identifiers from upper- and lower-case letters and digits.
 */
package org.nornevio.core;

import java.security.SecureRandom;

/**
 * Generates random alphanumeric identifiers.
 */
public class GuidGenerator {

	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Each character is drawn uniformly from the 62 in CHARACTERS; a length of 0 gives an empty
	 * string, and a negative length throws NegativeArraySizeException.
	 */
	public static String get(int length) {
		StringBuilder guid = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			guid.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return guid.toString();
	}
}
