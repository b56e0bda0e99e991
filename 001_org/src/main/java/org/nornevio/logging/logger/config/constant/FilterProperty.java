package org.nornevio.logging.logger.config.constant;

/**
 * What part of a record a filter tests.
 */
public enum FilterProperty {
	LOGGER_NAME,
	MESSAGE;
}
