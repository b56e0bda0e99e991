package org.nornevio.logging.logger.config.constant;

/**
 * The kinds of log filter.
 */
public enum FilterType {
	RegEx;
}
